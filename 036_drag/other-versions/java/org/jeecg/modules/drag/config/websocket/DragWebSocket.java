/*
 * Serves WebSocket connections at /websocket/drag/{chartId}, keeping open sessions grouped by
 * chart id in a static concurrent map shared by all endpoint instances. Connections are registered
 * silently, and incoming text, heartbeats included, gets no reply. sendMessage hands a
 * chartId/message BaseMap to RedisClient under REDIS_TOPIC_NAME. The nested RedisSocketHandler
 * subscribes to the "drag_redis_topic" channel on the "redisContainer" listener container, parses
 * each received JSON message and calls pushMessage. pushMessage writes the text to every open
 * session viewing that chart.
 */
package org.jeecg.modules.drag.config.websocket;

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

import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.drag.config.redis.client.RedisClient;
import org.jeecg.modules.drag.util.CommonUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.ErrorHandler;

/**
 * <p>
 * 仪表盘图表 WebSocket 扩展处理类
 * </p>
 */
@Slf4j
@Component("dragWebSocket")
@ServerEndpoint(value = "/websocket/drag/{chartId}")
public class DragWebSocket {

    /**
     * Chart id to sessions; the entry for a chart id is deleted once its last session is removed.
     */
    private static ConcurrentHashMap<String, Set<Session>> sessionPool = new ConcurrentHashMap<>();
    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";

    /**
     * Static so the client injected through the setter below is reachable from every endpoint
     * instance.
     */
    private static RedisClient jmDragRedisClient;

    @Autowired
    private void setJeecgRedisClient(RedisClient jmDragRedisClient) {
        DragWebSocket.jmDragRedisClient = jmDragRedisClient;
    }

    /**
     * To 接收连接成功
     *
     * @param session
     * @param chartId
     */
    @OnOpen
    public void onOpen(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            // Several viewers of one chart share a single set. Any failure here is swallowed, so
            // the session is then simply not registered.
            sessionPool.computeIfAbsent(chartId, k -> ConcurrentHashMap.newKeySet()).add(session);
        } catch (Exception ignored) {
        }
    }

    /**
     * To 关闭连接
     *
     * @param session
     * @param chartId
     */
    @OnClose
    public void onClose(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            removeSession(chartId, session);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    private void removeSession(String chartId, Session session) {
        // Returning null removes the chart entry once its set is empty, and the removal is atomic
        // with respect to onOpen's computeIfAbsent.
        sessionPool.computeIfPresent(chartId, (k, sessions) -> {
            sessions.remove(session);
            return sessions.isEmpty() ? null : sessions;
        });
    }

    /**
     * To 推送消息
     *
     * @param chartId
     * @param message
     */
    public void pushMessage(String chartId, String message) {
        if (chartId == null) {
            return;
        }
        Set<Session> sessions = sessionPool.get(chartId);
        if (sessions != null) {
            for (Session session : sessions) {
                // Closed sessions are skipped, not removed. Each send is locked per session
                // because the basic remote endpoint does not allow concurrent sends.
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
     * To 接收消息
     *
     * @param message
     */
    @OnMessage
    public void onMessage(String message) {
        // Heartbeat strings are accepted but cause no reply or state change.
        if (("ping".equals(message)) || "heartcheck".equals(message)) {
        }
    }

    /**
     * To 发生异常
     *
     * @param session
     * @param chartId
     * @param t
     */
    @OnError
    public void onError(Session session, @PathParam(value = "chartId") String chartId, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        removeSession(chartId, session);
        t.printStackTrace();
    }

    /**
     * To 发送消息到redis，使集群中的所有集点能收到消息
     *
     * @param message
     */
    public void sendMessage(String chartId, String message) {
        // The "chartId" and "message" keys are the ones RedisSocketHandler reads back.
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId", chartId);
        baseMap.put("message", message);
        jmDragRedisClient.sendMessage(DragWebSocket.REDIS_TOPIC_NAME,baseMap);
    }

    /**
     * To 监听消息
     */
    @Lazy(false)
    @org.springframework.stereotype.Component("dragSocketHandler")
    static class RedisSocketHandler implements MessageListener {

        /**
         * Selects the listener container bean named "redisContainer". When it is absent the field
         * stays null and nothing is subscribed.
         */
        @Qualifier("redisContainer")
        @Autowired(required = false)
        private RedisMessageListenerContainer container;

        private final DragWebSocket dragWebSocket;

        public RedisSocketHandler(DragWebSocket dragWebSocket) {
            this.dragWebSocket = dragWebSocket;
        }

        @PostConstruct
        public void subscribeToChannel() {
            if (container != null) {
                container.addMessageListener(this, new ChannelTopic("drag_redis_topic"));
                // The error handler is set on the container itself, so it logs errors for every
                // listener on that container, not only this one.
                container.setErrorHandler(new ErrorHandler() {
                    @Override
                    public void handleError(Throwable t) {
                        log.warn("消息监听器中的错误: " + t.getMessage());
                    }
                });
            }
        }

        @Override
        public void onMessage(Message messageObj, byte[] bytes) {
            // The raw body is decoded as UTF-8 before JSON parsing.
            String messageBody = new String(messageObj.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                if (CommonUtil.isNotEmpty(messageObj)) {
                    Map<String, Object> messageMap = objectMapper.readValue(messageBody, HashMap.class);
                    // Messages without a "chartId" key are ignored.
                    if (CommonUtil.isNotEmpty(messageMap) && messageMap.containsKey("chartId")) {
                        String chartId = messageMap.get("chartId").toString();
                        String message = messageMap.get("message").toString();
                        dragWebSocket.pushMessage(chartId, message);
                    }
                }
            } catch (IOException e) {
                // Malformed JSON is rethrown unchecked; the container's error handler set above
                // logs such failures.
                throw new RuntimeException(e);
            }
        }
    }
}
