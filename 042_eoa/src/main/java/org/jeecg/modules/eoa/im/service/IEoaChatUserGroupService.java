package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;

/**
 * <p>
 * IM用户群组表 服务类
 * </p>
 *
 * @Description: IM用户群组表
 */
public interface IEoaChatUserGroupService extends IService<EoaChatUserGroup> {

    /**
     * @Description: 退出群聊
     */
    void exitGroup(ChatMemberVo chatMemberVo);

    /**
     * @Description: 查询群聊成员
     */
    List<ChatMemberVo> getGroupMember(String groupId);

    /**
     * @Description: 解散群聊
     */
    void dismissGroup(ChatMemberVo chatMemberVo);

    /**
     * @Description: 发送成员变更消息修改会话
     */
    void sendMessageUpdateTalk(ChatLogVo chatLogVo, List<EoaChatUserGroup> chatUserGroups);

    /**
     * @Description: 修改群聊头像
     */
    ChatMemberVo exitGroupUpdateAvatar(String groupId, String userId);

    /**
     * @Description: 按群聊和用户查询管理员数量
     */
    Long selectAdminCountByGroupUserId(String groupId, String userId);

}
