/*
 * Keeps one WebSocket session per path token and delivers text to those sessions. On connect, the
 * session is stored in a static pool and greeted with a connect event. A ping or heartcheck
 * message is answered by publishing a token/message map through RedisClientConfig rather than by
 * writing to the socket directly. The nested listener subscribes to the drag_redis_topic channel,
 * reads the token and message from each payload, and calls pushMessage, which writes to every
 * pooled session whose token contains that token.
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

import org.jeecg.modules.drag.config.redis.RedisClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component("dragChannelSocket")
@ServerEndpoint("/dragChannelSocket/{token}")
public class DragChannelWebSocket {

    private static final Logger log = LoggerFactory.getLogger(DragChannelWebSocket.class);

    //按 token 保存的连接会话
    private static ConcurrentHashMap<String,Session> sessionPool = new ConcurrentHashMap<>();

    /**
     * redis通道 topic名称
     */
    public static final String REDIS_TOPIC_NAME = "dragChannelHandler";
    //使用setter的方式注入,只有通过@Component的才可以注入，new的不行。
    private static RedisClientConfig jeecgRedisClient;
    /**
     * The WebSocket container creates its own endpoint objects without injection, so the client is
     * written once into a static field when Spring builds this bean.
     */
    @Autowired
    private void setJeecgRedisClient(RedisClientConfig jeecgRedisClient) {
        DragChannelWebSocket.jeecgRedisClient = jeecgRedisClient;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam(value="token")String token) {
        try {
            // A second connection with the same token replaces the first in the pool. The earlier
            // session stays open but receives no more pushes.
            sessionPool.put(token, session);
            JSONObject obj = new JSONObject();
            obj.put("event","connect");
            // Sends are serialized per session, so a push from the Redis listener thread cannot
            // overlap this greeting on the same connection.
            synchronized (session) {
                session.getBasicRemote().sendText(obj.toJSONString());
            }
        } catch (Exception e) {
            log.warn(e.getMessage(),e);
        }
    }

    @OnClose
    public void onClose(@PathParam(value="token") String token) {
        try {
            // The entry is removed by token alone. With two connections on one token, closing
            // either one removes whichever session the pool currently holds.
            sessionPool.remove(token);
        } catch (Exception e) {
            log.warn(e.getMessage(),e);
        }
    }

    @OnMessage
    public void onMessage(String message,@PathParam(value="token") String token) {
        // Only these two texts get a reply, and any other incoming message is ignored. The reply
        // goes out through Redis and comes back via pushMessage.
        if("ping".equals(message)||"heartcheck".equals(message)){
            sendMessage(token,"ping");
        }
    }

    /**
     * 此为单点消息
     */
    public void pushMessage(String token, String message) {
        // Matching uses contains, not equals. Pushing to "ab" reaches sessions keyed "ab" and
        // "xaby", and an empty token reaches every session. A failed send is logged, and the loop
        // goes on to the next session.
        for (Map.Entry<String, Session> item : sessionPool.entrySet()) {
            if(item.getKey().contains(token)){
                Session session = item.getValue();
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

    @OnError
    public void onError(Session session, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        t.printStackTrace();
    }


    public void sendMessage(String token, String message) {
        Map baseMap = new HashMap<>();
        baseMap.put("token",token);
        baseMap.put("message",message);
        jeecgRedisClient.publish(DragChannelWebSocket.REDIS_TOPIC_NAME,baseMap);
    }

    /**
     * 创建一个redis消息处理器
     */
    @Lazy(value = false)
    @Component(value = REDIS_TOPIC_NAME)
    static class DragChannelHandler implements MessageListener {

        /**
         * Without a listener-container bean this field stays null, and subscribeToChannel
         * subscribes nothing.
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
                redisMessageListenerContainer.addMessageListener(this,new ChannelTopic("drag_redis_topic"));
            }
        }

        @Override
        public void onMessage(Message messageObj, byte[] bytes) {
            String messageBody = new String(messageObj.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                Object[] realMessageBody = objectMapper.readValue(messageBody, Object[].class);
                // The body must be a JSON array whose second element is a map with token and
                // message keys. For example, [x, {"token":"t1","message":"ping"}] pushes "ping" to
                // t1. If either key is missing, toString throws NullPointerException.
                Map message = objectMapper.convertValue(realMessageBody[1], HashMap.class);
                String token = message.get("token").toString();
                String chanMessage = message.get("message").toString();
                log.debug("【仪表盘 DragChannelWebSocket】token {}，message参数：{}",token,chanMessage);
                dragChannelWebSocket.pushMessage(token,chanMessage);
            } catch (IOException e) {
                // A parse failure is rethrown unchecked to the listener container that called this
                // method.
                throw new RuntimeException(e);
            }
        }
    }
}
