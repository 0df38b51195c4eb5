/*
 * Consumes messages from the signal-start queue and delivers each one to the process engine as a
 * signal event. The BPM_SIGNAL_NAME entry gives the signal name and the whole map is passed as the
 * variables. The base handler's onMessage wraps the callback, and a signal that fails is rejected
 * on the channel without requeue and then logged.
 */
package org.jeecg.modules.extbpm.process.adapter.listener;

import com.rabbitmq.client.Channel;

import org.activiti.engine.RuntimeService;
import org.jeecg.boot.starter.rabbitmq.core.BaseRabbiMqHandler;
import org.jeecg.boot.starter.rabbitmq.listenter.MqListener;
import org.jeecg.common.annotation.RabbitComponent;
import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.extbpm.process.adapter.sender.ProcessSignalStarter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

/**
 * 异步进行信号接收器
 */
@RabbitComponent("processSignalStartListener")
@RabbitListener(queues = ProcessSignalStarter.SIGNAL_START_QUEUE)
public class ProcessSignalStartListener extends BaseRabbiMqHandler<BaseMap> {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessSignalStartListener.class);

    @Autowired
    private RuntimeService runtimeService;

    @RabbitHandler
    public void handleSignalStart(BaseMap msg, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        // deliveryTag is captured from the outer method so the callback can reject exactly this
        // delivery.
        super.onMessage(msg, deliveryTag, channel, new MqListener<BaseMap>() {
            @Override
            public void handler(BaseMap msg, Channel channel) {
                String signalName = (String)msg.get("BPM_SIGNAL_NAME");
                try {
                    runtimeService.signalEventReceived(signalName, msg);
                } catch (Exception e) {
                    try {
                        // Arguments false, false reject only this delivery and do not requeue it,
                        // so a failing signal is not put back on the queue.
                        channel.basicNack(deliveryTag, false, false);
                    } catch (Exception ex) {
                        LOG.error("信号启动流程异常：" + ex.getMessage());
                    }
                    LOG.error(e.getMessage());
                }
            }
        });
    }
}
