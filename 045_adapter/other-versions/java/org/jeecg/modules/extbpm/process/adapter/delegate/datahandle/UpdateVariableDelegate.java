/*
 * Looks up the configuration of the node being executed without using BaseDataDelegate. It finds
 * the process record by definition key, then fetches the node deployment by process id and
 * activity id with no deployment id, then parses its config JSON into ChildAttr and reads the type
 * setting from it.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSON;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 更新流程变量节点
 */
@Component("updateVariableDelegate")
public class UpdateVariableDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(UpdateVariableDelegate.class);

    @Override
    public void execute(DelegateExecution delegateExecution) {
        ISysBaseAPI iSysBaseAPI = (ISysBaseAPI)SpringContextUtils.getBean(ISysBaseAPI.class);
        ExecutionEntity executionE = (ExecutionEntity) delegateExecution;
        String processDefinitionKey = executionE.getProcessDefinitionKey();
        ProcessUtils processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        ExtActProcess extActProcessByProcessKey = processUtils
                .getExtActProcessByProcessKey(processDefinitionKey);
        if(ObjectUtils.isNotEmpty(extActProcessByProcessKey)){
            ExtActProcessNodeDeployment extActProcessNode = processUtils
                    .getExtActProcessNodeDeployment(extActProcessByProcessKey.getId(),null,
                            executionE.getActivityId());
            // Each step stops without error when its lookup returns nothing or the config text is
            // empty.
            if(ObjectUtils.isNotEmpty(extActProcessNode)){
                String nodeConfigJson = extActProcessNode.getNodeConfigJson();
                if(StringUtils.isNotEmpty(nodeConfigJson)){
                    ChildAttr childAtr = JSON.parseObject(nodeConfigJson, ChildAttr.class);
                    // 类型字段名称
                    String type = childAtr.getType();
                }
            }
        }
    }
}
