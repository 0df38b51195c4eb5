/*
 * Task listener that copies the title from a parent process instance onto the current task's
 * execution and gives the current process instance the parent's business key. The parent is found
 * through an execution variable, and both values are read from it through the runtime service.
 */
package org.jeecg.modules.extbpm.listener.task;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 子流程任务监听：继承父流程的标题和业务关联标识
 */
@Service
public class SubProcessListener implements TaskListener {

    private static final long serialVersionUID = 1L;
    @Autowired
    private RuntimeService runtimeService;

    @Override
    public void notify(DelegateTask delegateTask) {
        DelegateExecution execution = delegateTask.getExecution();
        // The parent instance id must already be stored on this execution, because both lookups
        // below read from that parent instance.
        String parentInstanceId = (String) execution.getVariable(ProcessConstants.PARENT_PROCESS_INSTANCE_ID);
        // 继承父流程标题、和业务关联标识
        String title = (String) runtimeService.getVariable(parentInstanceId, ProcessConstants.TITLE);
        String businessKey = (String) runtimeService.getVariable(parentInstanceId, ProcessConstants.BUSINESS_KEY);
        execution.setVariable(ProcessConstants.TITLE, title);

        // Updates the instance that owns this task, not the parent. The parent's key is passed
        // exactly as read, even when it is null.
        runtimeService.updateBusinessKey(delegateTask.getProcessInstanceId(), businessKey);
    }

}
