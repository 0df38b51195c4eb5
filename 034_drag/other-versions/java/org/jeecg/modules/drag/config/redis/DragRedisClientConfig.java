/*
 * Sends dashboard events to the Redis channel "drag_redis_topic" when an optional RedisTemplate
 * bean exists; otherwise the event is only logged as an error.
 */
package org.jeecg.modules.drag.config.redis;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

@Slf4j
@Configuration(value = "JmDragRedisClientConfiguration")
public class DragRedisClientConfig {
    @Autowired(required = false)
    private RedisTemplate<String, Object> jmDragRedisTemplate;

    /**
     * 发布订阅事件
     */
    public void publishEvent(String handlerName, Map params) {
        if(jmDragRedisTemplate!=null){
            // This writes into the caller's map, so the map must be mutable, and any existing
            // handlerName entry is overwritten.
            params.put("handlerName", handlerName);
            jmDragRedisTemplate.convertAndSend("drag_redis_topic", params);
        }else{
            log.error("【JimuBI】当前系统未集成 RedisTemplate，仪表盘无法支持 websocket 交互事件！handlerName={}, params={}", handlerName, params);
        }
    }
}
