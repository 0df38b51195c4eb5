/*
 * Moves a running task to another node of its process, given a task id and a target node id. The
 * code first looks up the task, its execution and the process model, then branches on whether the
 * task's activity is multi-instance. For a multi-instance activity, all child executions of the
 * multi-instance root are deleted and that root is turned back into an ordinary active execution.
 * Otherwise the task is deleted and its task and activity history are ended. In both cases the
 * target element is set, and a continuation is planned on the agenda for the execution chosen in
 * that branch.
 */
package org.jeecg.modules.bpm.cmd;

import java.io.Serializable;
import java.util.List;

import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.FlowableEngineAgenda;
import org.flowable.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.flowable.engine.impl.history.HistoryManager;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.task.service.TaskService;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.bpm.cmd.dto.TaskJumpRequest;

/**
 * 将任务跳转至指定节点
 */
public class TaskJumpCommand implements Serializable, Command<Void> {

    /**
     * Holds the task id and the target node id read in performJump.
     */
    private TaskJumpRequest request;

    public TaskJumpCommand(TaskJumpRequest taskJumpRequest) {
        this.request = taskJumpRequest;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        return performJump(commandContext);
    }

    public Void performJump(CommandContext commandContext) {
        ExecutionEntityManager executionEntityManager =
                CommandContextUtil.getExecutionEntityManager(commandContext);
        TaskService taskService =
                CommandContextUtil.getProcessEngineConfiguration().getTaskServiceConfiguration().getTaskService();

        TaskEntity taskEntity = taskService.getTask(request.getTaskId());
        ExecutionEntity executionEntity = executionEntityManager.findById(taskEntity.getExecutionId());

        org.flowable.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId());

        //1.需要判断当前的节点是否是多实例节点
        //2.根据是否多实例，进行不同的处理
        String currentTaskDefinitionKey = taskEntity.getTaskDefinitionKey();
        // The task definition key is used as the flow element id, and the element is cast to
        // Activity to read its behavior. The behavior decides both the cleanup branch and which
        // execution is continued.
        Activity currentActivity = (Activity) process.getFlowElement(currentTaskDefinitionKey);
        Object currentBehavior = currentActivity.getBehavior();
        // The parent is read before any deletion because both multi-instance steps use it: the
        // cleanup here and the grandparent lookup later.
        ExecutionEntity parentExecutionEntity = executionEntity.getParent();
        //判断是否是多实例节点
        if (currentBehavior instanceof MultiInstanceActivityBehavior) {
            //如果是多实例节点，删除多实例子节点，然后跳转
            executionEntityManager.deleteChildExecutions(parentExecutionEntity, "", false);
            // After its children are deleted, the parent is no longer marked as a multi-instance
            // root and is set active again, then persisted with update.
            parentExecutionEntity.setMultiInstanceRoot(false);
            parentExecutionEntity.setActive(true);
            executionEntityManager.update(parentExecutionEntity);
        } else {
            //如果不是多实例节点，直接删除任务实例
            taskService.deleteTask(taskEntity, true);
            // Ends the task in history, timestamped with DateUtils.getDate().
            HistoryManager historyManager = CommandContextUtil.getHistoryManager();
            historyManager.recordTaskEnd(taskEntity, executionEntity, null, "", DateUtils.getDate());
            String activityInstanceId = executionEntity.getActivityId();
            // Activity history is ended only when the execution has an activity id.
            if (activityInstanceId != null) {
                CommandContextUtil.getActivityInstanceEntityManager(commandContext).recordActivityEnd(executionEntity, "");
            }
        }

        //跳转到目标节点
        FlowElement targetFlowElement = process.getFlowElement(request.getTargetNode());
        //设置目标节点到当前执行流中，然后触发流继续
        executionEntity.setCurrentFlowElement(targetFlowElement);

        FlowableEngineAgenda flowableEngineAgenda = CommandContextUtil.getAgenda();
        //非多实例节点，直接继续流程
        if (!(currentBehavior instanceof MultiInstanceActivityBehavior)) {
            // In the single-instance case, the task's own execution, now pointing at the target,
            // is the one that continues.
            flowableEngineAgenda.planContinueProcessInCompensation(executionEntity);
        } else {
            //多实例节点，获取父节点的父节点，然后取其中第一个子执行流触发流继续
            ExecutionEntity rootExecutionEntity = parentExecutionEntity.getParent();
            List executionEntities =
                    executionEntityManager.findChildExecutionsByParentExecutionId(rootExecutionEntity.getId());
            // If the grandparent has no child executions, no continuation is planned.
            if (executionEntities.size() > 0) {
                ExecutionEntity oneExecutionEntity = (ExecutionEntity) executionEntities.get(0);
                oneExecutionEntity.setCurrentFlowElement(targetFlowElement);
                flowableEngineAgenda.planContinueProcessInCompensation(oneExecutionEntity);
            }
        }
        return null;
    }

}
