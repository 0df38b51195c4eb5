/*
 * Task listener that works out which business record a task's custom form should edit, and stores
 * that record's id in a process variable. It finds the process from the key part of the definition
 * id and loads the node's JSON config. It then takes the id from a variable written by an earlier
 * add-form or lookup node, or else from the process's main data id.
 */
package org.jeecg.modules.extbpm.process.adapter.listener;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;

public class BeforeEditListener implements TaskListener {

    /**
     * Fetched from the Spring context on the first notify and reused after that.
     */
    private ProcessUtils processUtils;

    @Override
    public void notify(DelegateTask delegateTask) {
        if (processUtils == null) {
            processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        }
        String processKey = delegateTask.getProcessDefinitionId();
        if (oConvertUtils.isNotEmpty(processKey)) {
            // Definition ids have the form key:version:id, so leave:3:1001 gives the key leave.
            processKey = processKey.substring(0, processKey.indexOf(":"));
        }
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processKey);
        String taskKey = delegateTask.getTaskDefinitionKey();
        ExtActProcessNodeDeployment node = processUtils.getExtActProcessNodeDeployment(extActProcess.getId(), taskKey);
        ChildAttr childAttr = null;
        // If there is no node record or its config JSON is empty, childAttr stays null and no
        // variable is written.
        if (ObjectUtils.isNotEmpty(node)) {
            String nodeConfig = node.getNodeConfigJson();
            if (StringUtils.isNotEmpty(nodeConfig)) {
                childAttr = JSON.parseObject(nodeConfig, ChildAttr.class);
            }
        }
        if (childAttr != null) {
            String customDataId = null;
            String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
            String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
            String processInstanceId = delegateTask.getProcessInstanceId();
            // A plus source reads flow:task:form_data:<instance>:<source task>. A search source
            // reads flow:task:get_data with the same parts. Any other type, including null, falls
            // back to the main BPM data id.
            if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                customDataId = delegateTask.getVariable(formDataSourceKey, String.class);
            } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                customDataId = delegateTask.getVariable(formDataSourceKey, String.class);
            } else {
                customDataId = delegateTask.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
            }
            // Written as CUSTOM_FORM_<taskKey>, even when the variable that was read held no
            // value.
            String customDataKey = MessageFormat.format("CUSTOM_FORM_{0}", taskKey);
            delegateTask.setVariable(customDataKey, customDataId);
        }
    }
}
