/*
 * A Spring bean listener for started processes. The Flowable base class dispatches process-started
 * events to processStarted. That method casts the event to its entity implementation, then reads
 * the new instance's start time, definition key, instance ID, business key and suspension state
 * into locals.
 */
package org.jeecg.modules.bpm.config.listener;

import java.util.Date;

import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.engine.delegate.event.FlowableProcessStartedEvent;
import org.flowable.engine.delegate.event.impl.FlowableEntityEventImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 流程开始监听器
 */
@Component("globalProcessStartedListener")
public class ProcessStartedListener extends AbstractFlowableEngineEventListener {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void processStarted(FlowableProcessStartedEvent event) {
        String type = event.getType().name();
        // The casts assume the engine's concrete event class and an ExecutionEntityImpl entity;
        // any other implementation throws ClassCastException.
        FlowableEntityEventImpl ev = (FlowableEntityEventImpl) event;
        //获取流程实例
        ExecutionEntityImpl processInstance = (ExecutionEntityImpl) ev.getEntity();
        //获取流程实例相关属性
        Date startTime = processInstance.getStartTime();
        String processDefinitionKey = processInstance.getProcessDefinitionKey();
        String processInstanceId = processInstance.getProcessInstanceId();
        String businessKey = processInstance.getProcessInstanceBusinessKey();
        // In Flowable, 1 means active and 2 means suspended.
        int suspensionState = processInstance.getSuspensionState();	//流程状态
    }

}
