/*
 * Handles members leaving chat groups and discussions, and owners dissolving them, keeping
 * membership rows, conversation-list sessions, the group record and connected clients in step.
 * Leaving first posts an exit notice through the message service. It then deletes the group when
 * the leaver is its only member, or hands the owner role to another member; either way
 * transferLeaderOrRemoveGroup ends in removeUserFromGroup. For discussions, the default name and
 * composite avatar are rebuilt from the earliest members and pushed to every member over the chat
 * socket. Dissolving deletes sessions, member rows and the group, and pushes a delete event to
 * each member except the caller.
 */
package org.jeecg.modules.eoa.im.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.im.codec.AvatarGenerator;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.mapper.EoaChatGroupMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatOnMessageMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatSessionMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatUserGroupMapper;
import org.jeecg.modules.eoa.im.scoket.EoaNewChatSocket;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserGroupService;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 
 *聊天用户群组
 * @Description: 聊天用户群组
 */
@Service("eoaChatUserGroupServiceImpl")
public class EoaChatUserGroupServiceImpl extends ServiceImpl<EoaChatUserGroupMapper, EoaChatUserGroup> implements IEoaChatUserGroupService {

    @Autowired
    private EoaChatUserGroupMapper eoaChatUserGroupMapper;
    @Autowired
    private EoaChatGroupMapper eoaChatGroupMapper;
    @Autowired
    private EoaChatOnMessageMapper eoaChatOnMessageMapper;
    /**
     * Pushes JSON event strings to a single user id; used for both list-update and list-delete
     * events.
     */
    @Autowired
    private EoaNewChatSocket eoaNewChatSocket;
    
    @Autowired
    private EoaChatSessionMapper eoaChatSessionMapper;
    @Autowired
    private  IEoaChatOnMessageService eoaChatOnMessageService;

    /**
     * Resolves user ids to LoginUser so display names can fall back from real name to username.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Passed together with uploadpath to AvatarGenerator when a discussion avatar is rebuilt.
     */
    @Value(value = "${jeecg.uploadType}")
    private String uploadType;

    @Value(value = "${jeecg.path.upload}")
    private String uploadpath;





    /**
     * 退出群组或离开讨论组
     */
    @Override
    public void exitGroup(ChatMemberVo chatMemberVo) {
        //聊天类型：discussion 为讨论组，其他为群组
        String type = chatMemberVo.getType();
        // The vo's id is the leaving user, and groupLevel is whatever role the caller sends; it is
        // not re-read from the membership table.
        String userId = chatMemberVo.getId();
        String groupId = chatMemberVo.getGroupId();
        String groupLevel = chatMemberVo.getGroupLevel();
        LambdaQueryWrapper<EoaChatUserGroup> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(EoaChatUserGroup::getGroupId, groupId);
        // The count still includes the leaver, so a value of 1 means the leaver is the last
        // member.
        Long countMember=eoaChatUserGroupMapper.selectCount(wrapper);


        LoginUser userInfo = sysBaseAPI.getUserById(userId);
        String userName = oConvertUtils.getString(userInfo.getRealname(), userInfo.getUsername());
        //讨论组的情况
        if ("discussion".equals(type)) {

            //退出聊天
            String msgContent = userName + "\u9000\u51fa\u4e86\u804a\u5929";
            eoaChatOnMessageService.updateDialogue("discussion", msgContent, groupId);


            //当前群组1个成员，解散群
            if (countMember == 1) {
                // An empty new owner id makes the helper delete the group row before removing the
                // leaver.
                transferLeaderOrRemoveGroup(userId, groupId, "");
                //前群组2个及以上成员
            } else {
                // Runs while the leaver's membership row still exists, which is why the rebuild
                // skips the leaver by id instead of relying on the row being gone.
                exitGroupUpdateAvatar(groupId, userId);

                LambdaQueryWrapper<EoaChatUserGroup> wrapperAll = new LambdaQueryWrapper<>();
                wrapperAll.eq(EoaChatUserGroup::getGroupId, groupId);
                wrapperAll.orderByAsc(EoaChatUserGroup::getCreateTime);
                // Ordered by join time without the leaver, so index 0 is the earliest remaining
                // member. For example, with members joined A, B, C and B leaving, A becomes owner.
                wrapperAll.ne(EoaChatUserGroup::getUserId, userId);
                List<EoaChatUserGroup> list = eoaChatUserGroupMapper.selectList(wrapperAll);
                //转让群主
                if (list.size() > 0) {
                    //最早加入的一条数据默认为群主
                    EoaChatUserGroup eoaChatUserGroup = list.get(0);
                    eoaChatUserGroup.setGroupLevel("leader");
                    eoaChatUserGroupMapper.updateById(eoaChatUserGroup);
                    transferLeaderOrRemoveGroup(userId, groupId, eoaChatUserGroup.getUserId());
                }
            }

            //群组的情况
        } else {

            //退出群组
            String msgContent = userName + "\u9000\u51fa\u4e86\u7fa4\u7ec4";
            eoaChatOnMessageService.updateDialogue("discussion", msgContent, groupId);


            // Same last-member rule as for discussions: the group is deleted along with the
            // leaver's rows.
            if (countMember == 1) {
                transferLeaderOrRemoveGroup(userId, groupId, "");
                return;
            }
            //不是群主
            else if (!"leader".equals(groupLevel)) {
                // An ordinary member only loses their own session and membership row; ownership
                // and the group record are untouched.
                removeUserFromGroup(userId, groupId);
                return;
            } else {
                LambdaQueryWrapper<EoaChatUserGroup> wrapperAll = new LambdaQueryWrapper<>();
                wrapperAll.eq(EoaChatUserGroup::getGroupLevel, "admin");
                wrapperAll.eq(EoaChatUserGroup::getGroupId, groupId);
                // Descending join time puts the most recently added admin first, and that admin is
                // promoted to leader.
                wrapperAll.orderByDesc(EoaChatUserGroup::getCreateTime);
                List<EoaChatUserGroup> list = eoaChatUserGroupMapper.selectList(wrapperAll);

                //设置过管理员
                if (list.size() != 0) {
                    //最后加入的管理员
                    EoaChatUserGroup eoaChatUserGroup = list.get(0);
                    eoaChatUserGroup.setGroupLevel("leader");
                    eoaChatUserGroupMapper.updateById(eoaChatUserGroup);
                    transferLeaderOrRemoveGroup(userId, groupId, eoaChatUserGroup.getUserId());
                    //未设置管理员
                } else {
                    // A leader with no admin cannot leave; the exception stops the method before
                    // any membership row is changed.
                    throw new JeecgBootException("\u8bf7\u8bbe\u7f6e\u7ba1\u7406\u5458\u4e4b\u540e\u518d\u9000\u51fa");
                }
            }

        }

    }

    @Override
    public ChatMemberVo  exitGroupUpdateAvatar(String groupId,String userId) {

        // Rejects an unknown group id with an exception instead of rebuilding from an empty member
        // list.
        EoaChatGroup eoaChatGroup =  eoaChatGroupMapper.selectById(groupId);
        if(null == eoaChatGroup){
            throw new JeecgBootException("\u83b7\u53d6\u7ec4\u4fe1\u606f\u5931\u8d25\uff0c\u65e0\u6cd5\u4fee\u6539\u7fa4\u5934\u50cf\u548c\u7ec4\u540d\u79f0\uff01");
        }

        //自建的群组不用处理默认群组名称
        if("group".equals(eoaChatGroup.getType())){
            // Groups of type "group" keep their stored name and avatar; only the current values
            // are returned and nothing is written.
            ChatMemberVo chatMemberVo = new ChatMemberVo();
            chatMemberVo.setAvatar(eoaChatGroup.getAvatar());
            chatMemberVo.setGroupName(eoaChatGroup.getGroupName());
            return chatMemberVo;
        }



        //按加入时间查询群成员
        LambdaQueryWrapper<EoaChatUserGroup> wrapperAll = new LambdaQueryWrapper<>();
        wrapperAll.eq(EoaChatUserGroup::getGroupId, groupId);
        wrapperAll.orderByAsc(EoaChatUserGroup::getCreateTime);
        List<EoaChatUserGroup> list = eoaChatUserGroupMapper.selectList(wrapperAll);

        //更新组名称
        String groupNameBuild = "";
        String avatar = "";
        List<String> nameList = new ArrayList<>();

        //没有或者只有一个人
        if (list.size() <= 1) {
            //nothing to do
            //多个人
        } else {

            StringBuilder groupName = new StringBuilder();

            boolean flagThree = false;
            boolean flagFour = false;

            // Walks members in join order, at most four names collected from the others. Example:
            // A,B,C,D,E with B leaving sets both flags, nameList=[A,C,D,E] and name "A,C,D". With
            // D leaving (index 3), only flagFour is set and nameList=[A,B,C,E]. A leaver at index
            // 4 or later sets no flag.
            for (int i = 0; i < list.size(); i++) {
                //退出人在前三个数据中,需更新群名称和群头像
                if (i < 3 && userId.equals(list.get(i).getUserId())) {
                    flagFour = true;
                    flagThree = true;
                    //退出人在前四个数据中,需更新群头像
                } else if (i < 4 && userId.equals(list.get(i).getUserId())) {
                    flagFour = true;

                    //除了该用户id的数据更新
                } else if ((nameList.size() < 4) && (!userId.equals(list.get(i).getUserId()))) {
                    // 取用户名称，真实姓名为空时用用户名
                    LoginUser userInfo = sysBaseAPI.getUserById(list.get(i).getUserId());
                    String userNameTemp = oConvertUtils.getString(userInfo.getRealname(), userInfo.getUsername());

                    // Only the first three other names go into the name, while up to four feed the
                    // avatar.
                    if (nameList.size() < 3) {
                        groupName.append(userNameTemp).append(",");
                    }
                    nameList.add(userNameTemp);
                }
            }
            //前三个更新群名称
            if (flagThree) {
                // Strips the trailing comma. This is reached only when list has at least two rows,
                // so at least one other name was appended.
                groupNameBuild = groupName.substring(0, groupName.lastIndexOf(","));
            }
            //前四个更新群头像
            if (flagFour) {
                avatar = AvatarGenerator.generate(nameList, uploadpath,uploadType);
            }
        }


        //如果用户自定义名称不为空，以自定义的名称为主
        if(oConvertUtils.isNotEmpty(eoaChatGroup.getGroupName())){
            groupNameBuild=eoaChatGroup.getGroupName();
        }

        updateGroupAndNotify(groupId, groupNameBuild, avatar, list);
        ChatMemberVo chatMemberVo = new ChatMemberVo();
        chatMemberVo.setAvatar(avatar);
        chatMemberVo.setGroupName(groupNameBuild);
        return chatMemberVo;

    }




    /**
     * Builds an entity holding only the group id plus whichever of name and avatar are non-empty,
     * and writes and notifies only when at least one of them is present.
     */
    private void updateGroupAndNotify(String groupId,String groupNameBuild,String avatar,List<EoaChatUserGroup> list){
        EoaChatGroup eoaChatGroup =new EoaChatGroup();
        ChatLogVo chatLogVo = new ChatLogVo();
        eoaChatGroup.setId(groupId);
        if (oConvertUtils.isNotEmpty(groupNameBuild)) {
            eoaChatGroup.setGroupName(groupNameBuild);
            chatLogVo.setFromUserName(groupNameBuild);

        }

        if (oConvertUtils.isNotEmpty(avatar)) {
            eoaChatGroup.setAvatar(avatar);
            chatLogVo.setFromAvatar(avatar);
        }

        if (oConvertUtils.isNotEmpty(chatLogVo.getFromAvatar())||oConvertUtils.isNotEmpty(chatLogVo.getFromUserName())) {
            eoaChatGroupMapper.updateById(eoaChatGroup);

            //通知群成员
            chatLogVo.setMsgTo(groupId);
            chatLogVo.setType("discussion");
            // The list passed in is the member list read before the leaver was removed, so the
            // leaver also receives this update.
            sendMessageUpdateTalk(chatLogVo,list);

        }

    }

    /**
     * 发送socket更新消息
     *
     * @param msgVo 更新的会话信息
     * @param groupList 群组成员
     */
    @Override
    public void sendMessageUpdateTalk(ChatLogVo msgVo, List<EoaChatUserGroup> groupList) {

        // One payload is serialized per member from the same object; each member with an open
        // socket gets the same "event_chat_update_list" event.
        JSONObject obj = new JSONObject();
        obj.put("data", msgVo);
        obj.put("event", "event_chat_update_list");
        // 同步更新
        for (EoaChatUserGroup eoaChatUserGroup : groupList) {
            eoaNewChatSocket.sendMessage(obj.toString(), eoaChatUserGroup.getUserId());
        }
    }


    /**
     * 获取群组成员
     */
    @Override
    public List<ChatMemberVo >getGroupMember(String groupId) {
        return eoaChatUserGroupMapper.getGroupMember(groupId);
    }

    /**
     * 群主解散群组或离开讨论组
     */
    @Override
    public void dismissGroup(ChatMemberVo chatMemberVo) {
        //发送全员通知，群解散
        String groupId = chatMemberVo.getGroupId();
        String userId = chatMemberVo.getId();
        String userName = chatMemberVo.getUsername();
        String groupName = chatMemberVo.getGroupName();
        String type = chatMemberVo.getType();
        LambdaQueryWrapper<EoaChatUserGroup> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(EoaChatUserGroup::getGroupId, groupId);


        //会话列表
        LambdaQueryWrapper<EoaChatSession> talkWrapper = new LambdaQueryWrapper<>();
        talkWrapper.eq(EoaChatSession::getMsgTo, groupId);
        // Removes every session whose target is this group, for all members at once, before the
        // per-member loop runs.
        eoaChatSessionMapper.delete(talkWrapper);

        List<EoaChatUserGroup> eoaChatUserGroups = eoaChatUserGroupMapper.selectList(wrapper);
        for (EoaChatUserGroup eoaChatUserGroup : eoaChatUserGroups) {
            // The dissolving user is skipped, so only the other members get a delete push.
            if (!eoaChatUserGroup.getUserId().equals(userId)) {
                EoaChatOnMessage msg = new EoaChatOnMessage();
                msg.setMsgTo(eoaChatUserGroup.getUserId());
                msg.setType(type);
                //删除该用户会话列表
                LambdaQueryWrapper<EoaChatSession> talkUserWrapper = new LambdaQueryWrapper<>();
                talkUserWrapper.eq(EoaChatSession::getMsgTo, groupId).eq(EoaChatSession::getMsgFrom, eoaChatUserGroup.getUserId());
                eoaChatSessionMapper.delete(talkUserWrapper);

                //推送更新删除群组
                JSONObject obj = new JSONObject();
                // Overwrites the member id set earlier, so the pushed message names the group as
                // its target.
                msg.setMsgTo(groupId);
                obj.put("event", "event_chat_delete_list");
                obj.put("data", msg);
                eoaNewChatSocket.sendMessage(obj.toString(), eoaChatUserGroup.getUserId());
            }

            //删除群组成员
            eoaChatUserGroupMapper.delete(wrapper);

            //删除群
            eoaChatGroupMapper.deleteById(groupId);
        }

    }

    /**
     * 转让群主或解散群组
     */
    private void transferLeaderOrRemoveGroup(String userId, String groupId, String leaderUserId) {
        //有新群主时转让群主，否则删除群组
        if (StringUtils.isNotEmpty(leaderUserId)) {
            // Entity carries only the id and the new owner, so the update is limited to changing
            // the group's owner.
            EoaChatGroup eoaChatGroup = new EoaChatGroup();
            eoaChatGroup.setId(groupId);
            eoaChatGroup.setUserId(leaderUserId);
            eoaChatGroupMapper.updateById(eoaChatGroup);
        } else {
            eoaChatGroupMapper.deleteById(groupId);
        }

        // Runs in both branches, so the leaver's session and membership rows are removed whether
        // the group was transferred or deleted.
        removeUserFromGroup(userId, groupId);

    }

    /**
     * 将用户移出群组，并删除其对该群的会话
     */
    public void   removeUserFromGroup(String userId, String groupId){
        //对话列表
        LambdaQueryWrapper<EoaChatSession> talkUserWrapper = new LambdaQueryWrapper<>();
        // Matches the leaver's own conversation entry for this group (target is the group, sender
        // is the user); other members' entries stay.
        talkUserWrapper.eq(EoaChatSession::getMsgTo, groupId);
        talkUserWrapper.eq(EoaChatSession::getMsgFrom, userId);
        eoaChatSessionMapper.delete(talkUserWrapper);

        //群组数据
        LambdaQueryWrapper<EoaChatUserGroup> fileWrapper = new LambdaQueryWrapper<>();
        fileWrapper.eq(EoaChatUserGroup::getUserId, userId);
        fileWrapper.eq(EoaChatUserGroup::getGroupId, groupId);
        eoaChatUserGroupMapper.delete(fileWrapper);
    }

    /**
     * 查看群管理员人数
     */
    @Override
    public Long selectAdminCountByGroupUserId(String groupId, String userId) {
        // Delegates to a mapper query keyed by both group and user id; the count's exact meaning
        // comes from that query.
        return eoaChatUserGroupMapper.selectAdminCountByGroupUserId(groupId, userId);
    }


}
