package org.jeecg.boot.starter.rabbitmq.client;

import com.alibaba.fastjson.JSON;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's RabbitMQ starter client (not served by the registries here), with the members the
 * process module calls, handed on to Spring AMQP on the RabbitMQ server of this machine (spring.rabbitmq.*).
 * Messages go as JSON to the queue of that name through the default exchange.
 */
@Component
public class RabbitMqClient {

    private final AmqpAdmin amqpAdmin;
    private final RabbitTemplate rabbitTemplate;

    public RabbitMqClient(AmqpAdmin amqpAdmin, RabbitTemplate rabbitTemplate) {
        this.amqpAdmin = amqpAdmin;
        this.rabbitTemplate = rabbitTemplate;
    }

    /** Declares a durable queue of that name (nothing happens if it is there). */
    public void createQueue(String queueName) {
        amqpAdmin.declareQueue(new Queue(queueName, true));
    }

    /**
     * Sends the params to the queue. The starter delays a message by the given milliseconds with the server's
     * delayed-message plugin, which Debian's server lacks: the message goes at once.
     */
    public void sendMessage(String queueName, Object params, Integer delay) {
        Message message = MessageBuilder.withBody(JSON.toJSONBytes(params))
                .setContentType(MessageProperties.CONTENT_TYPE_JSON).build();
        rabbitTemplate.send("", queueName, message);
    }
}
