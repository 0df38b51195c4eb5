package org.jeecg.modules.extbpm.process.adapter.mq.listener;

import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;
import org.springframework.messaging.handler.annotation.support.MessageHandlerMethodFactory;

import lombok.extern.slf4j.Slf4j;

/**
 * What MqListenerRegistrar's listeners of the signal queues need: the JSON messages (RabbitMqClient) are read into
 * the listener's BaseMap, and a message that fails is logged and dropped.
 */
@Slf4j
@Configuration
public class MqListenerConfig {

    @Bean
    public MessageHandlerMethodFactory messageHandlerMethodFactory() {
        DefaultMessageHandlerMethodFactory factory = new DefaultMessageHandlerMethodFactory();
        factory.setMessageConverter(new MappingJackson2MessageConverter());
        return factory;
    }

    @Bean
    public RabbitListenerErrorHandler rabbitListenerErrorHandler() {
        return (amqpMessage, message, exception) -> {
            log.error("信号队列消息处理失败：{}", exception.getMessage());
            return null;
        };
    }
}
