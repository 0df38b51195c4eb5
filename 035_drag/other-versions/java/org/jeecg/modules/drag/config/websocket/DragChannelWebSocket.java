/*
 * Keeps dashboard WebSocket connections in a static map keyed by the token path segment, sends
 * each new one a connect event, and drops it on close. A ping or heartcheck from a client is not
 * answered on its own session: sendMessage hands the token and reply to the injected client under
 * REDIS_TOPIC_NAME. The nested listener subscribes at startup to a Redis channel. It decodes each
 * payload into a token and a message, then calls pushMessage, which writes the text to every open
 * session whose key contains that token.
 */
package org.jeecg.modules.drag.config.websocket;

import com.alibaba.fastjson.JSONObject;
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

import org.jeecg.modules.drag.config.a.a.a;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component("dragChannelSocket")
@ServerEndpoint("/dragChannelSocket/{token}")
public class DragChannelWebSocket {
    private static final Logger log = LoggerFactory.getLogger(DragChannelWebSocket.class);
    /**
     * Static because the container builds a new endpoint object for each connection. A second
     * connection with the same token replaces the earlier session in the map.
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap();
    public static final String REDIS_TOPIC_NAME = "dragChannelHandler";
    private static a jeecgRedisClient;


    /**
     * Spring calls this on the component bean, and the value goes into the static field so that
     * endpoint objects created by the container can reach it.
     */
    @Autowired
    private void setJeecgRedisClient(a jeecgRedisClient) {
        this.jeecgRedisClient = jeecgRedisClient;
    }


    @OnOpen
    public void onOpen(Session session, @PathParam(value="token") String token) {
        try {
            sessionPool.put(token, session);
            log.debug("【仪表盘 WebSocket】有新的连接，总数为:" + sessionPool.size());
            JSONObject obj = new JSONObject();
            obj.put("event", "connect");
            // Sends are synchronized on the session, as in pushMessage, so two threads never write
            // to one basic remote at the same time.
            synchronized (session) {
                session.getBasicRemote().sendText(obj.toJSONString());
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @OnClose
    public void onClose(@PathParam(value="token") String token) {
        try {
            // Removes whatever session the token maps to now, which may be a newer connection that
            // reused the token.
            sessionPool.remove(token);
            log.debug("【仪表盘 WebSocket】连接断开，总数为:" + sessionPool.size());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @OnMessage
    public void onMessage(String message, @PathParam(value="token") String token) {
        // Only these two exact strings trigger a reply; any other text is just logged.
        if ("ping".equals(message) || "heartcheck".equals(message)) {
            sendMessage(token, "ping");
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        } else {
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        }
    }

    public void pushMessage(String token, String message) {
        for (Map.Entry<String, Session> entry : sessionPool.entrySet()) {
            // This is a substring match, not equality: token "ab" selects both key "ab" and key
            // "xaby".
            if (!entry.getKey().contains(token)) continue;
            Session session = entry.getValue();
            try {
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

    @OnError
    public void onError(Session session, Throwable throwable) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        throwable.printStackTrace();
    }

    public void sendMessage(String token, String message) {
        Map map = new HashMap<>();
        map.put("token", token);
        map.put("message", message);
        jeecgRedisClient.a(REDIS_TOPIC_NAME, map);
    }

    @Component("dragChannelHandler")
    class DragChannelHandler
            implements MessageListener {

        @Autowired
        private RedisMessageListenerContainer redisMessageListenerContainer;
        private final DragChannelWebSocket dragChannelWebSocket;

        /**
         * Receives the outer endpoint bean, so decoded messages are pushed through its shared
         * session map.
         */
        public DragChannelHandler(DragChannelWebSocket dragSocket) {
            this.dragChannelWebSocket = dragSocket;
        }

        /**
         * Runs after field injection, so the listener container is already set when this registers
         * the listener.
         */
        @PostConstruct
        public void subscribeToChannel() {
            // 订阅 Redis 主题
            redisMessageListenerContainer.addMessageListener(this, new ChannelTopic("drag_redis_topic"));
        }
        @Override
        public void onMessage(Message message, byte[] pattern) {
            String bodyStr = new String(message.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The body must be a JSON array whose second element is an object; for example,
                // [x, {"token":"t1","message":"hi"}] yields token t1 and text hi.
                Object[] redisMessage = mapper.readValue(bodyStr, Object[].class);
                Map mapData = mapper.convertValue(redisMessage[1],HashMap.class);

                // A missing key makes toString throw a NullPointerException, which the IOException
                // handler below does not catch.
                String token =  mapData.get("token").toString();
                String contentVal = mapData.get("message").toString();

                log.info("【仪表盘 DragChannelWebSocket】redis {}，token参数：{}", token);
                log.info("【仪表盘 DragChannelWebSocket】redis {}，message参数：{}", contentVal);

                dragChannelWebSocket.pushMessage(token, contentVal);

            } catch (IOException e) {
                // Parse failures are rethrown unchecked to the listener container.
                throw new RuntimeException(e);
            }

            return;
        }
    }
}
