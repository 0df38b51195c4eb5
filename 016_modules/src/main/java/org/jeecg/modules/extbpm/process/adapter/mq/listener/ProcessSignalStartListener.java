/*
 * Turns messages from dynamically registered queues into Flowable signal events. The handler reads
 * the signal name, user id, process definition key and variable map from the message, then polls
 * every two seconds until no active instance of that definition is running. It then sets the
 * authenticated user and fires the signal with the variables. On any exception it negatively
 * acknowledges the delivery without requeue and logs the error.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.listener;

import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.Map;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.base.BaseMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

@Component("processSignalStartListener")
public class ProcessSignalStartListener {
    private static final Logger log = LoggerFactory.getLogger(ProcessSignalStartListener.class);

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private IdentityService identityService;

    /**
     * 处理信号（方法名通过反射按名称注册为监听方法）
     */
    public void a(BaseMap message, @Header(AmqpHeaders.CONSUMER_QUEUE) String queue,
                  @Header(AmqpHeaders.DELIVERY_TAG) Long deliveryTag, Channel channel) {
        // The queue and delivery tag are bound from AMQP headers by the annotations; the tag is
        // only needed for the nack in the error path.
        log.info("queue..." + queue + "...message..." + message.toString());
        // 获取信号消息信息
        String signalName = (String) message.get("signalName");
        String userId = (String) message.get("userid");
        String processDefinitionKey = (String) message.get("processDefinitionKey");
        // The params map is passed unchanged as the variables of the signal event.
        Map params = (Map) message.get("params");
        try {
            // 串行模式，查询该流程定义是否存在正在运行的流程实例，如果存在需要等待
            while (true) {
                // Each pass queries the engine again, so the loop exits only once no active
                // instance with this key exists; the consumer thread blocks meanwhile, which keeps
                // signals for one definition strictly one after another.
                List<ProcessInstance> processInstances = runtimeService.createProcessInstanceQuery()
                        .active()
                        .processDefinitionKey(processDefinitionKey)
                        .list();
                if (processInstances != null && processInstances.size() != 0) {
                    log.info("串行模式 => 流程信号：{}，存在运行中的流程实例，等待中。。。", signalName);
                    Thread.sleep(2000L);
                } else {
                    log.info("串行模式 => 流程信号：{}，不存在运行中的流程实例，执行下一条数据。。。", signalName);
                    break;
                }
            }
            log.info(" ----rabitmq 调用flowable api触发流程 ---- ");
            // Setting the user before signaling makes the engine calls made by this thread run as
            // that user.
            identityService.setAuthenticatedUserId(userId);
            // 执行信号
            runtimeService.signalEventReceived(signalName, params);
        } catch (Exception e) {
            try {
                // multiple=false limits the nack to this one delivery and requeue=false stops
                // redelivery; a failing nack is swallowed so the original error is still logged.
                channel.basicNack(deliveryTag, false, false);
            } catch (Exception ignored) {
            }
            // 记录错误日志
            log.error("信号启动流程异常：" + e.getMessage());
        }
    }

}
