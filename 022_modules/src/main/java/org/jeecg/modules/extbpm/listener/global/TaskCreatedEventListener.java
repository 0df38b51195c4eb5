/*
 * Flowable engine listener that auto-completes the task created on the node directly after the
 * process start event, then records that completion in ExtActBpmLog with the remark "发起流程". It
 * ignores events that carry no entity, entities other than tasks, and event types other than
 * TASK_CREATED. The acting user comes from the JWT of the current HTTP request, and the business
 * key and name come from a runtime query on the process instance.
 */
package org.jeecg.modules.extbpm.listener.global;

import java.util.Date;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.common.engine.api.delegate.event.FlowableEntityEvent;
import org.flowable.engine.impl.context.Context;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("taskCreatedEventListener")
public class TaskCreatedEventListener implements FlowableEventListener {
    @Autowired
    private IExtActBpmLogService extActBpmLogService;
    @Autowired
    protected RuntimeService runtimeService;
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public void onEvent(FlowableEvent event) {
        if (!(event instanceof FlowableEntityEvent)) {
            return;
        }
        FlowableEntityEvent entityEvent = (FlowableEntityEvent) event;
        Object entity = entityEvent.getEntity();
        if (!(entity instanceof TaskEntity)) {
            return;
        }
        TaskEntity taskEntity = (TaskEntity) entity;
        if (FlowableEngineEventType.TASK_CREATED.equals(event.getType())) {
            FlowElement firstElement = findFirstFlowElement(taskEntity);
            // A task counts as the initiator step when its definition key equals the id of the
            // start event's target. For example, with start → "task1", every "task1" task is
            // completed at once.
            if (firstElement != null && taskEntity.getTaskDefinitionKey().equals(firstElement.getId())) {
                //发起人节点的任务自动完成
                Context.getProcessEngineConfiguration().getTaskService().complete(taskEntity.getId());
                //begin 记录流程日志
                String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
                // The username is read from the request token, so this path needs an HTTP request
                // in scope. A null user leaves the real name unset below.
                LoginUser user = sysBaseAPI.getUserByName(username);
                String processInstanceId = taskEntity.getProcessInstanceId();
                ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                        .processInstanceId(processInstanceId)
                        .singleResult();
                // 保存记录
                ExtActBpmLog bpmlog = new ExtActBpmLog();
                // singleResult gives null when no instance matches, and then the business key and
                // process name stay unset.
                if (processInstance != null) {
                    bpmlog.setBusinessKey(processInstance.getBusinessKey());
                    bpmlog.setProcName(processInstance.getName());
                }
                bpmlog.setOpTime(new Date());
                bpmlog.setOpUserId(username);
                if (user != null) {
                    bpmlog.setOpUserName(user.getRealname());
                }
                bpmlog.setProcInstId(processInstanceId);
                bpmlog.setRemarks("发起流程"); // 设置意见
                bpmlog.setTaskDefKey(taskEntity.getTaskDefinitionKey());
                bpmlog.setTaskId(taskEntity.getId());
                bpmlog.setTaskName(taskEntity.getName());
                // Writes one log row for each auto-completed initiator task.
                extActBpmLogService.save(bpmlog);
                //end 记录流程日志结束
            }
        }
    }

    /**
     * Looks only at the first process in the model and at the first outgoing flow of the first
     * StartEvent found. Returns null when there is no StartEvent, and the caller then skips
     * auto-completion.
     */
    private FlowElement findFirstFlowElement(TaskEntity taskEntity) {
        RepositoryService repositoryService = SpringContextUtils.getBean(RepositoryService.class);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId());
        org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
        // 发起人节点与流程开始的第一个节点相邻
        for (FlowElement flowElement : process.getFlowElements()) {
            if (flowElement instanceof StartEvent) {
                return bpmnModel.getFlowElement(((StartEvent) flowElement).getOutgoingFlows().get(0).getTargetRef());
            }
        }
        return null;
    }

    @Override
    public boolean isFailOnException() {
        // Returning false makes Flowable log exceptions from this listener instead of failing the
        // operation that fired the event.
        return false;
    }

    @Override
    public boolean isFireOnTransactionLifecycleEvent() {
        // Events are handled at once, not deferred to a transaction phase, which is why
        // getOnTransaction returns null.
        return false;
    }

    @Override
    public String getOnTransaction() {
        return null;
    }
}
