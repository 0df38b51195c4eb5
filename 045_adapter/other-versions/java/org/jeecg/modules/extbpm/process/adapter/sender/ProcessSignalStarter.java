/*
 * Starts processes on behalf of form data, either by queueing a start request or by firing engine
 * signals. sendProcessStart packs the start arguments into a map and publishes it to
 * PROCESS_START_QUEUE, which ProcessStartListener consumes. signalStartProcess finds the
 * process-form bindings for an action and form key and checks each bound process's start-node
 * condition against the given record. For each binding that passes, it raises the signal
 * formKey_triggerAction with form metadata as variables, and the two queue-name constants are
 * shared with the listeners.
 */
package org.jeecg.modules.extbpm.process.adapter.sender;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.activiti.engine.RuntimeService;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.boot.starter.rabbitmq.client.RabbitMqClient;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.base.BaseMap;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.stereotype.Component;

/**
 * 流程启动管理
 *
 */
@Component("processHandlerClient")
public class ProcessSignalStarter implements ISignalProcessStartApi {

    public static final String PROCESS_START_QUEUE = "jeecg_process_start";
    public static final String SIGNAL_START_QUEUE = "jeecg_process_signal_start";

    public void sendProcessStart(String dataId, String flowCode, String formUrl, String jsonData, String userId) {
        BaseMap processStartMap = new BaseMap();
        processStartMap.put("dataId",dataId);
        processStartMap.put("flowCode",flowCode);
        processStartMap.put("formUrl",formUrl);
        processStartMap.put("jsonData",jsonData);
        processStartMap.put("userId",userId);
        rabbitMqClient.sendMessage(PROCESS_START_QUEUE,processStartMap,1000);
    }
    /**
     * 信号启动接口
     * @param action 行为
     * @param dataId 数据id
     * @param formKey 表单
     * @return
     */
    @Override
    public Result signalStartProcess(String action, String dataId, String formKey,String applyUserId){
        // The same signalData map is reused for every matching form, so all signals carry
        // identical variables.
        Result result = new Result();
        BaseMap signalData = new BaseMap();

        // signalData 需要的参数设置
        signalData.put("BPM_DATA_ID", dataId);
        signalData.put("BPM_FORM_TYPE", "2");
        signalData.put("BPM_FORM_KEY", formKey);
        // The braces are literal placeholders left in the URL strings and nothing in this method
        // fills them; the PC and mobile URLs come out identical.
        String domainUrl = "{{DOMAIN_URL}}";
        String feiqie_url = "/desform/detail/" + formKey + "/${BPM_DES_DATA_ID}";
        String feiqie_action = "?token={{TOKEN}}&taskId={{TASKID}}";
        String pc_url = feiqie_url + feiqie_action;
        String phone_url = feiqie_url + feiqie_action;
        String formContentUrl = domainUrl + pc_url;
        String formContentMobileUrl = domainUrl + phone_url;

        signalData.put("BPM_FORM_CONTENT_URL", formContentUrl);
        signalData.put("BPM_FORM_CONTENT_URL_MOBILE", formContentMobileUrl);
        signalData.put("applyUserId", applyUserId);

        // The action argument only selects the bindings; it is overwritten below by each binding's
        // trigger action.
        List<ExtActProcessForm> formConfigList = processUtils.selectProcessFormByActionAndFormCode(action, formKey);
        if(ObjectUtils.isNotEmpty(formConfigList)){
            for(ExtActProcessForm form : formConfigList){
                String processId = form.getProcessId();
                ExtActProcessNodeDeployment processNodeDeployment = processUtils.getExtActProcessNodeDeployment(processId,"start");
                // Bindings whose process has no start-node deployment are skipped.
                if (ObjectUtils.isEmpty(processNodeDeployment)) {
                    continue;
                }
                String configJson = processNodeDeployment.getNodeConfigJson();
                // With no node config, or a condition that yields no query, the signal fires
                // unconditionally.
                boolean isTrigger = true;
                if (StringUtils.isNotEmpty(configJson)) {
                    ChildAttr childAttr = JSON.parseObject(configJson, ChildAttr.class);
                    String startCondition = childAttr.getStartCondition();
                    DesformSuperQuery mainFormSuperQuery = processUtils.getDesformSuperQuery(startCondition);
                    if (ObjectUtils.isNotEmpty(mainFormSuperQuery)) {
                        // Restricting the condition query to this record's _id means a non-empty
                        // page proves that the record meets the start condition.
                        SuperQueryItem superQueryItem = new SuperQueryItem("", "_id", dataId, QueryRuleEnum.EQ);
                        mainFormSuperQuery.getQueryItems().add(superQueryItem);
                        // 只查当前数据，查不到即不满足开始条件
                        isTrigger = ObjectUtils.isNotEmpty(designFormDataService.pageList(formKey, new Page<>(), mainFormSuperQuery).getResult().getRecords());
                    }
                }
                //最终执行行为
                action = form.getTriggerAction();

                if(StringUtils.isNotEmpty(action) && isTrigger){
                    // E.g. form key "leave" and trigger action "create" give the signal name
                    // "leave_create".
                    String signalName = formKey + "_" + action;
                    try{
                        // Synchronous call, so engine errors reach the catch here and one failing
                        // process does not stop the loop. The message shows only the outcome of
                        // the last signal sent and stays unset if none was sent.
                        sendSignal(signalName, signalData, false);
                        result.setMessage("启动成功");
                    }catch (Exception e){
                        result.setMessage("启动失败");
                    }
                }
            }
        }
        return result;

    }

    /**
     * 发送信号
     * @param signalName 信号名称
     * @param signalData 信号数据
     * @param isAsync 是否异步（基于消息队列）
     */
    private void sendSignal(String signalName, BaseMap signalData, Boolean isAsync) {
        // The async path stores the signal name in the map because the queue listener reads it
        // back from BPM_SIGNAL_NAME; this also changes the caller's map.
        if (isAsync) {
            signalData.put("BPM_SIGNAL_NAME", signalName);
            rabbitMqClient.sendMessage(SIGNAL_START_QUEUE, signalData,1000);
        } else {
            runtimeService.signalEventReceived(signalName, signalData);
        }
    }

    private final RabbitMqClient rabbitMqClient;

    private final RuntimeService runtimeService;

    private final ProcessUtils processUtils;

    private final IDesignFormDataService designFormDataService;

    /**
     * All four collaborators are injected through the constructor, and the final fields are set
     * only here.
     */
    public ProcessSignalStarter(RabbitMqClient rabbitMqClient, RuntimeService runtimeService, ProcessUtils processUtils, IDesignFormDataService designFormDataService) {
        this.rabbitMqClient = rabbitMqClient;
        this.runtimeService = runtimeService;
        this.processUtils = processUtils;
        this.designFormDataService = designFormDataService;
    }

}
