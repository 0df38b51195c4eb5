/*
 * Publishes a process-start request: startProcess puts its seven string arguments into a BaseMap
 * under fixed keys and sends it to the jeecg_process_start queue, where ProcessStartHandler reads
 * the same keys back.
 */
package org.jeecg.modules.extbpm.process.adapter.client;

import org.jeecg.boot.starter.rabbitmq.client.RabbitMqClient;
import org.jeecg.common.base.BaseMap;
import org.springframework.stereotype.Component;

@Component("processHandlerClient")
public class ProcessHandlerClient {

    /**
     * Queue name shared with the listener annotation on ProcessStartHandler, which keeps the
     * producer and the consumer on one queue.
     */
    public static final String queryName = "jeecg_process_start";

    private final RabbitMqClient rabbitMqClient;

    /**
     * 发送 需要审批消息
     *
     * @param jsonData   流程参数
     * @param userId     流程发起人
     * @param action    预留审批流程参数 不使用
     */
    public void startProcess(String tableName, String action, String dataId,String flowCode , String formUrl,String jsonData, String userId) {
        BaseMap baseMap = new BaseMap();
        // These key names must match the get calls in ProcessStartHandler, or the value read there
        // is null.
        baseMap.put("tableName", tableName);
        baseMap.put("action", action);
        baseMap.put("dataId", dataId);
        baseMap.put("flowCode", flowCode);
        baseMap.put("formUrl", formUrl);
        baseMap.put("jsonData", jsonData);
        baseMap.put("userId", userId);
        rabbitMqClient.sendMessage(queryName, baseMap, 1000);
    }

    public ProcessHandlerClient(RabbitMqClient rabbitMqClient) {
        this.rabbitMqClient = rabbitMqClient;
    }

}
