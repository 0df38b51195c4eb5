/*
 * Task listener that loads the business form record linked to a process instance and writes each
 * of its fields into execution variables. The form-table-name variable picks the source. One fixed
 * table name is resolved through the design-flow data mapper and the desform API, and any other
 * name is read by the process service using that table name and the business key. The services
 * come from the Spring context rather than by injection.
 */
package org.jeecg.modules.extbpm.listener.task;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActDesignFlowData;
import org.jeecg.modules.extbpm.process.mapper.ExtActDesignFlowDataMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务更新表单数据监听器
 * 将业务表单数据同步写入流程变量
 */
public class TaskUpdateFormDataListener implements TaskListener{

    private static final Logger log = LoggerFactory.getLogger(TaskUpdateFormDataListener.class);
    private static final long serialVersionUID = 1L;
    /**
     * These static fields are looked up from the Spring context when the class is first loaded, so
     * the context must be started by then. The class carries no Spring annotation, so nothing is
     * injected into it.
     */
    private static IExtActProcessService extActProcessService = SpringContextUtils.getBean(IExtActProcessService.class);
    private static ExtActDesignFlowDataMapper extActDesignFlowDataMapper = SpringContextUtils.getBean(ExtActDesignFlowDataMapper.class);
    private static IDesformBaseApi desformBaseApi = SpringContextUtils.getBean(IDesformBaseApi.class);

    @Override
    public void notify(DelegateTask delegateTask) {
        String processInstanceId = delegateTask.getProcessInstanceId();

        DelegateExecution execution = delegateTask.getExecution();
        String businessKey = (String) execution.getVariable(ProcessConstants.BUSINESS_KEY);
        String designFormId = (String) execution.getVariable(ProcessConstants.FORM_TABLE_NAME);

        Map<String, Object> desData = new HashMap<>();
        // For design-flow data, the business key is the id of an ExtActDesignFlowData row. Its
        // desform code and data id point to the actual form data, so the lookup takes two steps.
        if("EXT_ACT_DESIGN_FLOW_DATA".equals(designFormId)){
            ExtActDesignFlowData extActDesignFlowData = extActDesignFlowDataMapper.selectById(businessKey);
            desData = desformBaseApi.getDataById(extActDesignFlowData.getDesformCode(), extActDesignFlowData.getDesformDataId()).getDesformData();
        }else{
            // Any other table name is read directly by that table name and the business key, with
            // no extra lookup.
            desData = extActProcessService.getDataById(designFormId, businessKey);
        }
        // Form data that is null or empty leaves the execution variables as they were.
        if(desData!=null && !desData.isEmpty()){
            for(Map.Entry<String, Object> entry : desData.entrySet()) {
                // 将表单数据所有值写入流程变量
                String variableName = entry.getKey();
                Object value = entry.getValue();
                log.info( " 同步更变流程变量 execution.setVariable => " + variableName + ":" + value + "");
                // Each field key becomes a variable name and overwrites any variable of the same
                // name. For example, a field amount=100 sets the variable amount to 100.
                execution.setVariable(variableName, value);
            }
        }
    }
}
