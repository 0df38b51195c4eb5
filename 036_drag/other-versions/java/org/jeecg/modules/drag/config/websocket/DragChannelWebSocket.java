/*
 * Serves WebSocket connections at /dragChannelSocket/{token}, keeping every open session grouped
 * by its path token in a static concurrent map shared by all endpoint instances. A new connection
 * is registered and sent {"event":"connect"}. Heartbeat text goes to sendMessage, which hands a
 * token/message map to RedisClient under REDIS_TOPIC_NAME. The nested DragChannelHandler
 * subscribes to the "drag_redis_topic" channel, parses each JSON message it receives and calls
 * pushMessage. pushMessage writes the text to every open session registered under that token.
 */
package org.jeecg.modules.drag.config.websocket;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.PathParam;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.redis.client.RedisClient;
import org.jeecg.modules.drag.util.CommonUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 仪表盘数据通道 WebSocket 扩展处理类
 * </p>
 */
@Slf4j
@Component("dragChannelSocket")
@ServerEndpoint(value = "/dragChannelSocket/{token}")
public class DragChannelWebSocket {

    /**
     * Maps each token to the set of its sessions, for example several tabs opened with one token.
     * removeSession deletes a token once its set becomes empty.
     */
    private static ConcurrentHashMap<String, Set<Session>> sessionPool = new ConcurrentHashMap<>();
    public static final String REDIS_TOPIC_NAME = "dragChannelHandler";

    /**
     * Static so the client injected through the setter below is reachable from every endpoint
     * instance.
     */
    private static RedisClient jeecgRedisClient;

    @Autowired
    private void setJeecgRedisClient(RedisClient jeecgRedisClient) {
        DragChannelWebSocket.jeecgRedisClient = jeecgRedisClient;
    }

    /**
     * To 接收连接成功
     *
     * @param session
     * @param token
     */
    @OnOpen
    public void onOpen(Session session, @PathParam(value = "token") String token) {
        try {
            // computeIfAbsent creates the set and registers the session atomically, so two
            // connections opening with the same token share one set.
            sessionPool.computeIfAbsent(token, k -> ConcurrentHashMap.newKeySet()).add(session);
            JSONObject obj = new JSONObject();
            obj.put("event", "connect");
            // Locks the session because concurrent sends through the basic remote endpoint are not
            // allowed; pushMessage locks the same object.
            synchronized (session) {
                session.getBasicRemote().sendText(obj.toJSONString());
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * To 关闭连接
     *
     * @param session
     * @param token
     */
    @OnClose
    public void onClose(Session session, @PathParam(value = "token") String token) {
        try {
            removeSession(token, session);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    private void removeSession(String token, Session session) {
        // Returning null from the remapping function removes the token entry, so empty sets do not
        // stay in the pool.
        sessionPool.computeIfPresent(token, (k, sessions) -> {
            sessions.remove(session);
            return sessions.isEmpty() ? null : sessions;
        });
    }

    /**
     * To 接收消息
     *
     * @param message
     */
    @OnMessage
    public void onMessage(String message, @PathParam(value = "token") String token) {
        // The reply is not written to this session but handed to sendMessage. It reaches clients
        // only if it comes back through the Redis listener, and then every session under the token
        // receives it. Other text is ignored.
        if (("ping".equals(message)) || "heartcheck".equals(message)) {
            sendMessage(token, "ping");
        }
    }

    /**
     * To 推送消息
     *
     * @param token
     * @param message
     */
    public void pushMessage(String token, String message) {
        if (token == null) {
            return;
        }
        Set<Session> sessions = sessionPool.get(token);
        if (sessions != null) {
            for (Session session : sessions) {
                // Closed sessions are skipped but stay registered until onClose or onError removes
                // them. A failed send is logged and the loop moves on to the next session.
                if (!session.isOpen()){
                    continue;
                }
                try {
                    synchronized (session) {
                        session.getBasicRemote().sendText(message);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * To 发生异常
     *
     * @param session
     * @param token
     * @param t
     */
    @OnError
    public void onError(Session session, @PathParam(value = "token") String token, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        removeSession(token, session);
        t.printStackTrace();
    }

    /**
     * To 发送消息到redis，使集群中的所有集点能收到消息
     *
     * @param message
     */
    public void sendMessage(String token, String message) {
        // The "token" and "message" keys are the ones DragChannelHandler reads back.
        Map<String, Object> baseMap = new HashMap<>();
        baseMap.put("token", token);
        baseMap.put("message", message);
        jeecgRedisClient.sendMessage(DragChannelWebSocket.REDIS_TOPIC_NAME, baseMap);
    }

    /**
     * To 监听消息
     */
    @Lazy(false)
    @Component("dragChannelHandler")
    static class DragChannelHandler implements MessageListener {

        /**
         * Optional: without a listener container bean, subscribeToChannel does nothing and no
         * messages are relayed.
         */
        @Autowired(required = false)
        private RedisMessageListenerContainer redisMessageListenerContainer;

        private final DragChannelWebSocket dragChannelWebSocket;

        public DragChannelHandler(DragChannelWebSocket dragSocket) {
            this.dragChannelWebSocket = dragSocket;
        }

        @PostConstruct
        public void subscribeToChannel() {
            if (redisMessageListenerContainer != null) {
                redisMessageListenerContainer.addMessageListener(this, new ChannelTopic("drag_redis_topic"));
            }
        }

        @Override
        public void onMessage(Message messageObj, byte[] bytes) {
            String messageBody = new String(messageObj.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                if (CommonUtil.isNotEmpty(messageObj)) {
                    Map<String, Object> messageMap = objectMapper.readValue(messageBody, HashMap.class);
                    // Messages without a "token" key are dropped.
                    if (CommonUtil.isNotEmpty(messageMap) && messageMap.containsKey("token")) {
                        String dragTokenCode = messageMap.get("token").toString();
                        String message = messageMap.get("message").toString();
                        log.debug("【仪表盘 DragChannelWebSocket】token {}，message参数：{}", dragTokenCode, message);
                        dragChannelWebSocket.pushMessage(dragTokenCode, message);
                    }
                }
            } catch (IOException e) {
                // Malformed JSON surfaces as an unchecked exception thrown by the listener.
                throw new RuntimeException(e);
            }
        }
    }
}
