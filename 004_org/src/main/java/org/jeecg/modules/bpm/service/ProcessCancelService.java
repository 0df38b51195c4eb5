/*
 * Decides whether a running process instance may be cancelled. It answers yes only when the
 * instance is still running, has open tasks, and an open task on the first user-task node is
 * assigned to the user who started the instance. The configuration flag is exposed separately and
 * canCancelProcessInstance never reads it, so callers combine the two.
 */
package org.jeecg.modules.bpm.service;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.jeecg.modules.bpm.config.BpmProcessProperties;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service("processCancelService")
public class ProcessCancelService {
    private final BpmProcessProperties bpmProcessProperties;

    private final RuntimeService runtimeService;
    private final TaskService taskService;
    private final HistoryService historyService;

    public boolean isCancelRestrictionEnabled() {
        return bpmProcessProperties.isCancelRestrictionEnabled();
    }

    public boolean canCancelProcessInstance(String processInstanceId) {
        // 获取流程实例
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId)
                .singleResult();
        if (processInstance == null) {
            return false;
        }

        List<Task> currentTasks = taskService.createTaskQuery()
                .processInstanceId(processInstanceId)
                .list();
        if (CollectionUtils.isEmpty(currentTasks)) {
            return false;
        }

        // 获取流程的第一个任务节点
        List<HistoricActivityInstance> firstNode = historyService.createHistoricActivityInstanceQuery()
                .processInstanceId(processInstanceId)
                .activityType("userTask")
                .orderByHistoricActivityInstanceStartTime().asc()
                .list();
        // History is sorted by start time ascending, so element 0 is the earliest user task the
        // instance reached. If the flow later loops back, it still names the original first node.
        if (CollectionUtils.isEmpty(firstNode)) {
            return false;
        }

        // 获取流程第一个节点ID
        String firstTaskNodeId = firstNode.get(0).getActivityId();

        // 获取流程发起人
        String processStarter = processInstance.getStartUserId();

        // 找到处于第一个节点的当前任务，检查其处理人是否为发起人
        for (Task task : currentTasks) {
            // Returns on the first open task found on that node. If several tasks sit there at
            // once, only the first in query order decides the result.
            if (task.getTaskDefinitionKey().equals(firstTaskNodeId)) {
                String currentAssignee = task.getAssignee();
                // Example: with starter alice, a task assigned to alice gives true. An unassigned
                // task (null or empty) or one assigned to bob gives false.
                return StringUtils.isNotEmpty(currentAssignee) && currentAssignee.equals(processStarter);
            }
        }
        return false;
    }
}
