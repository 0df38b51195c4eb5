/*
 * Writes a log line for each execution event it receives. The line records the execution id, event
 * name, process instance id, business key and business status, and the listener changes nothing.
 */
package org.jeecg.modules.zfjd.process;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 整改书流程所有环节监听器，主要用来记录流程信息
 */
public class ZgdbExecutionListener implements ExecutionListener {
    private final static Logger log = LoggerFactory.getLogger(ZgdbExecutionListener.class);
    @Override
    public void notify(DelegateExecution execution) {
        // The business key and business status come from the process instance, so every execution
        // of the same instance logs the same values.
        log.info("execution, id:{}, event:{}, processInstId:{}, businessKey:{}, businessStatus:{}",
                execution.getId(), execution.getEventName(),
                execution.getProcessInstanceId(), execution.getProcessInstanceBusinessKey(), execution.getProcessInstanceBusinessStatus());
    }
}
