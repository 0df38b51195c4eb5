/*
 * Takes a queue message carrying a signal name, a user id, a process definition key and a
 * parameter map, and raises that signal in Flowable only once no active process instance of the
 * given definition remains. The listener polls the runtime every two seconds until the
 * active-instance query returns an empty list, so messages for the same definition are handled one
 * after another on the consuming thread. After the signal is raised, the broker delivery is acked
 * by its delivery tag; if any step inside the try throws, it is nacked without requeue.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.signal;

import com.rabbitmq.client.Channel;

import java.util.List;
import java.util.Map;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.base.BaseMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

@Component("processSignalStartListener")
public class SignalStartListener {

    private static final Logger logger = LoggerFactory.getLogger(SignalStartListener.class);

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private IdentityService identityService;

    public void onSignalMessage(BaseMap message, @Header("amqp_consumerQueue") String queue,
                                @Header("amqp_deliveryTag") Long deliveryTag, Channel channel) {
        logger.info("queue..." + queue + "...message..." + message.toString());
        // Each field is cast from the raw map before the try block, so a value of another type
        // throws ClassCastException here and no ack or nack is sent for that delivery.
        String signalName = (String) message.get("signalName");
        String userid = (String) message.get("userid");
        String processDefinitionKey = (String) message.get("processDefinitionKey");
        Map params = (Map) message.get("params");
        try {
            // 查看流定义是否存在实例执行
            List<ProcessInstance> list = runtimeService.createProcessInstanceQuery()
                    .active()
                    .processDefinitionKey(processDefinitionKey)
                    .list();

            // This loop has no upper bound and blocks the consumer thread, so while at least one
            // active instance exists, no further message is taken up.
            while (list != null && list.size() != 0) {
                logger.info("串行模式 => 流程信号：{}，存在运行中的流程实例，等待中。。。", signalName);
                Thread.sleep(2000);
                list = runtimeService.createProcessInstanceQuery()
                        .active()
                        .processDefinitionKey(processDefinitionKey)
                        .list();
            }

            logger.info("串行模式 => 流程信号：{}，不存在运行中的流程实例，执行下一条数据。。。", signalName);
            // 标准 api 执行触发action
            logger.info(" ----rabitmq 调用flowable api触发流程 ---- ");
            // The user id is set on the current thread before signalling, so Flowable records this
            // user as the starter of any instance the signal creates.
            identityService.setAuthenticatedUserId(userid);
            runtimeService.signalEventReceived(signalName, params);
            // The ack comes last, so a failure in signalEventReceived goes to the nack branch
            // instead of acking.
            channel.basicAck(deliveryTag, false);
        } catch (Exception e) {
            try {
                // With requeue set to false, the broker drops or dead-letters the rejected message
                // instead of redelivering it. Errors from the nack itself are swallowed so that
                // the log line below still runs.
                channel.basicNack(deliveryTag,false,false);//拒收
            } catch (Exception ee) {
            }
            logger.error("信号启动流程异常：" + e.getMessage());
        }
    }
}
