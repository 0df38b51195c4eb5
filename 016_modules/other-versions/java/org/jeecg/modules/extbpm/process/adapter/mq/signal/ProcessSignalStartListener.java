/*
 * Consumes process-signal messages from RabbitMQ and turns each one into a Flowable signal event.
 * Handling is serial per process definition: it polls every two seconds until no active instance
 * of the message's processDefinitionKey remains. It then sets the authenticated user and fires the
 * named signal with the message's params. The message is acknowledged on success and rejected
 * without requeue when any exception is caught.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.signal;

import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.base.BaseMap;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

/**
 * 流程信号：MQ消费者。
 */
@Component("processSignalStartListener")
@Slf4j
public class ProcessSignalStartListener {

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private IdentityService identityService;

    /**
     * 监听方法，按名称 "a" 反射注册
     */
    public void a(BaseMap map, @Header(AmqpHeaders.CONSUMER_QUEUE) String queue, @Header(AmqpHeaders.DELIVERY_TAG) Long deliveryTag, Channel channel) {
        log.info("queue..." + queue + "...message..." + map.toString());

        // The values are cast straight from the map, so a missing key gives null.
        String signalName = (String) map.get("signalName");
        String userid = (String) map.get("userid");
        String processDefinitionKey = (String) map.get("processDefinitionKey");
        Map<String, Object> params = (Map<String, Object>) map.get("params");

        try {
            // 添加串行
            while(true) {
                // The query runs again each round, so the wait ends only once no active instance
                // of this definition key is left.
                List<ProcessInstance> processInstanceList = runtimeService.createProcessInstanceQuery().active().processDefinitionKey(processDefinitionKey).list();
                if(processInstanceList == null || processInstanceList.size() == 0){
                    break;
                }
                log.info("串行模式 => 流程信号：{}，存在运行中的流程实例，等待中。。。", signalName);
                // While it sleeps, this consumer thread handles no other message, so later
                // messages wait behind this one.
                Thread.sleep(2000L);
            }
            log.info("串行模式 => 流程信号：{}，不存在运行中的流程实例，执行下一条数据。。。", signalName);

            log.info(" ----rabitmq 调用flowable api触发流程 ---- ");
            // Flowable keeps this user id per thread, and setting it before signalEventReceived
            // lets any instance the signal starts record it as the initiator.
            identityService.setAuthenticatedUserId(userid);
            runtimeService.signalEventReceived(signalName, params);

            // 同意消息便于把mq消息从队列中清除
            channel.basicAck(deliveryTag, false);
        } catch (Exception e) {
            try {
                // 拒绝消息便于把mq消息从队列中清除
                channel.basicNack(deliveryTag, false, false);
            } catch (Exception e2) { }
            log.error("信号启动流程异常：" + e.getMessage());
        }
    }
}
