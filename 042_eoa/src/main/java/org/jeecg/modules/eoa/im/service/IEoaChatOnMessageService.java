/*
 * Declares the chat message service on top of the MyBatis-Plus generic service. It covers paged
 * chat logs and history, creating friend and group sessions, and sending to a friend or group from
 * JSON payloads. It also covers revoking messages, file upload and download through servlet
 * objects, and keeping session lists up to date.
 */
package org.jeecg.modules.eoa.im.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.jeecg.modules.eoa.im.vo.ChatSessionVo;

/**
 * <p>
 * IM消息表 服务类
 * </p>
 *
 * @Description: IM消息表
 */
public interface IEoaChatOnMessageService extends IService<EoaChatOnMessage> {

    /**
     * The Page comes first here, before the user, type, talk type and session id filters.
     */
    IPage<ChatLogVo> getChatLogPage(Page<ChatLogVo> page, String userId, String type, String talkType, String sessionId);

    /**
     * @Description: 获取指定会话信息
     * @param id
     * @return {@link ChatSessionVo }
     */
    ChatSessionVo getChatMsg(String id);

    /**
     * @Description: 创建会话
     * @param userId
     * @param friendId
     * @param type
     * @return {@link EoaChatSession }
     */
    EoaChatSession createChat(String userId ,String friendId ,String type);

    /**
     * Takes a creator id and a user id plus a type, and returns the resulting EoaChatSession
     * entity.
     */
    EoaChatSession creatFriendSession(String createId, String userId,String type);

    /**
     * Argument order differs from getChatLogPage: the Page comes fourth, after the user, talk type
     * and friend ids.
     */
    IPage<ChatLogVo> getChatMsgPage(String userId, String talkType ,String friendId,Page<ChatLogVo> page,String type);

    /**
     * Payloads arrive as fastjson JSONObject, so their field names are not checked at compile
     * time.
     */
    void sendMessageToFriend(JSONObject jsonMag);

    void sendMessageToGroup(JSONObject message) ;

    ChatLogVo createChatGroupSession(JSONObject jsonMag);

    void invitationFriend(JSONObject jsonMag);

    ChatLogVo createChatDiscussion(JSONObject jsonMag);

    /**
     * Takes the message entity itself together with replacement content, not just an id.
     */
    void revokeMessage(EoaChatOnMessage onMessage ,String content);

    /**
     * Reads the upload from the servlet request and returns the result as a JSONObject.
     */
    JSONObject addFileAndImage(HttpServletRequest request,String chat);

    /**
     * Output goes to the given HttpServletResponse rather than being returned.
     */
    void download(String fileUrl, HttpServletResponse response);


    void addChatList(EoaChatUser chatUser, EoaChatSession chatSession);

    ChatLogVo getReferenceMsg(String onMessageId);

    void deleteSession(ChatMemberVo chatMemberVo);

    String generateAvatar(String avatars, String groupName);

    void sendSystemNotice(EoaChatSession chatSession);

    void updateDialogue(String sessionId,String fromId,String talkType);

    /**
     * Same leading arguments as getChatMsgPage, but the last one is a message id instead of a
     * type.
     */
    IPage<ChatLogVo> getHistoryMsgPage(String userId, String talkType, String friendId, Page<ChatLogVo> page, String onMessageId);

    void removeSendSystemMsg(String userId, String talkType,String content);

}
