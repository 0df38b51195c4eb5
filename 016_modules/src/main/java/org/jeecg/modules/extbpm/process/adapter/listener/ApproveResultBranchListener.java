/*
 * Task listener that records that a task node has produced an approval result by setting a true
 * flag in a variable named after the node.
 */
package org.jeecg.modules.extbpm.process.adapter.listener;

import java.text.MessageFormat;

import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;

public class ApproveResultBranchListener implements TaskListener {


    @Override
    public void notify(DelegateTask delegateTask) {
        String taskKey = delegateTask.getTaskDefinitionKey();
        // For task key approve1, the variable is approve_result_node_approve1.
        String prop = MessageFormat.format("approve_result_node_{0}", taskKey);
        delegateTask.setVariable(prop, true);
    }
}
