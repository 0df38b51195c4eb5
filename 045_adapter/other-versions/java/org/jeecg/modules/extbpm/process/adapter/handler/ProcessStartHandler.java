/*
 * Consumes process-start messages from the queue named by ProcessHandlerClient.queryName and
 * starts a workflow for each one. onMessage passes the message, its delivery tag and its channel
 * to the inherited BaseRabbiMqHandler.onMessage, together with an anonymous MqListener. That
 * listener's handler method forwards to processMessage. processMessage unpacks the BaseMap keys
 * written by ProcessHandlerClient.startProcess and calls
 * IExtActProcessService.startMutilProcessReturnResult.
 */
package org.jeecg.modules.extbpm.process.adapter.handler;

import com.rabbitmq.client.Channel;

import org.jeecg.boot.starter.rabbitmq.core.BaseRabbiMqHandler;
import org.jeecg.boot.starter.rabbitmq.listenter.MqListener;
import org.jeecg.common.annotation.RabbitComponent;
import org.jeecg.common.base.BaseMap;
import org.jeecg.modules.extbpm.process.adapter.client.ProcessHandlerClient;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

@RabbitComponent("processStartHandler")
@RabbitListener(queues = ProcessHandlerClient.queryName)
public class ProcessStartHandler extends BaseRabbiMqHandler<BaseMap> {
    private static final Logger log = LoggerFactory.getLogger(ProcessStartHandler.class);

    @Autowired
    private IExtActProcessService extActProcessService;

    @RabbitHandler
    public void onMessage(BaseMap message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long tag) {
        super.onMessage(message, tag, channel, new MqListener<BaseMap>() {
            public void processMessage(BaseMap message, Channel channel) {
                // Each value is cast to String, and a key missing from the message gives null
                // rather than an exception.
                String tableName = (String) message.get("tableName");
                String action = (String) message.get("action");
                String dataId = (String) message.get("dataId");
                String flowCode = (String) message.get("flowCode");
                String formUrl = (String) message.get("formUrl");
                String jsonData = (String) message.get("jsonData");
                String userId = (String) message.get("userId");
                log.info("processStartHandler:流程启动监听队列:"+jsonData);

                    // Starts the process for record dataId under flow flowCode on behalf of
                    // userId, and the returned result is discarded.
                    extActProcessService.startMutilProcessReturnResult(flowCode, dataId, formUrl, formUrl, "", userId);

            }

            @Override
            public void handler(BaseMap o, Channel channel) {
               // Called through the MqListener callback, and it only delegates to processMessage.
               processMessage(o,channel);
            }
        });
    }
}
