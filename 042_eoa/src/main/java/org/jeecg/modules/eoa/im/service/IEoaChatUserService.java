package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;

/**
 * <p>
 * IM用户表 服务类
 * </p>
 *
 * @Description: IM用户表
 */
public interface IEoaChatUserService extends IService<EoaChatUser> {

    /**
     * @param page
     * @param userIds
     * @return {@link IPage< EoaChatUser > }
     * @Description: 获取 用户
     */
    IPage<EoaChatUser> recommendedFriends(Page<EoaChatUser> page, List<String> userIds);

    /**
     * @Description: 查询好友列表分页
     */
    IPage<EoaChatUser> findLookFor(Page<EoaChatUser> page, Map<String, Object> paramMap);

    /**
     * @Description: 删除好友
     */
    boolean delChatUser(String userId);

    /**
     * @Description: 好友在线通知
     */
    List<EoaChatSession> noticeOnline(String userId, String type);

    /**
     * @Description: 获取 用户
     */
    ChatMemberVo selectUserById(String friendId);

}
