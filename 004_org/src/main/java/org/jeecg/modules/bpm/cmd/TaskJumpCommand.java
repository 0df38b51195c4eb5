/*
 * Makes the task named in a TaskJumpRequest continue at a chosen node of the same process, inside
 * a Flowable command. jumpToNode first clears the current work. For a multi-instance activity it
 * deletes every child of the parent execution and turns the parent back into an active, ordinary
 * execution. Otherwise it deletes the task and records the task and activity end in history. It
 * then points an execution at the target element and plans a continuation on the engine agenda,
 * which the engine runs after the command returns.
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
 * 指定节点跳转Command
 */
public class TaskJumpCommand implements Serializable, Command<Void> {

    private TaskJumpRequest request;

    public TaskJumpCommand(TaskJumpRequest taskJumpRequest) {
        this.request = taskJumpRequest;
    }

    /**
     * 跳转指定节点
     */
    public Void jumpToNode(CommandContext commandContext) {
        // 获取 executionEntityManager
        ExecutionEntityManager executionEntityManager =
            CommandContextUtil.getExecutionEntityManager(commandContext);

        // 获取 taskService
        TaskService taskService =
            CommandContextUtil.getProcessEngineConfiguration().getTaskServiceConfiguration().getTaskService();
        // 获取当前任务
        TaskEntity taskEntity = taskService.getTask(this.request.getTaskId());
        // 获取当前流程实例 executionId
        ExecutionEntity executionEntity = executionEntityManager.findById(taskEntity.getExecutionId());

        // 获得流程实例加载节点的数据对象
        org.flowable.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId());
        // 得到当前节点id
        String currentTaskDefinitionKey = taskEntity.getTaskDefinitionKey();
        // This lookup is not recursive, so only top-level elements are found. An unknown key gives
        // null, and getBehavior then throws NullPointerException.
        Activity currentActivity = (Activity)process.getFlowElement(currentTaskDefinitionKey);

        Object currentBehavior = currentActivity.getBehavior();
        //父实例Id，移除所有子实例数据
        ExecutionEntity parentExecutionEntity = executionEntity.getParent();
        //表示是多实例任务
        if (currentBehavior instanceof MultiInstanceActivityBehavior) {
            // The current execution is a child of this parent, so it is removed along with its
            // siblings, with an empty delete reason and false as the third argument.
            executionEntityManager.deleteChildExecutions(parentExecutionEntity, "", false);
            //设置父实例，可继续执行
            parentExecutionEntity.setMultiInstanceRoot(false);
            //设置可激活
            parentExecutionEntity.setActive(true);
            executionEntityManager.update(parentExecutionEntity);
        } else {
            // History gets the task end with an empty reason and the current time from
            // DateUtils.getDate().
            taskService.deleteTask(taskEntity, true);
            HistoryManager historyManager = CommandContextUtil.getHistoryManager();
            historyManager.recordTaskEnd(taskEntity, executionEntity, "", DateUtils.getDate());
            //若为ActivityTask
            String activityInstanceId = executionEntity.getActivityId();
            // The activity end is recorded only when the execution still holds an activity id.
            if (activityInstanceId != null) {
                CommandContextUtil.getActivityInstanceEntityManager(commandContext).recordActivityEnd(executionEntity, "");
            }
        }

        FlowElement targetFlowElement = process.getFlowElement(this.request.getTargetNode());
        // Only the current element changes here; the actual move happens when the agenda runs the
        // planned operation.
        executionEntity.setCurrentFlowElement(targetFlowElement);
        FlowableEngineAgenda flowableEngineAgenda = CommandContextUtil.getAgenda();
        if (!(currentBehavior instanceof MultiInstanceActivityBehavior)) {
            // In the single-instance case the execution that held the task continues from the
            // target element.
            flowableEngineAgenda.planContinueProcessInCompensation(executionEntity);
        } else {
            //多实例任务从父实例处协调生成新的子实例
            ExecutionEntity rootExecutionEntity = parentExecutionEntity.getParent();
            List<ExecutionEntity> executionEntities =
                executionEntityManager.findChildExecutionsByParentExecutionId(rootExecutionEntity.getId());
            // If the grandparent has no children nothing is planned. Otherwise only the first
            // child returned is moved.
            if (executionEntities.size() > 0) {
                ExecutionEntity oneExecutionEntity = executionEntities.get(0);
                oneExecutionEntity.setCurrentFlowElement(targetFlowElement);
                flowableEngineAgenda.planContinueProcessInCompensation(oneExecutionEntity);
            }
        }

        return null;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        return jumpToNode(commandContext);
    }

}
