/*
 * Flowable execution listener that only logs each event it receives, with the execution id, event
 * name, process instance id, business key and business status; it changes no process state.
 */
package org.jeecg.modules.ddzh.process;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DdzhExecutionListener implements ExecutionListener {
    private static final Logger log = LoggerFactory.getLogger(DdzhExecutionListener.class);

    @Override
    public void notify(DelegateExecution execution) {
        // Placeholders are filled in order, so the five arguments must stay aligned with the five
        // braces.
        log.info("execution, id:{}, event:{}, processInstId:{}, businessKey:{}, businessStatus:{}",
                execution.getId(),
                execution.getEventName(),
                execution.getProcessInstanceId(),
                execution.getProcessInstanceBusinessKey(),
                execution.getProcessInstanceBusinessStatus());
    }
}
