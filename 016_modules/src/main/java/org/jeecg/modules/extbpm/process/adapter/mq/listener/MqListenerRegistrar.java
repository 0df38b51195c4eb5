/*
 * Registers a RabbitMQ listener container for a named queue at runtime, so that messages on that
 * queue are delivered to the method `a` of the injected ProcessSignalStartListener bean.
 * registerListener looks that method up by reflection and wraps it with the bean in a
 * MethodRabbitListenerEndpoint. The endpoint also gets the shared message handler method factory
 * and error handler, and is handed to the endpoint registry together with the container factory.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.listener;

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

@Service("createMqListenerService")
public class MqListenerRegistrar {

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
     * 为指定队列动态注册监听容器，消息交给信号监听器处理
     */
    public void registerListener(String queueName) {
        Method method = null;
        try {
            // The lookup must list the handler's parameter types in exactly the declared order, so
            // changing that method's signature means changing this list too.
            method = ProcessSignalStartListener.class.getMethod("a", BaseMap.class, String.class,
                    Long.class, Channel.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        MethodRabbitListenerEndpoint endpoint = new MethodRabbitListenerEndpoint();
        endpoint.setMessageHandlerMethodFactory(messageHandlerMethodFactory);
        endpoint.setBean(processSignalStartListener);
        // The queue name doubles as the endpoint id, so the registry keys each container by its
        // queue and rejects a second registration for the same queue.
        endpoint.setId(queueName);
        endpoint.setMethod(method);
        endpoint.setQueueNames(queueName);
        endpoint.setErrorHandler(rabbitListenerErrorHandler);
        // The final true asks the registry to start the container right away rather than waiting
        // for a context refresh, so consumption begins as soon as this returns.
        rabbitListenerEndpointRegistry.registerListenerContainer(endpoint, rabbitListenerContainerFactory, true);
    }
}
