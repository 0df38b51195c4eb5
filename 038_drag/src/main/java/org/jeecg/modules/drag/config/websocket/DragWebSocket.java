/*
 * Keeps one DragWebSocket instance per open socket on /websocket/drag/{chartId} in a static set
 * that all instances share, and records the session and the chart id taken from the path. onOpen
 * adds the instance to that set and onClose removes it. sendToChart and broadcastLocally walk the
 * set and push text straight to the matching sessions or to every local session.
 * broadcastViaRedis, publishToChart and sendToCharts instead hand a map of chartId and message to
 * the Redis client under HANDLER_NAME, where an empty chartId marks a broadcast. Any text a client
 * sends is answered with a fixed heartbeat JSON.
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
 * 图表 websocket 端点，按 chartId 维护连接
 */
@Component("dragWebSocket")
@ServerEndpoint("/websocket/drag/{chartId}")
public class DragWebSocket {
    private final static Logger LOG = LoggerFactory.getLogger(DragWebSocket.class);
	
	/** 与某个客户端的连接会话，需要通过它来给客户端发送数据 */
	private Session session;
	/** ChartID */
	private String chartId;


	/**
	 * websocket处理器名称
	 */
	public static final String HANDLER_NAME = "dragSocketHandler";

	@Autowired
	private JeecgRedisClient jeecgRedisClient;

	/**concurrent包的线程安全Set，用来存放每个客户端对应的DragWebSocket对象。*/
	private static CopyOnWriteArraySet<DragWebSocket> webSocketSet = new CopyOnWriteArraySet<>();

	/**
	 * 连接建立成功调用的方法
	 */
	@OnOpen
	public  void onOpen(Session session, @PathParam(value="chartId")String chartId){
		try {
			// The fields are set before the add because equals and hashCode read them, and the set
			// needs their final values once the instance is inside it.
			this.session = session;
			this.chartId = chartId;
			webSocketSet.add(this);     //加入set中
			LOG.info("【websocket消息】有新的连接，总数为:"+webSocketSet.size());
		} catch (Exception e) {
		}
	}


	/**
	 * 连接关闭调用的方法
     */
	@OnClose
	public  void onClose() {
		try {
			// Removal finds the entry through equals over session, chartId and client, which are
			// the values set in onOpen.
			webSocketSet.remove(this);
			LOG.info("【websocket消息】连接断开，总数为:"+webSocketSet.size());
		} catch (Exception e) {
		}
	}

	/**
	 * @param chartId
	 * @param message
	 */
	public void sendToChart(String chartId, String message) {
		// The loop reads a snapshot of the copy-on-write set, so connections that open or close
		// meanwhile do not disturb it. Objects.equals means a null chartId matches only entries
		// whose chartId is also null, and entries whose session is null or closed are skipped.
		for(DragWebSocket item: webSocketSet){
			Session session = item.session;
			if(Objects.equals(chartId, item.chartId) && session!=null && session.isOpen()) {
				try {
					LOG.info("【websocket消息】 单点消息:"+message);
					// The Future that the async send returns is discarded, so delivery failures
					// are not seen here, and the catch covers only errors thrown while starting
					// the send.
					session.getAsyncRemote().sendText(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void broadcastLocally(String message) {
		try {
			// Sends to every local session, whatever its chart id.
			for(DragWebSocket item: webSocketSet){
				item.session.getAsyncRemote().sendText(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 收到客户端消息后调用的方法
     *   (回复心跳响应)
	 * @param message
	 * 		客户端发送过来的消息
	 **/
	@OnMessage
	public void onMessage(String message){
		LOG.debug("【websocket消息】收到客户端消息:"+message);
		// The incoming text is only logged, and every message gets the same reply: an object with
		// cmd heartcheck and msgTxt 心跳响应.
		JSONObject obj = new JSONObject();
		//业务类型
		obj.put("cmd", "heartcheck");
		//消息内容
		obj.put("msgTxt","心跳响应");

		if (this.session != null && this.session.isOpen()) {
			try {
				this.session.getAsyncRemote().sendText(obj.toJSONString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 群发/广播消息
	 * @param message 消息内容
	 */
	public void broadcastViaRedis(String message) {
		LOG.info("【websocket消息】广播消息:"+message);
		BaseMap baseMap = new BaseMap();
		//chartId 为空表示广播
		baseMap.put("chartId", "");
		//消息内容
		baseMap.put("message", message);
		// Goes through Redis rather than webSocketSet, so this method writes to no local session
		// itself.
		jeecgRedisClient.sendMessage(HANDLER_NAME, baseMap);
	}

	/**
	 * 单点消息
	 * @param chartId
	 * @param message
	 */
	public void publishToChart(String chartId, String message) {
		//后台主动向客户端发消息，单点消息
		BaseMap baseMap = new BaseMap();
		//单点消息
		baseMap.put("chartId", chartId);
		//消息内容
		baseMap.put("message", message);
		jeecgRedisClient.sendMessage(HANDLER_NAME, baseMap);
	}

	/**
	 * 单点消息（多人）
	 *
	 */
	public void sendToCharts(String[] chartIds, String message) {
		// Publishes once per id in array order, so an empty array publishes nothing and a repeated
		// id is published twice.
		for(String chartId : chartIds) {
			publishToChart(chartId, message);
		}
	}
	@Override
	public boolean equals(Object obj) {
		// Compares session, chartId and client. CopyOnWriteArraySet uses this to skip duplicates
		// on add and to find the entry on remove.
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		DragWebSocket that = (DragWebSocket) obj;
		return Objects.equals(session, that.session) &&
				Objects.equals(chartId, that.chartId) &&
				Objects.equals(jeecgRedisClient, that.jeecgRedisClient);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, which keeps the two consistent.
		return Objects.hash(session, chartId, jeecgRedisClient);
	}
}
