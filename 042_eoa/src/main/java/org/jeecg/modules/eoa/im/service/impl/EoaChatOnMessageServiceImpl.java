/*
 * Saves chat messages and sends them to users, keeping per-user session rows, unread rows and
 * socket events in step. A message to a friend or a group goes through saveMessage, then
 * createChat for the session rows, then touchSessions to refresh send times, then unread rows for
 * the receivers, then push with a ChatLogVo built by toLog. Groups and discussions share
 * createGroup, which adds members, sessions and an add-list event for each member. Invitations and
 * removals end in updateDialogue, which saves a system message and pushes it to every member. Page
 * and list reads hand their arguments to the mapper queries.
 */
package org.jeecg.modules.eoa.im.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.service.ISysFilesService;
import org.jeecg.modules.eoa.im.codec.AvatarGenerator;
import org.jeecg.modules.eoa.im.constant.ChatConstants;
import org.jeecg.modules.eoa.im.entity.EoaChatGroup;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.mapper.EoaChatGroupMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatOffMessageMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatOnMessageMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatSessionMapper;
import org.jeecg.modules.eoa.im.mapper.EoaChatUserGroupMapper;
import org.jeecg.modules.eoa.im.scoket.EoaNewChatSocket;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.jeecg.modules.eoa.im.vo.ChatMemberVo;
import org.jeecg.modules.eoa.im.vo.ChatSessionVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Chat messages of the new chat (NewApiController): sessions (one row per user and partner),
 * messages, unread counts (off messages) and the events pushed to the users' sockets.
 */
@Service
public class EoaChatOnMessageServiceImpl extends ServiceImpl<EoaChatOnMessageMapper, EoaChatOnMessage> implements IEoaChatOnMessageService {

    /**
     * Session rows are one-directional: msgFrom is the owner and msgTo is the friend or group id.
     */
    @Autowired
    private EoaChatSessionMapper sessionMapper;
    @Autowired
    private EoaChatOffMessageMapper offMessageMapper;
    @Autowired
    private EoaChatUserGroupMapper userGroupMapper;
    @Autowired
    private EoaChatGroupMapper groupMapper;
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    @Autowired
    private ISysFilesService sysFilesService;
    @Autowired
    @Lazy
    private EoaNewChatSocket chatSocket;
    /**
     * Root folder for the local files that download reads and that AvatarGenerator writes.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;
    /**
     * Storage mode, passed on to CommonUtils.upload and AvatarGenerator.
     */
    @Value("${jeecg.uploadType}")
    private String uploadType;

    /**
     * Only the last argument sets the order: "desc" in any case gives DESC, while null or any
     * other value gives ASC.
     */
    @Override
    public IPage<ChatLogVo> getChatLogPage(Page<ChatLogVo> page, String userId, String type, String talkType, String sessionId) {
        // called as (page, userId, partner id, chat type, sort order)
        String sort = "DESC".equalsIgnoreCase(sessionId) ? "DESC" : "ASC";
        return page.setRecords(baseMapper.getChatLogList(page, userId, type, talkType, sort));
    }

    @Override
    public ChatSessionVo getChatMsg(String id) {
        // Friend sessions and group sessions come from two queries and are merged here before one
        // common sort.
        List<ChatLogVo> list = new ArrayList<>(baseMapper.getChatMsg(ChatConstants.TYPE_FRIEND, id));
        list.addAll(baseMapper.getChatMsg(ChatConstants.TYPE_GROUP, id));
        // Pinned entries come first (higher izTop first, null counts as 0), then the newest send
        // time. A null time counts as the epoch, so it sorts last among equals.
        list.sort((a, b) -> {
            int top = Integer.compare(oConvertUtils.getInt(b.getIzTop(), 0), oConvertUtils.getInt(a.getIzTop(), 0));
            if (top != 0) {
                return top;
            }
            Date x = a.getSendTime() == null ? new Date(0) : a.getSendTime();
            Date y = b.getSendTime() == null ? new Date(0) : b.getSendTime();
            return y.compareTo(x);
        });
        ChatSessionVo vo = new ChatSessionVo();
        vo.setLogVoList(list);
        // Sums the unread counts and counts null as 0, so counts 2, null and 3 give a total of 5.
        vo.setSessionTotal(list.stream().mapToLong(l -> l.getUnreadNum() == null ? 0 : l.getUnreadNum()).sum());
        return vo;
    }

    /**
     * Finds or creates only the owner's row towards the partner, so a two-way friend chat needs
     * two calls. An existing row is returned unchanged, even when its type differs.
     */
    @Override
    public EoaChatSession createChat(String userId, String friendId, String type) {
        LambdaQueryWrapper<EoaChatSession> query = new LambdaQueryWrapper<>();
        query.eq(EoaChatSession::getMsgFrom, userId).eq(EoaChatSession::getMsgTo, friendId);
        // "limit 1" keeps selectOne from failing when duplicate rows exist.
        EoaChatSession session = sessionMapper.selectOne(query.last("limit 1"));
        if (session == null) {
            // A new session starts unpinned with the current time, so it shows at the top of the
            // time order.
            session = new EoaChatSession().setMsgFrom(userId).setMsgTo(friendId).setType(type).setSendTime(new Date()).setIzTop(0);
            sessionMapper.insert(session);
        }
        return session;
    }

    @Override
    public EoaChatSession creatFriendSession(String createId, String userId, String type) {
        return createChat(createId, userId, type);
    }

    @Override
    public IPage<ChatLogVo> getChatMsgPage(String userId, String talkType, String friendId, Page<ChatLogVo> page, String type) {
        // called as (chat type, partner, me, page, me)
        return page.setRecords(baseMapper.getChatMsgPage(userId, talkType, friendId, page, type));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sendMessageToFriend(JSONObject jsonMag) {
        // The message is inserted first so that its id, sender and time are known for the unread
        // row and the event.
        EoaChatOnMessage message = saveMessage(jsonMag, ChatConstants.TYPE_FRIEND);
        // Both directions are ensured, so each user gets a session row even after deleting their
        // own.
        createChat(message.getMsgFrom(), message.getMsgTo(), ChatConstants.TYPE_FRIEND);
        createChat(message.getMsgTo(), message.getMsgFrom(), ChatConstants.TYPE_FRIEND);
        // Refreshes every session row that points at the receiver, including the sender's own row.
        // The receiver's row was handled by createChat.
        touchSessions(message.getMsgTo());
        EoaChatOffMessage unread = new EoaChatOffMessage();
        BeanUtils.copyProperties(message, unread);
        // The copy carries the message's id. Clearing it makes the insert create a new unread row
        // instead of reusing that id.
        unread.setId(null);
        unread.setMsgType(ChatConstants.MSG_CHAT);
        offMessageMapper.insert(unread);
        ChatLogVo log = toLog(message);
        // The receiver and the sender both get the same talk event.
        push(ChatConstants.EVENT_CHAT_TALK, log, message.getMsgTo());
        push(ChatConstants.EVENT_CHAT_TALK, log, message.getMsgFrom());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sendMessageToGroup(JSONObject message) {
        // The chat type comes from the JSON "type" and defaults to the group type, so discussions
        // use the same method.
        EoaChatOnMessage saved = saveMessage(message, oConvertUtils.getString(message.getString("type"), ChatConstants.TYPE_GROUP));
        touchSessions(saved.getMsgTo());
        ChatLogVo log = toLog(saved);
        // For each member, the session row is restored if it was missing and the event is pushed,
        // the sender included. Only non-senders get an unread row.
        for (EoaChatUserGroup member : members(saved.getMsgTo())) {
            createChat(member.getUserId(), saved.getMsgTo(), saved.getType());
            if (!member.getUserId().equals(saved.getMsgFrom())) {
                EoaChatOffMessage unread = new EoaChatOffMessage();
                BeanUtils.copyProperties(saved, unread);
                unread.setId(null);
                // In the unread row, msgTo is the member and groupId keeps the group, so unread
                // counts are per member.
                unread.setMsgTo(member.getUserId());
                unread.setGroupId(saved.getMsgTo());
                unread.setMsgType(ChatConstants.MSG_CHAT);
                offMessageMapper.insert(unread);
            }
            push(ChatConstants.EVENT_CHAT_TALK, log, member.getUserId());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ChatLogVo createChatGroupSession(JSONObject jsonMag) {
        // Groups are stored with SESSION_TYPE_TWO; invitationFriend maps that value back to the
        // group chat type.
        return createGroup(jsonMag, ChatConstants.TYPE_GROUP, ChatConstants.SESSION_TYPE_TWO);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void invitationFriend(JSONObject jsonMag) {
        String groupId = jsonMag.getString("groupId");
        EoaChatGroup group = groupMapper.selectById(groupId);
        if (group == null) {
            throw new JeecgBootException("群组不存在");
        }
        // Any stored group type other than SESSION_TYPE_TWO is treated as a discussion, matching
        // createChatDiscussion.
        String type = ChatConstants.SESSION_TYPE_TWO.equals(group.getType()) ? ChatConstants.TYPE_GROUP : ChatConstants.TYPE_DISCUSSION;
        List<String> names = new ArrayList<>();
        for (String userId : ids(jsonMag.getString("userIds"))) {
            // Users already in the group are skipped. An id repeated in the list is also skipped
            // the second time, because its member row now counts.
            if (userGroupMapper.selectCountByGroupUserId(groupId, userId) > 0) {
                continue;
            }
            addMember(groupId, userId, ChatConstants.ROLE_MEMBER);
            createChat(userId, groupId, type);
            // Only the newly added user gets the add-list event. The other members learn of the
            // change from the system notice below.
            push(ChatConstants.EVENT_CHAT_ADD_LIST, groupLog(group, type), userId);
            names.add(userName(userId));
        }
        // One notice lists all added names, e.g. "A,B加入了聊天". No notice is sent when everyone was
        // already a member.
        if (!names.isEmpty()) {
            updateDialogue(type, String.join(",", names) + "加入了聊天", groupId);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ChatLogVo createChatDiscussion(JSONObject jsonMag) {
        return createGroup(jsonMag, ChatConstants.TYPE_DISCUSSION, ChatConstants.SESSION_TYPE_ONE);
    }

    @Override
    public void revokeMessage(EoaChatOnMessage onMessage, String content) {
        // called with the user to tell
        ChatLogVo log = toLog(onMessage);
        // The event reuses the message's fields with msgType changed to the revoke action, and it
        // goes only to the user passed as content.
        log.setMsgType(ChatConstants.ACTION_REVOKE);
        push(ChatConstants.EVENT_TALK_REVOKE, log, content);
    }

    @Override
    public JSONObject addFileAndImage(HttpServletRequest request, String chat) {
        // The request must be multipart, otherwise the cast throws before any check.
        MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");
        if (file == null || file.isEmpty()) {
            throw new JeecgBootException("请选择文件");
        }
        // The returned path is stored as the file's url and also sent back as msgData.
        String path = CommonUtils.upload(file, "eoa/im", uploadType);
        // kept as a file (not in a folder), so that preview and download find it by its id
        SysFiles stored = new SysFiles();
        stored.setFileName(file.getOriginalFilename());
        stored.setUrl(path);
        stored.setFileType(chat);
        // The size is stored in kilobytes as a double (2048 bytes gives 2.0), while the returned
        // fileSize stays in bytes as text ("2048").
        stored.setFileSize(file.getSize() / 1024.0);
        stored.setIzFolder("0");
        stored.setDelFlag("0");
        stored.setCreateTime(new Date());
        sysFilesService.save(stored);
        JSONObject json = new JSONObject();
        // The JSON keys match what saveMessage reads, so the result can be sent on as a message.
        // The sender comes from the request parameter, or else from the login.
        json.put("msgFrom", currentUserId(request.getParameter("msgFrom")));
        json.put("msgData", path);
        // The id is read after save, which fills it on the entity.
        json.put("fileId", stored.getId());
        json.put("msgType", chat);
        json.put("fileName", file.getOriginalFilename());
        json.put("fileSize", String.valueOf(file.getSize()));
        return json;
    }

    @Override
    public void download(String fileUrl, HttpServletResponse response) {
        if (oConvertUtils.isEmpty(fileUrl)) {
            throw new JeecgBootException("文件不存在");
        }
        // The download name is the text after the last '/', e.g. "eoa/im/a.png" gives "a.png"; a
        // path without '/' is used whole.
        String name = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        response.setContentType("application/octet-stream");
        // URLEncoder uses form encoding, so spaces in the name become '+'.
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        // URLs starting with "http" are read remotely. Other values are resolved under uploadPath
        // through local, which throws when the path leaves that folder.
        try (InputStream in = fileUrl.startsWith("http") ? new URL(fileUrl).openStream() : Files.newInputStream(local(fileUrl).toPath());
             OutputStream out = response.getOutputStream()) {
            in.transferTo(out);
        } catch (IOException e) {
            // Failed reads, including a rejected local path, are rethrown as JeecgBootException
            // with the cause kept.
            throw new JeecgBootException("文件下载失败：" + e.getMessage(), e);
        }
    }

    @Override
    public void addChatList(EoaChatUser chatUser, EoaChatSession chatSession) {
        ChatLogVo log = new ChatLogVo();
        // The session fields are copied first, and then the user's name, avatar and status replace
        // them; the event goes only to the session owner.
        BeanUtils.copyProperties(chatSession, log);
        log.setFromUserName(chatUser.getUsername());
        log.setFromAvatar(chatUser.getAvatar());
        log.setStatus(chatUser.getStatus());
        push(ChatConstants.EVENT_CHAT_ADD_LIST, log, chatSession.getMsgFrom());
    }

    @Override
    public ChatLogVo getReferenceMsg(String onMessageId) {
        return baseMapper.getReferenceMsg(onMessageId);
    }

    @Override
    public void deleteSession(ChatMemberVo chatMemberVo) {
        // Only the caller's own row towards the group or friend is removed. Messages and the other
        // users' rows stay.
        LambdaQueryWrapper<EoaChatSession> query = new LambdaQueryWrapper<>();
        query.eq(EoaChatSession::getMsgFrom, chatMemberVo.getId()).eq(EoaChatSession::getMsgTo, chatMemberVo.getGroupId());
        sessionMapper.delete(query);
        ChatLogVo log = new ChatLogVo();
        // The event carries only msgTo and type, which are enough to name the entry to drop.
        log.setMsgTo(chatMemberVo.getGroupId());
        log.setType(chatMemberVo.getType());
        push(ChatConstants.EVENT_CHAT_DELETE_LIST, log, chatMemberVo.getId());
    }

    @Override
    public String generateAvatar(String avatars, String groupName) {
        // called with a user's id and name: an avatar of the name's first character
        return AvatarGenerator.generate(Collections.singletonList(groupName), uploadPath, uploadType);
    }

    @Override
    public void sendSystemNotice(EoaChatSession chatSession) {
        // The type defaults to the system notice category, and at most one such session is kept
        // per owner and type, not per partner.
        String type = oConvertUtils.getString(chatSession.getType(), ChatConstants.CATEGORY_SYSTEM_NOTICE);
        LambdaQueryWrapper<EoaChatSession> query = new LambdaQueryWrapper<>();
        query.eq(EoaChatSession::getMsgFrom, chatSession.getMsgFrom()).eq(EoaChatSession::getType, type);
        EoaChatSession existing = sessionMapper.selectOne(query.last("limit 1"));
        // A new row takes the caller's object with defaults filled in: time now, msgTo equal to
        // the type, and unpinned. On insert, the object gets its id.
        if (existing == null) {
            chatSession.setType(type);
            chatSession.setSendTime(oConvertUtils.isEmpty(chatSession.getSendTime()) ? new Date() : chatSession.getSendTime());
            chatSession.setMsgTo(oConvertUtils.getString(chatSession.getMsgTo(), type));
            chatSession.setIzTop(oConvertUtils.getInt(chatSession.getIzTop(), 0));
            sessionMapper.insert(chatSession);
        } else {
            // For an existing row, only its send time moves to now; the other fields passed in are
            // ignored.
            existing.setSendTime(new Date());
            sessionMapper.updateById(existing);
        }
    }

    @Override
    public void updateDialogue(String sessionId, String fromId, String talkType) {
        // called as (chat type, text of the notice, group id): a system message in the group
        JSONObject notice = new JSONObject();
        // A non-empty msgFrom keeps saveMessage from asking for the logged-in user, so notices
        // also work without a login.
        notice.put("msgFrom", ChatConstants.CONTENT_SYSTEM_MESSAGE);
        notice.put("msgTo", talkType);
        notice.put("msgData", fromId);
        notice.put("msgType", ChatConstants.CONTENT_SYSTEM_MESSAGE);
        EoaChatOnMessage saved = saveMessage(notice, sessionId);
        ChatLogVo log = toLog(saved);
        // Unlike sendMessageToGroup, no unread rows are written and no session times change;
        // members only get the dialogue event.
        for (EoaChatUserGroup member : members(talkType)) {
            push(ChatConstants.EVENT_CHAT_ADD_DIALOGUE, log, member.getUserId());
        }
    }

    @Override
    public IPage<ChatLogVo> getHistoryMsgPage(String userId, String talkType, String friendId, Page<ChatLogVo> page, String onMessageId) {
        return page.setRecords(baseMapper.getHistoryMsgPage(userId, talkType, friendId, page, onMessageId));
    }

    /**
     * The chat type falls back to the group type when empty, and the notice reads "<name>被移出了群组".
     */
    @Override
    public void removeSendSystemMsg(String userId, String talkType, String content) {
        // called as (removed user, group id, chat type)
        updateDialogue(oConvertUtils.getString(content, ChatConstants.TYPE_GROUP), userName(userId) + "被移出了群组", talkType);
    }

    private EoaChatOnMessage saveMessage(JSONObject json, String type) {
        EoaChatOnMessage message = new EoaChatOnMessage();
        // The sender comes from the JSON, or else from the logged-in user; when neither is
        // present, the call throws before anything is written.
        message.setMsgFrom(currentUserId(json.getString("msgFrom")));
        message.setMsgTo(json.getString("msgTo"));
        message.setMsgData(json.getString("msgData"));
        // Missing fields take defaults: msgType "text", readed "0" and the send time now.
        message.setMsgType(oConvertUtils.getString(json.getString("msgType"), "text"));
        message.setType(type);
        message.setReaded("0");
        message.setSendTime(new Date());
        message.setReferenceMsgId(json.getString("refId"));
        message.setFiledId(json.getString("fileId"));
        // msgTo is checked before the insert, so an empty receiver writes nothing.
        if (oConvertUtils.isEmpty(message.getMsgTo())) {
            throw new JeecgBootException("msgTo不能为空");
        }
        baseMapper.insert(message);
        // The caller's JSON gets the new id, the sender and the time, so callers that passed it in
        // can read them afterwards.
        json.put("id", message.getId());
        json.put("msgFrom", message.getMsgFrom());
        json.put("sendTime", message.getSendTime());
        return message;
    }

    private ChatLogVo createGroup(JSONObject json, String type, String groupType) {
        // The creator comes from the JSON userId, or else from the login.
        String creator = currentUserId(json.getString("userId"));
        // The creator is listed first, and duplicate ids are dropped: creator u1 with userIds
        // "u2,u1,u2" gives [u1, u2].
        List<String> memberIds = new ArrayList<>(Collections.singletonList(creator));
        for (String id : ids(json.getString("userIds"))) {
            if (!memberIds.contains(id)) {
                memberIds.add(id);
            }
        }
        List<String> names = new ArrayList<>();
        for (String id : memberIds) {
            names.add(userName(id));
        }
        EoaChatGroup group = new EoaChatGroup();
        // Without a groupName, the name joins the first three member names, e.g. five members
        // "A,B,C,D,E" give "A,B,C".
        group.setGroupName(oConvertUtils.getString(json.getString("groupName"), String.join(",", names.subList(0, Math.min(3, names.size())))));
        group.setUserId(creator);
        group.setType(groupType);
        group.setAvatar(AvatarGenerator.generate(names, uploadPath, uploadType));
        group.setCreateTime(new Date());
        // The group is inserted before the members, so that its id exists for their member rows
        // and sessions.
        groupMapper.insert(group);
        ChatLogVo log = groupLog(group, type);
        for (String id : memberIds) {
            // The creator becomes leader and everyone else a member.
            addMember(group.getId(), id, id.equals(creator) ? ChatConstants.ROLE_LEADER : ChatConstants.ROLE_MEMBER);
            createChat(id, group.getId(), type);
            push(ChatConstants.EVENT_CHAT_ADD_LIST, log, id);
        }
        return log;
    }

    /**
     * No duplicate check is made here: invitationFriend checks membership first, and createGroup
     * removes duplicate ids.
     */
    private void addMember(String groupId, String userId, String level) {
        EoaChatUserGroup member = new EoaChatUserGroup();
        member.setGroupId(groupId);
        member.setUserId(userId);
        member.setGroupLevel(level);
        member.setIzDisturb("0");
        member.setCreateTime(new Date());
        userGroupMapper.insert(member);
    }

    /**
     * The group name travels in fromUserName, and indexName uses the same type_id pattern as
     * toLog, so events for one chat share a key.
     */
    private ChatLogVo groupLog(EoaChatGroup group, String type) {
        ChatLogVo log = new ChatLogVo();
        log.setMsgTo(group.getId());
        log.setType(type);
        log.setFromUserName(group.getGroupName());
        log.setFromAvatar(group.getAvatar());
        log.setSendTime(group.getCreateTime());
        log.setIndexName(type + "_" + group.getId());
        return log;
    }

    private List<EoaChatUserGroup> members(String groupId) {
        return userGroupMapper.selectList(new LambdaQueryWrapper<EoaChatUserGroup>().eq(EoaChatUserGroup::getGroupId, groupId));
    }

    /** Puts the sessions with this partner or group to the top of the time order. */
    private void touchSessions(String msgTo) {
        // Only sendTime is set on the update entity, so every row whose msgTo matches gets the
        // current time.
        EoaChatSession change = new EoaChatSession().setSendTime(new Date());
        sessionMapper.update(change, new LambdaQueryWrapper<EoaChatSession>().eq(EoaChatSession::getMsgTo, msgTo));
    }

    private ChatLogVo toLog(EoaChatOnMessage message) {
        ChatLogVo log = new ChatLogVo();
        BeanUtils.copyProperties(message, log);
        // The name is the real name, or else the username. When the user is not found, no name or
        // avatar is added.
        LoginUser from = sysBaseAPI.getUserById(message.getMsgFrom());
        if (from != null) {
            log.setFromUserName(oConvertUtils.getString(from.getRealname(), from.getUsername()));
            log.setFromAvatar(from.getAvatar());
        }
        log.setIndexName(message.getType() + "_" + message.getMsgTo());
        return log;
    }

    /**
     * Each event has the same envelope: event name, data, and the data's chat type.
     */
    private void push(String event, ChatLogVo data, String userId) {
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("data", data);
        json.put("type", data.getType());
        chatSocket.sendMessage(json.toJSONString(), userId);
    }

    private String userName(String userId) {
        LoginUser user = sysBaseAPI.getUserById(userId);
        // An unknown user shows as their id, so notices still have a name to print.
        return user == null ? userId : oConvertUtils.getString(user.getRealname(), user.getUsername());
    }

    private String currentUserId(String given) {
        // A given id always wins over the login; only when it is empty is the current subject
        // read.
        if (oConvertUtils.isNotEmpty(given)) {
            return given;
        }
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (user == null) {
            throw new JeecgBootException("未登录");
        }
        return user.getId();
    }

    private static List<String> ids(String commaSeparated) {
        // Splits on commas without trimming, so "a, b" gives "a" and " b". Null or empty input
        // gives an empty list.
        return oConvertUtils.isEmpty(commaSeparated) ? Collections.emptyList() : Arrays.asList(commaSeparated.split(","));
    }

    private File local(String path) throws IOException {
        // Both paths are made canonical, which removes ".." and links, so "../x" resolves outside
        // the base and is rejected.
        File base = new File(uploadPath).getCanonicalFile();
        File file = new File(base, path).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid path: " + path);
        }
        return file;
    }
}
