/*
 * In a subprocess, copies the main process's business title into a task variable and sets the
 * subprocess instance's business key to the main process's data id. The main process instance id
 * must already be stored under MAIN_PROCESS_ID. Both values are read from the main process through
 * RuntimeService.
 */
package org.jeecg.modules.extbpm.listener.task;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.TaskListener;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 子流程中传递需要额外增加的变量
 */
@Service("subProcessListener")
public class SubProcessListener implements TaskListener {
    private static final long serialVersionUID = 1L;
    @Autowired
    private RuntimeService runtimeService;
    @Override
    public void notify(DelegateTask delegateTask) {
    	//从主流程获取主流程标题
    	String mainProcessId = (String) delegateTask.getVariable(ProcessConstants.MAIN_PROCESS_ID);
    	String bizTitle = (String) runtimeService.getVariable(mainProcessId, ProcessConstants.BPM_BIZ_TITLE);
    	String businessKey = (String) runtimeService.getVariable(mainProcessId, ProcessConstants.BPM_DATA_ID);
    	delegateTask.setVariable(ProcessConstants.BPM_BIZ_TITLE, bizTitle);
    	// The business key is set on the subprocess instance itself, not on the task.
    	runtimeService.updateBusinessKey(delegateTask.getProcessInstanceId(), businessKey);
    }
}
