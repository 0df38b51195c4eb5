/*
 * Pushes dashboard messages to WebSocket clients connected at /websocket/drag/{chartId}. Open
 * sessions live in one static map keyed by session id, so every endpoint instance shares them.
 * sendMessage does not write to sockets itself: it publishes the chart id and text on a Redis
 * topic. The nested listener receives that topic message and calls pushMessage, which writes to
 * each matching session held in this process.
 */
package org.jeecg.modules.drag.config.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.client.JeecgRedisClient;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 仪表盘 WebSocket
 *
 */
@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {
    private static final Logger log = LoggerFactory.getLogger(DragWebSocket.class);

    /**
     * 按会话 ID 保存的在线会话，同一 chartId 可有多个
     */
    private static ConcurrentHashMap<String, Session> sessionPool = new ConcurrentHashMap<>();

    /**
     * redis topic名称
     */
    public static final String REDIS_TOPIC_NAME = "dragSocketHandler";

    /**
     * Used only by sendMessage to publish on the Redis topic.
     */
    @Autowired
    private JeecgRedisClient jeecgRedisClient;

    /**
     * 连接建立成功调用的方法
     */
    @OnOpen
    public void onOpen(Session session, @PathParam(value = "chartId") String chartId) {
        try {
            // Holds every open session under its own id, so a second connection with the same
            // chartId stands beside the first.
            sessionPool.put(session.getId(), session);
            log.debug("【仪表盘 WebSocket】有新的连接，总数为:" + sessionPool.size());
        } catch (Exception e) {
        }
    }

    /**
     * 连接关闭调用的方法
     */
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
     * 向页面推送消息
     */
    public void pushMessage(String chartId, String message) {
        for (Map.Entry<String, Session> session : sessionPool.entrySet()) {
            String key = session.getValue().getPathParameters().get("chartId");
            // This is a substring match: pushing to chartId "12" also reaches sessions of chartId
            // "123" or "a12". A null chartId throws here, outside the per-session catch.
            if (key.contains(chartId)) {
                Session item = session.getValue();
                try {
                    // Locking on the session keeps two threads from writing through the same basic
                    // remote at once, since its blocking sendText cannot run concurrently.
                    synchronized (item) {
                        log.debug("【仪表盘 WebSocket】推送单人消息:" + message);
                        item.getBasicRemote().sendText(message);
                    }
                } catch (Exception e) {
                    // A failing session is only logged, so the loop goes on to the remaining
                    // sessions.
                    log.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * 收到客户端消息后调用的方法
     */
    @OnMessage
    public void onMessage(String message) {
        // Both branches only log; a ping or heartcheck gets no reply.
        if ("ping".equals(message) || "heartcheck".equals(message)) {
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        } else {
            log.debug("【仪表盘 WebSocket】收到客户端消息:" + message);
        }
    }

    /**
     * 发生错误时调用
     */
    @OnError
    public void onError(Session session, Throwable error) {
        log.warn("【仪表盘 WebSocket】消息出现错误");
        error.printStackTrace();
    }


    /**
     * Sockets are not written here; delivery happens when RedisSocketHandler.onMessage receives
     * this map from the topic.
     */
    public void sendMessage(String chartId, String message) {
        BaseMap baseMap = new BaseMap();
        baseMap.put("chartId", chartId);
        baseMap.put("message", message);
        jeecgRedisClient.sendMessage(REDIS_TOPIC_NAME, baseMap);
    }


    /**
     * The bean name equals the topic name that sendMessage publishes to.
     */
    @Component(DragWebSocket.REDIS_TOPIC_NAME)
    static class RedisSocketHandler implements JeecgRedisListener {

        private final DragWebSocket dragWebSocket;

        /**
         * Receives the Spring-managed DragWebSocket; its pushMessage reads the same static session
         * map that onOpen fills.
         */
        public RedisSocketHandler(DragWebSocket dragWebSocket) {
            this.dragWebSocket = dragWebSocket;
        }

        @Override
        public void onMessage(BaseMap baseMap) {
            log.debug("【仪表盘 WebSocket】redis {}，参数：{}", DragWebSocket.REDIS_TOPIC_NAME, baseMap.toString());
            // Both casts expect String values, as sendMessage stores them; any other type throws
            // ClassCastException.
            String chartId = (String) baseMap.get("chartId");
            String message = (String) baseMap.get("message");
            dragWebSocket.pushMessage(chartId, message);
        }
    }
}
