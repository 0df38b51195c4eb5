/*
 * Provides a WebSocket endpoint at /websocket/drag/{chartId} and keeps open sessions in a static
 * map keyed by session id. sendMessage does not write to sockets itself: it publishes chartId and
 * message to a Redis topic. RedisSocketHandler receives those messages and calls pushMessage,
 * which writes to each local session whose chartId path value contains the given id. The bean name
 * "dragSocketHandler" equals REDIS_TOPIC_NAME.
 */
package org.jeecg.modules.drag.config.websocket;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.PathParam;
import jakarta.websocket.server.ServerEndpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.client.JeecgRedisClient;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 仪表盘实时接口
 */
@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {

    private static final Logger log = LoggerFactory.getLogger(DragWebSocket.class);

    /**
     * 存储连接信息
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam(value = "chartId") String chartId) {
        // Exceptions while registering the session are swallowed with no logging.
        try {
            sessionPool.put(session.getId(), session);
            log.debug("【仪表盘 WebSocket】有新的连接，总数为:" + sessionPool.size());
        } catch (Exception e) {}
    }

    @OnClose
    public void onClose(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            sessionPool.remove(session.getId());
            log.debug("【仪表盘 WebSocket】连接断开，总数为:" + sessionPool.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向所连 chartId 包含 chartId 的会话推送消息
     */
    public void pushMessage(String chartId, String message) {
        for (Map.Entry<String, Session> entry : sessionPool.entrySet()) {
            // The match is a substring test, not an equality test. For example, pushing to "12"
            // also reaches a session opened with chartId "a12b".
            if(entry.getValue().getPathParameters().get("chartId").contains(chartId)) {
                Session session = entry.getValue();
                try {
                    //noinspection AlibabaSynchronizeOnNonFinalField
                    synchronized (session) {
                        log.debug("【仪表盘 WebSocket】推送单人消息:" + message);
                        session.getBasicRemote().sendText(message);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 客户端消息监听接口
     */
    @OnMessage
    public void onMessage(String message) {
        // 处理业务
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

    /**
     * 此为单点消息
     *
     * @param chartId
     * @param message
     */
    public void sendMessage(String chartId, String message) {
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId", chartId);
        baseMap.put("message", message);
        // The message is published under REDIS_TOPIC_NAME and delivered to sockets only when
        // RedisSocketHandler passes it to pushMessage.
        jeecgRedisClient.sendMessage(REDIS_TOPIC_NAME, baseMap);
    }

    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";

    @Autowired
    private JeecgRedisClient jeecgRedisClient;


    @Component("dragSocketHandler")
    static class RedisSocketHandler implements JeecgRedisListener {
        private final DragWebSocket dragWebSocket;

        public RedisSocketHandler(DragWebSocket dragWebSocket) {
            this.dragWebSocket = dragWebSocket;
        }
        @Override
        public void onMessage(BaseMap message) {
            log.debug("【仪表盘 WebSocket】redis {}，参数：{}", REDIS_TOPIC_NAME, message.toString());
            // The Redis payload is expected to hold the string keys "chartId" and "message" set in
            // sendMessage. A non-string value would fail these casts.
            String chartId = (String) message.get("chartId");
            String message1 = (String) message.get("message");
            dragWebSocket.pushMessage(chartId, message1);
        }
    }
}
