/*
 * Sends dashboard events over Redis publish/subscribe when a RedisTemplate is available; without
 * one, publish sends nothing and only logs an error.
 */
package org.jeecg.modules.drag.config.redis;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Configuration("JmDragRedisClientConfiguration")
public class RedisClientConfig {

	private final static Logger log = LoggerFactory.getLogger(RedisClientConfig.class);

	/**
	 * websocket 推送数据时需要用到，未集成 RedisTemplate 时为空
	 */
	@Autowired(required = false)
	private RedisTemplate<String, Object> jmDragRedisTemplate;
	
	/**
	 * When a template is present, the caller's map is changed in place: a handlerName entry is
	 * added, overwriting any existing one, before the whole map goes out on channel
	 * "drag_redis_topic", so params must then be a mutable, non-null map.
	 */
	public void publish(String handlerName, Map params) {
		if(this.jmDragRedisTemplate != null) {
			//注入 handler 名称
			params.put("handlerName", handlerName);
			jmDragRedisTemplate.convertAndSend("drag_redis_topic", params);
		} else {
			// The call still returns normally here, so callers get no signal beyond this log line.
			log.error("【JimuBI】当前系统未集成 RedisTemplate，仪表盘无法支持 websocket 交互事件！handlerName={}, params={}", handlerName, params);
		}
	}
}
