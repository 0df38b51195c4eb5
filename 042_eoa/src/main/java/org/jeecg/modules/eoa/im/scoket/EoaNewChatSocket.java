/*
 * WebSocket endpoint at /eoaNewChatSocket/{userId}/{messageId} that keeps a static map from path
 * userId to session and reports users offline when no connection of theirs is left. Clients get a
 * connect event on open and a heartbeat reply to every frame. On close the matching keys are
 * removed and updateUserStatus marks the user offline and notifies related users through
 * sendMessage, which publishes to Redis. ChatRedisSocketHandler receives it and calls
 * sendMessageTo, which writes to every local key for that user.
 */
package org.jeecg.modules.eoa.im.scoket;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.client.JeecgRedisClient;
import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.entity.EoaChatUser;
import org.jeecg.modules.eoa.im.service.IEoaChatUserService;
import org.jeecg.modules.eoa.im.vo.ChatLogVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 在线聊天ScoketService
 */
@Component
@ServerEndpoint("/eoaNewChatSocket/{userId}/{messageId}")
public class EoaNewChatSocket {

    private final static Logger log = LoggerFactory.getLogger(EoaNewChatSocket.class);
    //当前在线连接，用线程安全的方式保存
    private static ConcurrentHashMap<String, Session> connections = new ConcurrentHashMap<>();
    //当前连接对应的会话
    private Session session;
    /**
     * 发布订阅的主题名称（IM聊天消息）
     */
    public static final String REDIS_TOPIC_NAME = "chatSocketHandler";
    /**
     * redis client
     */
    private static JeecgRedisClient jeecgRedisClient;

    /**
     * Spring calls these setters on the component bean; per-connection endpoint instances read the
     * static fields.
     */
    @Autowired
    private void setJeecgRedisClient(JeecgRedisClient jeecgRedisClient) {
        EoaNewChatSocket.jeecgRedisClient = jeecgRedisClient;
    }

    private static IEoaChatUserService eoaChatUserService;

    /**
     * 注入service
     *
     */
    @Autowired
    public void setChatService(IEoaChatUserService eoaChatUserService) {
        EoaNewChatSocket.eoaChatUserService = eoaChatUserService;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam(value = "userId") String userId) {
        try {
            this.session = session;
            // Keyed by the path userId only; a second connection with the same userId replaces the
            // previous session.
            connections.put(userId, session);
            log.debug("【TIM】有新的连接，总数为:" + connections.size());
            JSONObject object = new JSONObject();
            object.put("event", "connect");
            // Locking on the session keeps blocking basic-remote writes to one session, such as
            // this reply and a heartbeat reply, from overlapping.
            synchronized (session) {
                session.getBasicRemote().sendText(object.toJSONString());
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @OnClose
    public void onClose(@PathParam(value = "userId") String userId, @PathParam(value = "messageId") String messageId) {
        try {
            boolean appFlag = messageId.startsWith("app");
            boolean flag = userId.contains("_");
            // APP端断开时，移除该用户所有APP连接
            if (appFlag && flag) {
                // 去掉客户端标识，保留到下划线为止的前缀
                String realUserId = userId.substring(0, userId.indexOf('_') + 1);
                // userId u1_app gives realUserId u1_ and prefix u1_app, so every key starting with
                // u1_app is removed; key u1_app yields messageId app, and updateUserStatus then
                // checks u1.
                String _app = realUserId + "app";
                List<String> filteredKeys = connections.keySet().stream()
                        .filter(key -> key.startsWith(_app))
                        .collect(Collectors.toList());
                for (String key : filteredKeys) {
                    connections.remove(key);
                    updateUserStatus(key, extractMessageId(key));
                }
            } else {
                // Removes the entry only if it still maps to this session; a newer connection
                // under the same userId survives, and updateUserStatus then finds it and returns.
                connections.remove(userId, session);
                updateUserStatus(userId, messageId);
            }
            log.debug("【TIM】连接断开，总数为:" + connections.size());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * 发生错误
     *
     * @param throwable e
     */
    @OnError
    public void onError(Throwable throwable) {
        throwable.printStackTrace();
    }

    @OnMessage
    public void onMessage(Session session, String message) {
        JSONObject object = new JSONObject();
        object.put("event", "heartbeat");
        synchronized (session) {
            try {
                session.getBasicRemote().sendText(object.toJSONString());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        // 只会处理前端发过来的心跳消息
        log.debug("【TIM】收到客户端消息: " + message);
    }

    /**
     * 从KEY中提取messageId：取第一个下划线之后的部分；
     * 没有下划线或下划线在末尾时返回KEY本身
     * @param key
     * @return
     */
    private String extractMessageId(String key) {
        int index = key.indexOf('_');
        // Examples: u1_app gives app, while u1_ and u1 give the key itself.
        return (index != -1 && index < key.length() - 1) ? key.substring(index + 1) : key;
    }

    /**
     * 发送消息
     */
    public void sendMessageTo(String message, String toUserId) {
        // 检查toUserId是否在connections中
        for (Map.Entry<String, Session> entry : connections.entrySet()) {
            // Matches the exact key or one starting with toUserId plus underscore: u1 reaches u1
            // and u1_app but not u10. Each send is asynchronous and failures are only logged.
            if (entry.getKey().equals(toUserId) || entry.getKey().startsWith(toUserId + "_")) {
                try {
                    log.debug("【TIM】发送消息" + message);
                    entry.getValue().getAsyncRemote().sendText(message);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public void updateUserStatus(String key, String messageId) {
        EoaChatUser eoaChatUser = new EoaChatUser();
        if (key.contains("_")) {
            // Strips _messageId to get the user id, e.g. key u1_web with messageId web becomes u1;
            // a key without an underscore is used as is.
            key = key.replace("_" + messageId, "");
        }
        // 创建一个final变量来保存key的值
        final String finalKey = key;
        // 使用过滤器找出符合条件的键
        Map<String, Session> result = connections.entrySet().stream()
                .filter(entry -> entry.getKey().contains(finalKey))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // 仍有该用户的连接时不更新状态
        if (result.size() > 0) {
            // Reached when any remaining key contains the id as a substring, not only exact or
            // prefixed keys.
            return;
        }
        // Updates the user row whose id is the stripped key, with only id and status set on the
        // entity.
        eoaChatUser.setStatus("offline");
        eoaChatUser.setId(key);
        eoaChatUserService.updateById(eoaChatUser);

        // Each returned session becomes an event_chat_online payload copied from it, with status
        // offline, sent to that session's msgFrom user.
        List<EoaChatSession> eoaChatSessions = eoaChatUserService.noticeOnline(key, "offline");
        for (EoaChatSession eoaChatSession : eoaChatSessions) {
            JSONObject object = new JSONObject();
            ChatLogVo chatLogVo = new ChatLogVo();
            BeanUtils.copyProperties(eoaChatSession, chatLogVo);
            chatLogVo.setStatus("offline");
            object.put("data", chatLogVo);
            object.put("event", "event_chat_online");
            object.put("type", eoaChatSession.getType());
            sendMessage(object.toString(), eoaChatSession.getMsgFrom());
        }

    }

    public void sendMessage(String message, String userId) {
        // Nothing is written locally: the payload is published on REDIS_TOPIC_NAME, and
        // ChatRedisSocketHandler passes it to sendMessageTo on the receiving side.
        BaseMap baseMap = new BaseMap();
        baseMap.put("userId", userId);
        baseMap.put("message", message);
        jeecgRedisClient.sendMessage(REDIS_TOPIC_NAME, baseMap);
    }

}
