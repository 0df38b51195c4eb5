/*
 * Pushes text to the browser sessions of dashboard charts connected on /websocket/drag/{chartId},
 * reaching every node through Redis. Open sessions sit in a static map keyed by session id and
 * leave it when they close. sendMessage publishes the chart id and the text through
 * DragRedisClientConfig. RedisSocketHandler subscribes at startup to the channel
 * "drag_redis_topic" when a "redisContainer" listener container exists, reads JSON bodies holding
 * chartId and message, and calls pushMessage. pushMessage writes the text to each local session
 * whose chartId contains the given one.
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
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.drag.config.redis.DragRedisClientConfig;
import org.jeecg.modules.drag.util.ValueUtil;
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
 * Drag 通道 websocket 消息处理
 */
@Slf4j
@Component("dragWebSocket")
@ServerEndpoint(value = "/websocket/drag/{chartId}")
public class DragWebSocket {

    /**
     * key -> session id
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap<>();
    /**
     * Serves as the publish topic and as the bean name of RedisSocketHandler; the handler itself
     * listens on "drag_redis_topic".
     */
    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";

    //注入redis配置
    private static DragRedisClientConfig jmDragRedisClient;

    /**
     * Kept in a static field so that endpoint instances the WebSocket container creates per
     * connection, which Spring does not inject, can still publish.
     */
    @Autowired
    private void setJeecgRedisClient(DragRedisClientConfig jmDragRedisClient) {
        DragWebSocket.jmDragRedisClient = jmDragRedisClient;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            // Keyed by session id so several connections to one chart stand side by side; the
            // chart id is read back from the path parameters when a message is pushed.
            sessionPool.put(session.getId(), session);
        } catch (Exception e) {
        }
    }

    @OnClose
    public void onClose(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            sessionPool.remove(session.getId());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * 服务器推送
     *
     * @param chartId
     * @param message
     */
    public void pushMessage(String chartId, String message) {
        for (Map.Entry<String, Session> item : sessionPool.entrySet()) {
            // This is a substring match, so pushing to "12" also reaches sessions of "123" or
            // "a12". A null chartId throws here, outside the per-session catch, and ends the loop.
            if (item.getValue().getPathParameters().get("chartId").contains(chartId)) {
                Session session = item.getValue();
                try {
                    // The lock on the session stops two concurrent pushes from writing to the same
                    // basic remote at once.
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
     * 接收客户端的信息
     *
     * @param message
     */
    @OnMessage
    public void onMessage(String message) {
        // 客户端发送过来的消息
        if ("ping".equals(message) || "heartcheck".equals(message)) {
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        t.printStackTrace();
    }

    /**
     * 发布消息
     *
     * @param chartId
     * @param message
     */
    public void sendMessage(String chartId, String message) {
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId", chartId);
        baseMap.put("message", message);
        // Carries only the chart id and the text; delivery to sessions happens in
        // RedisSocketHandler on whichever node receives the message.
        jmDragRedisClient.publishEvent(REDIS_TOPIC_NAME, baseMap);
    }

    /**
     * 订阅模式  监听器-接收信息（redis订阅）
     */
    @Lazy(false)
    @Component(value = REDIS_TOPIC_NAME)
    static class RedisSocketHandler implements MessageListener {
        /**
         * Optional: without a container bean named redisContainer this stays null and nothing
         * subscribes, so published messages never reach pushMessage.
         */
        @Qualifier(value = "redisContainer")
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
                // The error handler is set on the container itself, so it logs failures from every
                // listener there, including the RuntimeException thrown below.
                container.setErrorHandler(new ErrorHandler() {
                    @Override
                    public void handleError(Throwable t) {
                        log.warn("消息监听器中的错误: " + t.getMessage());
                    }
                });
            }
        }

        @Override
        public void onMessage(Message message, byte[] pattern) {
            String str = new String(message.getBody(), StandardCharsets.UTF_8);
            // 这里处理从Redis接收到的消息
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                if (ValueUtil.isNotEmpty(message)) {
                    Map<String, Object> json = objectMapper.readValue(str, HashMap.class);
                    if (ValueUtil.isNotEmpty(json) && json.containsKey("chartId")) {
                        String chartId = json.get("chartId").toString();
                        // A body that has chartId but no message key throws NullPointerException
                        // here, which the IOException catch does not cover.
                        String msg = json.get("message").toString();
                        dragWebSocket.pushMessage(chartId, msg);// 发送信息
                    }
                }
            } catch (IOException i) {
                // Unparsable JSON becomes an unchecked exception, which goes to the container's
                // error handler and is logged.
                throw new RuntimeException(i);
            }
        }
    }
}
