/*
 * Delivers dashboard chart messages to browser WebSocket sessions opened at
 * /websocket/drag/{chartId}. Sessions sit in a static pool keyed by session id, so several clients
 * can watch the same chart. sendMessage publishes a chartId/message BaseMap through
 * RedisClientConfig. The nested listener subscribes to the drag_redis_topic channel and hands each
 * payload that has a chartId to pushMessage. pushMessage filters sessions by the chartId path
 * parameter each one was opened with. Incoming client messages are accepted but trigger nothing.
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
import org.jeecg.modules.drag.config.redis.RedisClientConfig;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.ErrorHandler;

/**
 * 仪表盘数据socket消息
 */
@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {

    private static final Logger log = LoggerFactory.getLogger(DragWebSocket.class);

    //按会话 ID 保存的连接会话，同一 chartId 可有多个
    private static ConcurrentHashMap<String,Session> sessionPool = new ConcurrentHashMap<>();

    /**
     * redis通道 topic名称
     */
    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";
    //使用setter的方式注入,只有通过@Component的才可以注入，new的不行。
    private static RedisClientConfig jmDragRedisClient;
    @Autowired
    private void setJeecgRedisClient(RedisClientConfig jmDragRedisClient) {
        DragWebSocket.jmDragRedisClient = jmDragRedisClient;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam(value="chartId") String chartId) {
        try {
            // Keying by session id rather than chartId keeps parallel viewers of one chart from
            // replacing each other. Any exception here is swallowed without logging.
            sessionPool.put(session.getId(), session);
        } catch (Exception e) {
        }
    }

    @OnClose
    public void onClose(Session session, @PathParam(value="chartId") String chartId) {
        try {
            sessionPool.remove(session.getId());
        } catch (Exception e) {
            log.warn(e.getMessage(),e);
        }
    }

    /**
     * 此为单点消息
     */
    public void pushMessage(String chartId, String message) {
        for (Map.Entry<String, Session> item : sessionPool.entrySet()) {
            // Each session's chartId comes from its own path parameters. The match uses contains,
            // so pushing for chart "12" also reaches a session opened for "123", and an empty
            // chartId reaches every session.
            if(item.getValue().getPathParameters().get("chartId").contains(chartId)){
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

    @OnMessage
    public void onMessage(String message) {
        // The condition has an empty body, so no client message, heartbeat or otherwise, produces
        // a reply.
        if(!"ping".equals(message)&&!"heartcheck".equals(message)){
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        t.printStackTrace();
    }


    public void sendMessage(String chartId, String message) {
        // BaseMap carries the chartId and message keys that RedisSocketHandler.onMessage reads
        // back.
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId",chartId);
        baseMap.put("message",message);
        jmDragRedisClient.publish(DragWebSocket.REDIS_TOPIC_NAME,baseMap);
    }

    /**
     * 创建一个redis消息处理器
     */
    @Lazy(value = false)
    @Component(value = REDIS_TOPIC_NAME)
    static class RedisSocketHandler implements MessageListener {
        /**
         * Without a listener-container bean this stays null, and no subscription or error handler
         * is set up.
         */
        @Autowired(required = false)
        private RedisMessageListenerContainer container;

        private final DragWebSocket dragWebSocket;


        public RedisSocketHandler(DragWebSocket dragSocket) {
            this.dragWebSocket = dragSocket;
        }

        @PostConstruct
        public void subscribeToChannel() {
            if (container != null) {
                container.addMessageListener(this,new ChannelTopic("drag_redis_topic"));
                // The error handler is set on the container, not on this listener. It therefore
                // applies to errors from any listener the container runs, and it only logs each
                // message.
                container.setErrorHandler(new ErrorHandler() {
                    @Override
                    public void handleError(Throwable t) {
                        log.warn("消息监听器中的错误: "+t.getMessage());
                    }
                });
            }
        }

        @Override
        public void onMessage(Message messageObj, byte[] bytes) {
            String messageBody = new String(messageObj.getBody(), StandardCharsets.UTF_8);
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                //消息对象位于数组的第二个元素
                if(DragCommonUtil.isNotEmpty(messageObj)){
                    Object[] realMessageBody = objectMapper.readValue(messageBody, Object[].class);
                    if(DragCommonUtil.isNotEmpty(realMessageBody)){
                        Map message = objectMapper.convertValue(realMessageBody[1], HashMap.class);
                        // Payloads without a chartId key are skipped, so token-style messages on
                        // the same channel pass through untouched. A payload with chartId but no
                        // message key throws NullPointerException at toString.
                        if(DragCommonUtil.isNotEmpty(message)&&message.containsKey("chartId")){
                            String chartId = message.get("chartId").toString();
                            String chanMessage = message.get("message").toString();
                            dragWebSocket.pushMessage(chartId,chanMessage);
                        }
                    }
                }
            } catch (IOException e) {
                // An unparsable body is rethrown unchecked. With the handler above in place, the
                // container only logs it.
                throw new RuntimeException(e);
            }
        }
    }
}
