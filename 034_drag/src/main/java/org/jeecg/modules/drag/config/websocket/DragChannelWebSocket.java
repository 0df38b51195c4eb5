/*
 * Keeps open dashboard WebSocket connections in a static map keyed by the token from the
 * connection path, and answers heartbeat text by publishing a token/message map through the Redis
 * client. A nested Redis listener subscribes to a channel when a listener container exists, reads
 * each JSON message's token and message, and writes that message to every stored session whose key
 * contains the token. Sends to one session are serialized by locking on that session.
 */
package org.jeecg.modules.drag.config.websocket;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.redis.RedisClientConfig;
import org.jeecg.modules.drag.util.ValueUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * websocket 消息处理 <p>
 */
@Slf4j
@Component("dragChannelSocket")
@ServerEndpoint(value = "/dragChannelSocket/{token}")
public class DragChannelWebSocket {


    /**
     * Static so that every endpoint instance shares one map; a later connection with the same
     * token replaces the earlier session here.
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap<>();
    public static final String REDIS_TOPIC_NAME = "dragChannelHandler";

    //注入redis配置
    private static RedisClientConfig jeecgRedisClient;

    /**
     * Spring calls this setter on the bean and stores the client statically, so that instances the
     * WebSocket container creates can use it too.
     */
    @Autowired
    private void setJeecgRedisClient(RedisClientConfig jeecgRedisClient) {
        DragChannelWebSocket.jeecgRedisClient = jeecgRedisClient;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam(value = "token") String token) {
        try {
            // Registers the session before the connect event is sent, so pushes can reach it at
            // once.
            sessionPool.put(token, session);
            JSONObject obj = new JSONObject();
            obj.put("event", "connect");
            // A session's basic remote cannot carry two sends at a time, so every send locks on
            // the session object.
            synchronized (session) {
                session.getBasicRemote().sendText(obj.toJSONString());
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @OnClose
    public void onClose(@PathParam(value = "token") String token) {
        try {
            // Removes by token alone, so the entry is dropped whatever session the map then holds
            // for it.
            sessionPool.remove(token);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * 接收客户端的信息，心跳消息时回复 ping
     *
     * @param message
     * @param token
     */
    @OnMessage
    public void onMessage(String message, @PathParam(value = "token") String token) {
        // Only these two exact strings get a reply; all other client text is ignored.
        if ("ping".equals(message) || "heartcheck".equals(message)) {
            sendMessage(token, "ping");
        }
    }

    /**
     * 服务器推送
     *
     * @param token
     * @param message
     */
    public void pushMessage(String token, String message) {
        for (Map.Entry<String, Session> item : sessionPool.entrySet()) {
            // Substring match, so token "12" also reaches a session keyed "a12b", and an empty
            // token reaches every session.
            if (item.getKey().contains(token)) {
                Session session = item.getValue();
                try {
                    synchronized (session) {
                        session.getBasicRemote().sendText(message);
                    }
                } catch (Exception e) {
                    // A failed send is logged and the loop goes on to the remaining sessions.
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        // The session is not removed here; its entry stays until onClose.
        t.printStackTrace();
    }

    /**
     * 发布消息
     *
     * @param token
     * @param message
     */
    public void sendMessage(String token, String message) {
        Map<String, String> baseMap = new HashMap<>();
        baseMap.put("token", token);
        baseMap.put("message", message);
        // Publishes instead of writing to the session directly, so delivery depends on a Redis
        // subscriber.
        jeecgRedisClient.publish(REDIS_TOPIC_NAME, baseMap);
    }

    /**
     * Eager creation makes the subscription happen at startup rather than on first use.
     */
    @Lazy(false)
    @Component(value = REDIS_TOPIC_NAME)
    static class DragChannelHandler implements MessageListener {
        /**
         * Optional: without a container the listener is never registered and receives nothing.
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
        public void onMessage(Message message, byte[] pattern) {
            // The Redis body is read as UTF-8 JSON text.
            String str = new String(message.getBody(), StandardCharsets.UTF_8);
            // 这里处理从Redis接收到的消息
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                if (ValueUtil.isNotEmpty(message)) {
                    Map<String, Object> json = objectMapper.readValue(str, HashMap.class);
                    if (ValueUtil.isNotEmpty(json) && json.containsKey("token")) {
                        // Both values are turned into strings; only the token key is checked
                        // before use.
                        String token = json.get("token").toString();
                        String msg = json.get("message").toString();
                        log.debug("【仪表盘 DragChannelWebSocket】token {}，message参数：{}", token, msg);
                        dragChannelWebSocket.pushMessage(token, msg);// 发送信息
                    }
                }
            } catch (IOException i) {
                // A body that is not valid JSON ends the handling with an unchecked exception.
                throw new RuntimeException(i);
            }
        }
    }

}
