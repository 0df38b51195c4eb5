/*
 * Consumes messages from the process-start queue, which ProcessSignalStarter.sendProcessStart
 * fills, and starts a process for each message. The handler reads the five string entries written
 * by the sender and logs jsonData. It then calls startMutilProcessReturnResult with the flow code,
 * data id, form URL and user id, and the returned result is not inspected.
 */
package org.jeecg.modules.extbpm.process.adapter.listener;

import com.rabbitmq.client.Channel;

import org.jeecg.boot.starter.rabbitmq.core.BaseRabbiMqHandler;
import org.jeecg.boot.starter.rabbitmq.listenter.MqListener;
import org.jeecg.common.annotation.RabbitComponent;
import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.extbpm.process.adapter.sender.ProcessSignalStarter;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

/**
 * 进行流程启动管理
 */
@RabbitComponent("processStartListener")
@RabbitListener(queues = ProcessSignalStarter.PROCESS_START_QUEUE)
public class ProcessStartListener extends BaseRabbiMqHandler<BaseMap> {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessStartListener.class);

    @Autowired
    private IExtActProcessService extActProcessService;

    @RabbitHandler
    public void handleProcessStart(BaseMap msg, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        super.onMessage(msg, deliveryTag, channel, new MqListener<BaseMap>() {
            @Override
            public void handler(BaseMap msg, Channel channel) {
                // The keys must match those put by sendProcessStart; an absent key yields null,
                // and a value that is not a String would fail the cast.
                String dataId = (String) msg.get("dataId");
                String flowCode = (String) msg.get("flowCode");
                String formUrl = (String) msg.get("formUrl");
                String jsonData = (String) msg.get("jsonData");
                String userId = (String) msg.get("userId");
                LOG.info("processStartHandler:流程启动监听队列:"+jsonData);
                // There is no catch here, so any exception from starting the process leaves this
                // callback and reaches onMessage.
                extActProcessService.startMutilProcessReturnResult(flowCode,dataId,formUrl,formUrl,"",userId);

            }
        });
    }
}
