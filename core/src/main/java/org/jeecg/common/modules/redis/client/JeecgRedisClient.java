/*
 * Passes a map of parameters to a named listener bean on every server instance, using Redis
 * publish/subscribe when it is on. sendMessage stamps the handler name into the map, then either
 * publishes it on TOPIC or hands it straight to deliver. At startup subscribe opens a listener
 * container on the same channel, so each instance, the sender included, receives every published
 * map and passes it to deliver. deliver copies the map and calls onMessage on the bean of that
 * name. The container exists only when Redis is used, and unsubscribe closes it at shutdown.
 */
package org.jeecg.common.modules.redis.client;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * Publish/subscribe between server instances: sendMessage(handlerName, params) publishes params on
 * one Redis channel, and every instance hands what arrives to its JeecgRedisListener bean named
 * handlerName. Without Redis (jeecg.redis.enabled=false) the message goes to this instance's
 * listener directly.
 */
@Component
public class JeecgRedisClient {

    public static final String TOPIC = "jeecg_redis_topic";
    /**
     * Key under which the target bean's name travels inside the message map; deliver reads it back
     * on the receiving side.
     */
    private static final String HANDLER_NAME = "handlerName";

    @Autowired
    private ApplicationContext context;
    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;
    /** Off in the desktop profile: messages then go straight to the listener. */
    @Value("${jeecg.redis.enabled:true}")
    private boolean redisEnabled;
    private RedisMessageListenerContainer container;

    @PostConstruct
    void subscribe() {
        // With no RedisTemplate bean or with Redis turned off, nothing subscribes and container
        // stays null, which is what lets unsubscribe skip it.
        if (redisTemplate == null || !redisEnabled) {
            return;
        }
        container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisTemplate.getRequiredConnectionFactory());
        // The body is read back with the template's value serializer, the same one convertAndSend
        // writes with, so the published map comes back as a map.
        container.addMessageListener((message, pattern) ->
                deliver((Map<?, ?>) redisTemplate.getValueSerializer().deserialize(message.getBody())), new ChannelTopic(TOPIC));
        // The container is created here rather than as a Spring bean, so its initialisation and
        // start have to be called by hand; without them it never listens.
        container.afterPropertiesSet();
        container.start();
    }

    @PreDestroy
    void unsubscribe() throws Exception {
        if (container != null) {
            container.destroy();
        }
    }

    public void sendMessage(String handlerName, BaseMap params) {
        // This writes into the caller's own map, and the handler name reaches the listener as an
        // ordinary entry.
        params.put(HANDLER_NAME, handlerName);
        if (redisTemplate == null || !redisEnabled) {
            deliver(params);
        } else {
            redisTemplate.convertAndSend(TOPIC, params);
        }
    }

    private void deliver(Map<?, ?> params) {
        // A message that deserializes to null, or lacks a text handler name, is dropped without
        // calling any listener.
        if (params == null || !(params.get(HANDLER_NAME) instanceof String)) {
            return;
        }
        BaseMap message = new BaseMap();
        // Keys are turned into Strings because the deserialized map's key type is not known.
        params.forEach((k, v) -> message.put(String.valueOf(k), v));
        // Spring's getBean throws when no bean of that name implementing JeecgRedisListener
        // exists, so an unknown handler name fails here.
        context.getBean((String) params.get(HANDLER_NAME), JeecgRedisListener.class).onMessage(message);
    }
}
