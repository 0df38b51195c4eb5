/*
 * Copies a task's business form data into process variables when the task event fires, then
 * recomputes the bpm_biz_title variable and may signal linked processes to start. notify reads the
 * data id, business key and form code from task variables, picks one of three data sources, and
 * writes each form field back as a variable. While doing so it records the previous variable
 * values in a separate copy of the form data, which is later handed to the signal API.
 * hasAutoSubmitListener lets notify skip a first task whose node carries the auto-submit listener.
 * The services are static fields looked up from the Spring context when the class is initialised,
 * and every listener instance shares them.
 */
package org.jeecg.modules.extbpm.listener.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.util.FlowExpressionUtils;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 任务监听类
 */
@Slf4j
public class TaskUpdateFormDataListener implements TaskListener {
    private static final long serialVersionUID = 1L;
    /**
     * Looked up once at class initialisation, so the Spring context must already be running when
     * the engine first loads this listener class.
     */
    private static IExtActProcessService extActProcessService = (IExtActProcessService) SpringContextUtils.getBean(IExtActProcessService.class);
    private static ExtActDesignFlowDataMapper extActDesignFlowDataMapper = (ExtActDesignFlowDataMapper)SpringContextUtils.getBean(ExtActDesignFlowDataMapper.class);
    private static IDesformBaseApi desformBaseApi = (IDesformBaseApi)SpringContextUtils.getBean(IDesformBaseApi.class);
    private static ISignalProcessStartApi signalProcessStartApi;
    private static ActivitiService activitiService = (ActivitiService) SpringContextUtils.getBean(ActivitiService.class);
    static {
        // The signal API is optional: when no bean exists the field stays null, and notify checks
        // for that before signalling.
        try {
            signalProcessStartApi = (ISignalProcessStartApi)SpringContextUtils.getBean(ISignalProcessStartApi.class);
        } catch (NoSuchBeanDefinitionException e) {
        }
    }

    @Override
    public void notify(DelegateTask delegateTask) {
        // Returns early only when the task condition holds, the node has an auto-submit listener,
        // and the process instance has no historic task nodes yet.
        if (FlowExpressionUtils.evalTaskCondition(delegateTask)) {
            //排除自动提交的流程
            if (hasAutoSubmitListener(delegateTask)) {
                final List histListNode = activitiService.getHistTaskNodeList(delegateTask.getProcessInstanceId());
                if (histListNode == null || histListNode.isEmpty()) {
                    return;
                }
            }
        }
        delegateTask.getProcessInstanceId();
        String bpmDataId = (String)delegateTask.getVariable(ProcessConstants.BPM_DATA_ID);
        String businessKey = (String)delegateTask.getVariable(ProcessConstants.BUSINESS_KEY);
        String bpmDesFormCode = (String)delegateTask.getVariable(ProcessConstants.BPM_DES_FORM_CODE);
        String definitionId = delegateTask.getProcessDefinitionId();
        // Strips the version part of the definition id, e.g. "leave:3:1234" becomes the process
        // key "leave"; an id without a colon is used whole.
        String processKey = definitionId.contains(":") ? definitionId.substring(0, definitionId.indexOf(":")) : definitionId;
        // For a subprocess started by a "subEvent" start type, the business key doubles as the
        // form code when no form code variable is set.
        if (oConvertUtils.isEmpty(bpmDesFormCode) && FlowExpressionUtils.isFormKeyEnabled(businessKey) && oConvertUtils.isNotEmpty(delegateTask.getVariable(ProcessConstants.SUB_PROCESS_MARKER))) {
            ExtActProcess subProcess = extActProcessService.getExtActProcessByKey(processKey);
            if (subProcess != null && "subEvent".equals(subProcess.getStartType())) {
                bpmDesFormCode = businessKey;
            }
        }

        Map<String, Object> dataForm = new HashMap<>();
        // Stays this empty default in the table-based branch, where no old-value snapshot is built
        // from form data.
        DesignFormDataVo oldFormDataVo = new DesignFormDataVo();

        // 如果主表为扩展流程表，则获取流程附表（关联）的业务表单数据
        if("EXT_ACT_DESIGN_FLOW_DATA".equals(businessKey)){
            // The flow-data row holds the real form code and form data id, which are then used to
            // load the form record.
            ExtActDesignFlowData extActDesignFlowData = extActDesignFlowDataMapper.selectById(bpmDataId);
            DesignFormDataVo designFormDataVo = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(), extActDesignFlowData.getDesformDataId());
            dataForm = designFormDataVo.getDesformData();
            // The JSON round trip gives a separate object, so writing old values into it below
            // does not change dataForm, whose values are being copied into variables.
            oldFormDataVo = JSON.parseObject(JSON.toJSONString(designFormDataVo), DesignFormDataVo.class);
        } else if (!"EXT_ACT_DESIGN_FLOW_DATA".equals(businessKey) && oConvertUtils.isNotEmpty(bpmDesFormCode)){
            DesignFormDataVo designFormDataVo = desformBaseApi.getTranslateDataById(bpmDesFormCode,  bpmDataId);
            dataForm = designFormDataVo.getDesformData();
            oldFormDataVo = JSON.parseObject(JSON.toJSONString(designFormDataVo), DesignFormDataVo.class);
        } else {
            if (oConvertUtils.isNotEmpty(businessKey) && oConvertUtils.isNotEmpty(bpmDataId)) {
                dataForm = extActProcessService.getDataById(businessKey, bpmDataId);
            }
        }

        if (dataForm != null && !dataForm.isEmpty()) {
            // 设置流程变量
            for (Map.Entry<String, Object> entry : dataForm.entrySet()) {
                String mapKey = entry.getKey();
                Object mapValue = entry.getValue();
                // 记录更新前的流程变量值
                if (oldFormDataVo != null && oldFormDataVo.getDesformData() != null) {
                    // Before the variable is overwritten, its current value replaces the new one
                    // in the copy; a field with no earlier variable ends up as null there.
                    oldFormDataVo.getDesformData().put(mapKey, delegateTask.getVariable(mapKey));
                }
                log.info(" 同步更变流程变量 execution.setVariable => " + mapKey + ":" + mapValue);
                delegateTask.setVariable(mapKey, mapValue);
            }
            try {
                // 解析表达式并赋值给流程变量 bpm_biz_title
                log.info("开始处理更新流程变量 bpm_biz_title");

                // A failure here is only logged, so the variables already set above are kept.
                String titleExp = extActProcessService.getTitleExpByProcessDefId(processKey);
                if (oConvertUtils.isNotEmpty(titleExp)) {
                    final String resultTitle = FlowExpressionUtils.evalExpression(dataForm, titleExp);
                    delegateTask.setVariable("bpm_biz_title", resultTitle);
                    log.info("流程变量 bpm_biz_title 已更新为: {}", resultTitle);
                }
            } catch (Exception e) {
                log.error("更新流程变量 bpm_biz_title 失败", e);
            }
            try {
                // Signalling happens only for data backed by a design form code, not for the plain
                // table branch.
                if (oConvertUtils.isNotEmpty(bpmDesFormCode)) {
                    // 获取触发流程表关联配置
                    ExtActProcess extActProcess = extActProcessService.getExtActProcessByKey(processKey);
                    // Only processes whose trigger flag is "1" start linked processes.
                    if (extActProcess != null && "1".equals(extActProcess.getTriggerOtherProcess())) {
                        if (signalProcessStartApi == null) {
                            log.warn("低代码模式无简流模块，不支持触发流程信号！");
                        } else {
                            // 触发流程信号，执行关联配置的流程创建
                            String action = "update";
                            // Passes the snapshot of previous values with the "update" action, so
                            // the receiver can compare them with the data now in the form.
                            signalProcessStartApi.signalStartProcess(action, bpmDataId, oldFormDataVo, bpmDesFormCode, null);
                        }
                    }
                }
            } catch (NoSuchBeanDefinitionException e) {
                // Also covers a missing bean surfacing from inside the calls above, with the same
                // warning as the null check.
                log.warn("低代码模式无简流模块，不支持触发流程信号！");
            }
        }
    }

    /**
     * Reads the deployed BPMN model for the task's definition and reports true only when the
     * task's node is a user task with a listener whose implementation names
     * TaskCreatedAutoSubmitListener.
     */
    private static boolean hasAutoSubmitListener(DelegateTask delegateTask) {
        final RepositoryService repositoryService = (RepositoryService) SpringContextUtils.getBean(RepositoryService.class);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(delegateTask.getProcessDefinitionId());
        final FlowElement flowElement = bpmnModel.getFlowElement(delegateTask.getTaskDefinitionKey());
        if (!(flowElement instanceof UserTask)) {
            return false;
        }
        final List<FlowableListener> taskListeners = ((UserTask) flowElement).getTaskListeners();
        if (taskListeners == null) {
            return false;
        }
        // A substring match on the simple class name, so both a fully qualified class name and an
        // expression that contains the name count as a match.
        return taskListeners.stream()
                .map(FlowableListener::getImplementation)
                .anyMatch(implementation -> implementation != null && implementation.contains(TaskCreatedAutoSubmitListener.class.getSimpleName()));
    }
}
