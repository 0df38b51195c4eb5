/*
 * WebSocket endpoint at /eoaSocket/{userId} that relays chat messages between connected users and
 * stores them. Each connection registers in a static set and a static map keyed by the path
 * userId; app clients connect with the id suffixed by _app. onMessage parses the JSON frame: chat
 * messages are saved as live rows, then sent to online recipients through sendMessageTo or stored
 * as offline rows, with an app push for an absent friend. Other frame types are forwarded or
 * stored whole.
 */
package org.jeecg.modules.eoa.im.scoket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gexin.rp.sdk.base.IPushResult;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.eoa.config.UniappUtil;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.entity.EoaChatUserGroup;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.jeecg.modules.eoa.im.service.IEoaChatUserGroupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 在线聊天ScoketService
 */
@Component
@ServerEndpoint("/eoaSocket/{userId}")
public class EoaChatSocket {

    private final static Logger log = LoggerFactory.getLogger(EoaChatSocket.class);

    //用户Id
    private String userId;

    private Session session;

    /**
     * Live connections by path userId; a newer connection with the same id replaces the older
     * entry here.
     */
    private static Map<String, EoaChatSocket> webSocketmap = new ConcurrentHashMap<>();

    /**
     * Every open instance, used only for the connection count in logs.
     */
    private static CopyOnWriteArraySet<EoaChatSocket> webSockets = new CopyOnWriteArraySet<>();

    private static IEoaChatUserGroupService eoaChatUserGroupService;

    private static IEoaChatOnMessageService eoaChatRealTimeService;

    private static IEoaChatOffMessageService offMessageService;

    private static ISysBaseAPI iSysBaseAPI;

    /**
     * 注入service
     *
     * @param eoaChatUserGroupService
     * @param eoaChatRealTimeService
     * @param offMessageService
     */
    @Autowired
    public void setChatService(final IEoaChatUserGroupService eoaChatUserGroupService,
                               final IEoaChatOnMessageService eoaChatRealTimeService,
                               final IEoaChatOffMessageService offMessageService,
                               final ISysBaseAPI iSysBaseAPI
    ) {
        // The container creates an endpoint instance per connection outside Spring, so the
        // services sit in static fields set once when Spring builds this component.
        EoaChatSocket.eoaChatUserGroupService = eoaChatUserGroupService;
        EoaChatSocket.eoaChatRealTimeService = eoaChatRealTimeService;
        EoaChatSocket.offMessageService = offMessageService;
        EoaChatSocket.iSysBaseAPI = iSysBaseAPI;
    }

    /**
     * 连接时的回调
     *
     * @param session
     * @param userId
     */
    @OnOpen
    public void onOpen(Session session, @PathParam(value = "userId") String userId) {
        try {
            this.session = session;
            webSockets.add(this);
            webSocketmap.put(userId, this);
            this.userId = userId;
            log.info("【在线聊天消息】有新的连接，总数为:" + webSockets.size());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * 连接关闭的回调
     */
    @OnClose
    public void onClose() {
        try {
            webSockets.remove(this);
            // The two-argument remove deletes the entry only if it still points to this instance,
            // so closing an older connection keeps a newer one under the same id.
            webSocketmap.remove(this.userId, this);
            log.info("【在线聊天消息】连接断开，总数为:" + webSockets.size());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * 收到客户端消息时触发
     *
     * @param message
     **/
    @OnMessage
    public void onMessage(String message) {
        log.debug("【在线聊天消息】收到客户端消息:" + message);
        JSONObject root = JSON.parseObject(message);// 最外层
        JSONObject data = JSON.parseObject(root.getString("data"));// data数据
        if ("chatMessage".equals(root.getString("type"))) {// 判断是聊天记录
            // 获取下面的to对象
            JSONObject to = JSON.parseObject(data.getString("to"));
            String toId = to.getString("id");
            String type = to.getString("type");
            String mine = data.getString("mine");// 获取发送消息人

            // The sender check accepts mine.id equal to this connection's userId or to that userId
            // without _app: connection u1_app may send as u1. Any other mismatch drops the frame
            // before anything is saved.
            String mineId = JSON.parseObject(mine).getString("id");
            // 发送人须是本连接的用户（APP端连接为 用户id_app）
            if (!userId.equals(mineId) && !userId.equals(mineId + "_app")) {
                return;
            }
            String content = JSON.parseObject(mine).getString("content");

            EoaChatOnMessage eoaChatRealTime = new EoaChatOnMessage();
            eoaChatRealTime.setMsgFrom(mineId);
            eoaChatRealTime.setMsgTo(toId);
            eoaChatRealTime.setSendTime(new Date());
            eoaChatRealTime.setMsgData(content);
            eoaChatRealTime.setType(type);
            // The live row is stored already marked with HAS_READ_FLAG; absent recipients are
            // tracked through the offline entity built next.
            eoaChatRealTime.setReaded(CommonConstant.HAS_READ_FLAG.toString());

            EoaChatOffMessage eoaChatOffMessage = new EoaChatOffMessage();
            BeanUtils.copyProperties(eoaChatRealTime, eoaChatOffMessage);
            eoaChatOffMessage.setMsgType(root.getString("type"));
            // 先保存实时消息
            eoaChatRealTimeService.save(eoaChatRealTime);
            // The live row is already saved here, once per message; a type other than friend or
            // group is saved but not delivered.
            if ("friend".equals(type)) {
                String clientId;
                // A web connection for toId wins; with only u2_app connected, this calls
                // sendMessageTo(message, "u2_app").
                if (null != webSocketmap.get(toId) || null != webSocketmap.get(toId.concat("_app"))) {
                    sendMessageTo(message, null == webSocketmap.get(toId) ? toId.concat("_app") : toId);
                } else {
                    // With neither connection open, the message is stored offline, and a push with
                    // the sender's username and fixed text goes out when the recipient has a
                    // non-blank client id.
                    offMessageService.save(eoaChatOffMessage);
                    String username = JSON.parseObject(mine).getString("username");
                    String pushContent = "给你发来一条消息";
                    clientId = iSysBaseAPI.getUserById(toId).getClientId();
                    if (StringUtils.isNotBlank(clientId)) {
                        IPushResult ret = UniappUtil.pushNotification(username, pushContent, clientId, mineId, toId);
                        log.info("ret----->{}",ret);
                    }
                }
            } else if ("group".equals(type)) {
                LambdaQueryWrapper<EoaChatUserGroup> queryWrapper = new LambdaQueryWrapper<>();
                // Only user_id is selected, so each membership entity carries just the member id.
                queryWrapper.eq(EoaChatUserGroup::getGroupId, toId).select(EoaChatUserGroup::getUserId);
                List<EoaChatUserGroup> groupList = eoaChatUserGroupService.list(queryWrapper);
                for (EoaChatUserGroup eoaChatUserGroup : groupList) {
                    // 针对群发，则不需要发给自己
                    if (userId.equals(eoaChatUserGroup.getUserId())) {
                        continue;
                    }
                    // Members are looked up by exact id, so one connected only through an _app key
                    // counts as offline. One offline entity is reused, with msgTo reset per member
                    // and groupId set to the group, and saved once for each offline member.
                    if (null == webSocketmap.get(eoaChatUserGroup.getUserId())) {
                        eoaChatOffMessage.setMsgTo(eoaChatUserGroup.getUserId());
                        eoaChatOffMessage.setGroupId(eoaChatRealTime.getMsgTo());
                        offMessageService.save(eoaChatOffMessage);
                    } else {
                        sendMessageTo(message, eoaChatUserGroup.getUserId());
                    }
                }
            }
        } else {
            // Non-chat frames get no live row: they go as-is to an online to.id, or are stored
            // whole in sendMsg with the frame type and to.type.
            JSONObject to = JSON.parseObject(data.getString("to"));// 获取发送人
            String id = to.getString("id");
            if (null == webSocketmap.get(id)) {
                EoaChatOffMessage eoaChatOffMessage = new EoaChatOffMessage();
                eoaChatOffMessage.setMsgType(root.getString("type"));
                eoaChatOffMessage.setMsgTo(to.getString("id"));
                eoaChatOffMessage.setType(to.getString("type"));
                eoaChatOffMessage.setSendMsg(message);
                offMessageService.save(eoaChatOffMessage);
            } else {
                sendMessageTo(message, to.getString("id"));
            }
        }
    }

    /**
     * Finds the connection whose userId equals toUserId, sends asynchronously, then also to
     * toUserId_app if that session is open. Nothing is sent when toUserId has no entry, even if
     * its _app connection exists. The loop stops at the first match, and a send failure is only
     * printed.
     */
    public void sendMessageTo(String message, String toUserId) {
        // 发送给目标用户，并同时发送给其APP端连接
        for (EoaChatSocket item : webSocketmap.values()) {
            if (item.userId.equals(toUserId)) {
                try {
                    log.info("【在线聊天消息】发送消息" + message);

                    item.session.getAsyncRemote().sendText(message);
                    EoaChatSocket webSocket = webSocketmap.get(toUserId + "_app");
                    if (webSocket!=null) {
                        Session session = webSocket.session;
                        if (session.isOpen()) {
                            session.getAsyncRemote().sendText(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
