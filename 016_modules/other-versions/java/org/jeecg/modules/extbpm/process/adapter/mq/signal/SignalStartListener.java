/*
 * Consumes a queued message carrying a signal name, user id, process definition key and variable
 * map. It raises a Flowable signal event only once no active instance of that process definition
 * remains, so runs of one definition happen one after another. handleSignal first polls the
 * runtime query, then sets the authenticated user and raises the signal. It acks the delivery on
 * success and nacks it on any exception.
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
 * 信号启动流程监听（串行模式：同一流程定义存在运行中的实例时等待，之后发送信号启动流程）
 * <p>
 *  流程号  processDefinitionKey
 *  信号号  signalName
 *  用户   userid
 *  参数   params
 */
@Slf4j
@Component("processSignalStartListener")
public class SignalStartListener {

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private IdentityService identityService;

    /**
     * The wait runs on the consuming thread, so this delivery and any later one on the same
     * consumer stay blocked until the loop ends.
     */
    public void handleSignal(BaseMap map, @Header(AmqpHeaders.CONSUMER_QUEUE) String queue, @Header(AmqpHeaders.DELIVERY_TAG) Long deliveryTag, Channel channel) {
        log.info("queue..." + queue + "...message..." + map.toString());
        String signalName = (String) map.get("signalName");
        String userid = (String) map.get("userid");
        String processKey = (String) map.get("processDefinitionKey");
        Map<String, Object> params = (Map) map.get("params");
        try {
            List<ProcessInstance> processInstances;
            // Re-queries every 2 seconds until the result is null or empty; if an instance of this
            // definition never ends, the loop never exits.
            while ((processInstances = this.runtimeService.createProcessInstanceQuery().active().processDefinitionKey(processKey).list()) != null && processInstances.size() != 0) {
                log.info("串行模式 => 流程信号：{}，存在运行中的流程实例，等待中。。。", signalName);
                Thread.sleep(2000L);
            }

            log.info("串行模式 => 流程信号：{}，不存在运行中的流程实例，执行下一条数据。。。", signalName);
            log.info(" ----rabitmq 调用flowable api触发流程 ---- ");
            // The user id is bound to the current thread before signalling, so the engine
            // attributes the started work to that user.
            this.identityService.setAuthenticatedUserId(userid);
            this.runtimeService.signalEventReceived(signalName, params);
            channel.basicAck(deliveryTag, false);
        } catch (Exception e) {
            try {
                // The last argument false means the message is not put back on the queue, so a
                // failed message is not redelivered from there.
                channel.basicNack(deliveryTag, false, false);
            } catch (Exception ignored) {
            }

            log.error("信号启动流程异常：" + e.getMessage());
        }

    }
}
