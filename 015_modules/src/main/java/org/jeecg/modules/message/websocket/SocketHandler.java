/*
 * Receives Redis messages and forwards their text over WebSocket, either to one user's web and app
 * sessions or to everyone.
 */
package org.jeecg.modules.message.websocket;

import cn.hutool.core.util.ObjectUtil;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 将Redis消息转发到WebSocket
 */
@Component
public class SocketHandler implements JeecgRedisListener{
	private static final Logger log = LoggerFactory.getLogger(SocketHandler.class);

	@Autowired
	private WebSocket webSocket;

	@Override
	public void onMessage(BaseMap baseMap) {
		log.info("【SocketHandler消息】Redis Listerer:" + baseMap.toString());
		String userId = (String) baseMap.get("userId");
		// Both entries are cast to String, so a non-string value throws ClassCastException.
		String message = (String) baseMap.get("message");

		//有用户id时只发给该用户
		if (ObjectUtil.isNotEmpty(userId)) {
			// A missing or empty userId falls to the broadcast branch; otherwise the text goes to
			// userId and to userId plus "_app".
			webSocket.pushMessage(userId, message);
			//同时推送给APP端用户
			webSocket.pushMessage(userId + "_app", message);
		} else {
			//推送给所有用户
			webSocket.pushMessage(message);
		}
	}
}
