/*
 * Runs a WebSocket endpoint at /websocket/drag/{chartId} that keeps every open connection in one
 * static set, each tagged with the chart id from its path. sendToSession and broadcast write
 * straight to the sockets in that set, while the publish methods only post a map of chartId and
 * message to Redis under CHANNEL and leave delivery to whatever listens there. Text a client sends
 * is passed to broadcast, so it reaches every local connection.
 */
package org.jeecg.modules.drag.config.websocket;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.client.JeecgRedisClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 拖拽仪表盘WebSocket服务
 *
 */
@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {

    private static final Logger log = LoggerFactory.getLogger(DragWebSocket.class);
    // 当前客户端connect session
    private Session session;
    /**
     * 关联id
     */
    private String chartId;
    /**
     * 发布订阅主题
     */
    public static final String CHANNEL = "dragSocketHandler";
    @Autowired
    private JeecgRedisClient jeecgRedisClient;

    /**
     * 线程安全set，用来存放每个客户端对应的DragWebSocket对象
     */
    private static CopyOnWriteArraySet<DragWebSocket> sessions = new CopyOnWriteArraySet<DragWebSocket>();

    @OnOpen
    public void onOpen(Session session, @PathParam(value="chartId") String chartId) {
        try {
            this.session = session;
            this.chartId = chartId;
            // The set is static, so every connection in this JVM shares it; any failure while
            // registering is swallowed by the empty catch.
            sessions.add(this);
        } catch (Exception e) {
        }
    }

    @OnClose
    public void onClose() {
        try {
            sessions.remove(this);
        } catch (Exception e) {
        }
    }

    //------------------------------推送 start-----------------------------
    /**
     * 推送消息到指定session
     * @param chartId
     * @param message
     */
    public void sendToSession(String chartId, String message) {
        for (DragWebSocket webSocket : sessions) {
            Session session = webSocket.session;
            // Objects.equals matches a null chartId only to connections whose chartId is also
            // null, and closed or unset sessions are skipped. Each send is asynchronous, and a
            // send that throws is printed without stopping the loop.
            if(Objects.equals(chartId, webSocket.chartId) && session!=null && session.isOpen()) {
                try {
                    session.getAsyncRemote().sendText(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 推送消息
     * @param message
     */
    public void broadcast(String message) {
        try {
            sessions.forEach(webSocket -> {
                // Sends to every connection whatever its chartId; CopyOnWriteArraySet iterates a
                // snapshot, so opens and closes during the loop do not disturb it.
                webSocket.session.getAsyncRemote().sendText(message);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------推送 end-----------------------------

    /**
     * 收到客户端消息时触发，将消息广播给所有客户端
     *
     * @param message
     */
    @OnMessage
    public void onMessage(String message) {
        // 构造心跳信息
        JSONObject obj = new JSONObject();
        obj.put("cmd", "heartcheck");
        obj.put("msgTxt", "心跳响应");
        // The client's text goes to every local connection, whatever chart it is tagged with.
        broadcast(message);
    }


    /**
     * 【订阅】发布消息，触发所有相关在线系统的更新动作
     * @param message
     */
    public void publishBroadcast(String message) {
        BaseMap basemap = new BaseMap();
        // An empty chartId marks the message for all charts; DragSocketHandler reads an empty or
        // missing chartId that way.
        basemap.put("chartId", "");
        basemap.put("message", message);
        jeecgRedisClient.sendMessage(DragWebSocket.CHANNEL, basemap);
    }

    /**
     * 【订阅】发布消息，发送到指定chartId
     * @param chartId
     * @param message
     */
    public void publishToChart(String chartId, String message) {
        BaseMap basemap = new BaseMap();
        basemap.put("chartId", chartId);
        basemap.put("message", message);
        jeecgRedisClient.sendMessage(DragWebSocket.CHANNEL, basemap);
    }

    /**
     * 【订阅】发布消息，发送到多个chartId
     * @param chartIds
     * @param message
     */
    public void publishToCharts(String[] chartIds, String message) {
        // Sends one Redis message per id, so two ids mean two publishes; an empty array publishes
        // nothing, and a null array throws NullPointerException.
        for(String chartId: chartIds) {
            publishToChart(chartId, message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DragWebSocket that = (DragWebSocket) o;
        // Compares the same three fields that hashCode hashes, so the two stay consistent for set
        // membership.
        return Objects.equals(session, that.session) && Objects.equals(chartId, that.chartId) && Objects.equals(jeecgRedisClient, that.jeecgRedisClient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(session, chartId, jeecgRedisClient);
    }
}
