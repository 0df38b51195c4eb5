/*
 * Spring bean whose start and end methods take a Flowable DelegateExecution. They resolve a
 * business id from process variables and forward it to the remote service through the Feign
 * client. start pairs the id with the process instance id; end pairs it with the BPM status
 * variable. A failed remote call surfaces as the exception raised by the fallback factory.
 */
package org.jeecg.modules.wgxt.process;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.wgxt.feignClient.WgxtFlowsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * 物管流程监听器
 */
@RefreshScope
@Service("wgxtProcListener")
public class WgxtProcListener {

    private static final Logger log = LoggerFactory.getLogger(WgxtProcListener.class);

    @Resource
    private WgxtFlowsService wgxtFlowsService;

    /**
     * Checks the variable "id" first, then "online_form_id"; blank or missing values fall through,
     * and null is returned when neither has text.
     */
    private String getId(DelegateExecution execution) {

        String id;

        id = execution.getVariable("id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("获取自定义表业务主键ID:{}", id);
            return id;
        }

        id = execution.getVariable("online_form_id", String.class);
        if (StringUtils.isNotBlank(id)) {
            log.info("从表单设计器获取online表单ID:{}", id);
            return id;
        }

        log.warn("获取ID失败。");

        // The null is passed on unchanged to the remote call by start and end.
        return null;
    }

    /**
     * 流程开始监听
     */
    public void start(DelegateExecution execution) {

        String processId = execution.getProcessInstanceId();

        String id = getId(execution);

        log.info("物管申请流程start：processId：{} ，id：{}", processId, id);

        wgxtFlowsService.start(id, processId);
    }

    /**
     * 流程结束监听
     */
    public void end(DelegateExecution execution) {

        String id = getId(execution);

        // Read as a String; null if the variable is not set on this execution.
        String bpmStatus = execution.getVariable(WorkFlowGlobals.BPM_STATUS, String.class);

        log.info("物管申请流程end：id：{},bpmStatus:{}", id, bpmStatus);

        wgxtFlowsService.end(id, bpmStatus);
    }
}
