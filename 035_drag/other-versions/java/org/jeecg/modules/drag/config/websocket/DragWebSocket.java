/*
 * Serves WebSocket connections opened at /websocket/drag/{chartId} and keeps every open session in
 * one static pool keyed by session id. pushMessage writes a text to each pooled session whose
 * chartId path value contains the given id. sendMessage does not touch sockets: it packs the
 * chartId and message into a BaseMap and hands them, with REDIS_TOPIC_NAME, to the injected
 * jmDragRedisClient. The inner listener subscribes to a Redis channel after injection. It reads
 * each message body as a JSON array, takes the map at index 1 and passes its chartId and message
 * to pushMessage.
 */
package org.jeecg.modules.drag.config.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.drag.config.a.a.a;
import org.jeecg.modules.drag.util.l;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.ErrorHandler;

@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {
    private static final Logger log = LoggerFactory.getLogger(DragWebSocket.class);
    /**
     * This is static because the WebSocket container creates an endpoint object for each
     * connection, and all of them must see the same sessions. It is keyed by session id, so
     * finding a chart's sessions means scanning every entry.
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap();
    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";
    /**
     * This is assigned through the static setter below so that endpoint objects built by the
     * WebSocket container, not by Spring, can still reach the client.
     */
    private static a jmDragRedisClient;


    @Autowired
    private void setJeecgRedisClient(a jeecgRedisClient) {
        jmDragRedisClient = jeecgRedisClient;
    }


    @OnOpen
    public void onOpen(Session session, @PathParam(value="chartId") String chartId) {
        try {
            // The chartId is not stored here. pushMessage reads it back from the session's path
            // parameters.
            sessionPool.put(session.getId(), session);
            log.debug("【仪表盘 WebSocket】有新的连接，总数为:" + sessionPool.size());
        } catch (Exception e) {
        }
    }

    @OnClose
    public void onClose(Session session, @PathParam(value="chartId") String chartId) {
        try {
            sessionPool.remove(session.getId());
            log.debug("【仪表盘 WebSocket】连接断开，总数为:" + sessionPool.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void pushMessage(String chartId, String message) {
        for (Map.Entry<String, Session> entry : sessionPool.entrySet()) {
            // Matching uses contains, not equality. Pushing for "12" also reaches a session opened
            // at /websocket/drag/123.
            if (!entry.getValue().getPathParameters().get("chartId").contains(chartId)) continue;
            Session session = entry.getValue();
            try {
                // Locking on the session keeps concurrent pushes from writing to the same basic
                // remote at the same time. A failed send is logged, and the loop moves on to the
                // next session.
                synchronized (session) {
                    log.debug("【仪表盘 WebSocket】推送单人消息:" + message);
                    session.getBasicRemote().sendText(message);
                    continue;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @OnMessage
    public void onMessage(String message) {
        if ("ping".equals(message) || "heartcheck".equals(message)) {
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        } else {
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        }
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        throwable.printStackTrace();
    }

    public void sendMessage(String chartId, String message) {
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId", chartId);
        baseMap.put("message", message);
        // The keys chartId and message are the ones the listener below reads back out of the
        // payload map.
        jmDragRedisClient.a(REDIS_TOPIC_NAME, baseMap);
    }

    @Component("dragSocketHandler")
    class RedisSocketHandler
            implements MessageListener {

        @Autowired
        private RedisMessageListenerContainer container;
        private final DragWebSocket dragWebSocket;

        public RedisSocketHandler(DragWebSocket dragWebSocket) {
            this.dragWebSocket = dragWebSocket;
        }

        /**
         * This runs after container is injected. It registers this listener for its channel and
         * sets the container's error handler, which prints listener errors to standard error.
         */
        @PostConstruct
        public void subscribeToChannel() {
            // 订阅 Redis 主题
            container.addMessageListener(this, new ChannelTopic("drag_redis_topic"));

            // 添加错误处理器，以便查看任何错误消息
            container.setErrorHandler(new ErrorHandler() {
                @Override
                public void handleError(Throwable t) {
                    System.err.println("消息监听器中的错误: " + t.getMessage());
                }
            });
        }
        @Override
        public void onMessage(Message message, byte[] pattern) {
            String bodyStr = new String(message.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper mapper = new ObjectMapper();

                //自定义redis消息数据为 json 格式
                if (!l.d(message)) {
                    return;
                }

                // The body must be a JSON array. Only the element at index 1 is read, and it is
                // converted to a HashMap holding the chartId and message entries.
                Object[] redisMessage = mapper.readValue(bodyStr, Object[].class);
                if (!l.d(redisMessage)) {
                    return;
                }


                Map mapData = mapper.convertValue(redisMessage[1],HashMap.class);

                // Both keys must be present, since a missing one makes toString fail on null.
                String chartId =  mapData.get("chartId").toString();
                String message1 = mapData.get("message").toString();

                log.info("【仪表盘 WebSocket】redis {}，chartId：{}", chartId);
                log.info("【仪表盘 WebSocket】redis {}，message参数：{}", message1);

                dragWebSocket.pushMessage(chartId, message1);

            } catch (IOException e) {
                // A body that is not valid JSON surfaces as an unchecked exception from the
                // listener.
                throw new RuntimeException(e);
            }
        }
    }

}
