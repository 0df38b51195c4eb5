/*
 * Registers, at runtime, a RabbitMQ listener container for a given queue, so that its messages go
 * to method a of ProcessSignalStartListener. Each call builds a method endpoint that uses the
 * injected message handler factory and error handler, then hands it to the endpoint registry,
 * which creates the container from the injected factory and starts it.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.signal;

import com.rabbitmq.client.Channel;

import java.lang.reflect.Method;

import org.jeecg.common.base.BaseMap;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.listener.MethodRabbitListenerEndpoint;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.support.MessageHandlerMethodFactory;
import org.springframework.stereotype.Service;

/**
 * MQ：创建MQ监听
 */
@Service("createMqListenerService")
public class MqListenerCreator {

    @Autowired
    private SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory;
    @Autowired
    private RabbitListenerEndpointRegistry rabbitListenerEndpointRegistry;
    @Autowired
    private RabbitListenerErrorHandler rabbitListenerErrorHandler;
    @Autowired
    private MessageHandlerMethodFactory messageHandlerMethodFactory;
    @Autowired
    private ProcessSignalStartListener processSignalStartListener;


    /**
     * 创建监听器
     */
    public void createListener(String queueName) {

        Method method = null;

        try {
            // 监听方法按名称反射查找
            method = ProcessSignalStartListener.class.getMethod("a", BaseMap.class, String.class, Long.class, Channel.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        MethodRabbitListenerEndpoint endpoint = new MethodRabbitListenerEndpoint();
        endpoint.setMessageHandlerMethodFactory(messageHandlerMethodFactory);
        endpoint.setBean(processSignalStartListener);
        // The queue name also serves as the endpoint id, and the registry keeps containers by that
        // id, so each queue name maps to one container.
        endpoint.setId(queueName);
        endpoint.setMethod(method);
        endpoint.setQueueNames(new String[] { queueName });
        endpoint.setErrorHandler(rabbitListenerErrorHandler);
        // The final true starts the container at once instead of leaving it for the application
        // context to start.
        rabbitListenerEndpointRegistry.registerListenerContainer(endpoint, rabbitListenerContainerFactory, true);
    }
}
