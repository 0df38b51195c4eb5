/*
 * Sends a user task back to a chosen earlier node, but only if FlowUtils.isReachable accepts the
 * pair. rejectToNode loads the task and its BPMN process, requires the current node to be a
 * UserTask, and resolves the real source and target activity ids. It then compares the entry
 * gateways around source and target. From that it decides which source activities must be pulled
 * back and whether a target gateway needs handling afterwards. It moves the matching executions
 * with Flowable's ChangeActivityStateBuilder, lets FlowUtils.handleSpecialGateway finish the
 * gateway case, and returns the real target id.
 */
package org.jeecg.modules.bpm.cmd;

import cn.hutool.core.text.StrFormatter;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.service.TaskService;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;
import org.jeecg.modules.bpm.cmd.assertion.FlowUtils;

/**
 * 驳回指定节点Command
 */
public class RejectTaskCommand implements Serializable, Command<String> {

    /**
     * 流程服务Service
     */
    protected RuntimeService runtimeService;

    /**
     * 当前任务TaskId
     */
    protected String taskId;

    /**
     * 驳回目标节点ID
     */
    protected String targetActivityId;

    public RejectTaskCommand(RuntimeService runtimeService, String taskId, String targetActivityId) {
        this.runtimeService = runtimeService;
        this.taskId = taskId;
        this.targetActivityId = targetActivityId;
    }

    /**
     * 驳回到指定节点
     */
    public String rejectToNode(CommandContext commandContext) {
        // 校验驳回节点ID是否存在
        Assertions.assertNotEmpty("驳回节点ID不能为空", this.targetActivityId);
        // The task service comes from the engine configuration of the current command context, so
        // the lookup runs inside this command.
        TaskService taskService =
            CommandContextUtil.getProcessEngineConfiguration().getTaskServiceConfiguration().getTaskService();
        // 根据TaskId获取流程
        TaskEntity taskEntity = taskService.getTask(this.taskId);
        Assertions.assertNotEmpty("任务不存在", taskEntity);
        String processDefinitionId = taskEntity.getProcessDefinitionId();
        // Passing true to getFlowElement also searches subprocesses. Because the cast to FlowNode
        // comes before the UserTask check, an element that is not a FlowNode fails with
        // ClassCastException rather than reaching the assertion.
        org.flowable.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processDefinitionId);
        String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
        // 获取当前节点Node
        FlowNode sourceFlowElement = (FlowNode)process.getFlowElement(taskDefinitionKey, true);
        // 校验当前节点是否为用户节点
        if (!(sourceFlowElement instanceof UserTask)) {
            Assertions.fail("当前节点不是UserTask对象");
        }
        // 获取目标节点Node
        FlowNode targetFlowElement = (FlowNode)process.getFlowElement(targetActivityId, true);
        // 校验目标节点是否可驳回
        if (!FlowUtils.isReachable(process, targetFlowElement, sourceFlowElement)) {
            Assertions.fail(StrFormatter.format("无法驳回到指定节点,targetActivityId:{}", this.targetActivityId));
        }
        // 获取在会签节点中实际真实的活动ID
        String[] sourceAndTargetRealActivityId =
            FlowUtils.getRealActivityIds(sourceFlowElement, targetFlowElement);
        // Index 0 holds the source id and index 1 the target id, both as adjusted by FlowUtils.
        String sourceRealActivityId = sourceAndTargetRealActivityId[0];
        String targetRealActivityId = sourceAndTargetRealActivityId[1];

        // 计算相对目标节点的所有入口网关 K:入口网关,V:该入口网关的前置节点
        Map<String, Set<String>> specialGatewayNodes = FlowUtils.getSpecialGatewayNodes(process);
        // 计算sourceRealActivityId在哪些入口网关下 注意,这里是按先后顺序存储的入口网关,遵循离自身近的放在末尾
        List<String> sourceInSpecialGatewayList = new ArrayList<>();
        // 计算targetRealActivityId在哪些入口网关下
        List<String> targetInSpecialGatewayList = new ArrayList<>();
        // 填充上面两个参数
        FlowUtils.findSpecialGateways(sourceRealActivityId, targetRealActivityId, specialGatewayNodes,
            sourceInSpecialGatewayList, targetInSpecialGatewayList);
        // 在'sourceInSpecialGatewayList','targetInSpecialGatewayList'中,只要某一个不为空,那就需要把execution
        // 定位到入口网关上
        // 否则,直接定位到前节点即可

        // 存储前节点数据
        Set<String> sourceRealAcitivtyIds = null;
        String targetRealSpecialGateway = null;
        if (targetInSpecialGatewayList.isEmpty() && sourceInSpecialGatewayList.isEmpty()) {
            // Neither node sits behind an entry gateway, so only the source activity is moved and
            // no gateway handling follows.
            sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
        } else if (targetInSpecialGatewayList.isEmpty() && !sourceInSpecialGatewayList.isEmpty()) {
            // Only the source sits behind gateways. Every predecessor of its first listed gateway
            // is moved, not just the source, and that gateway is the outermost one given the
            // ordering noted above.
            sourceRealAcitivtyIds = specialGatewayNodes.get(sourceInSpecialGatewayList.get(0));
        } else if (!targetInSpecialGatewayList.isEmpty() && sourceInSpecialGatewayList.isEmpty()) {
            sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
            // Only the target sits behind gateways. The source moves alone, and the outermost
            // target gateway is kept for handleSpecialGateway after the move.
            targetRealSpecialGateway = targetInSpecialGatewayList.get(0);
        } else {
            // 计算从外至内差异的会签网关,也就是最小开销计算法
            int diffSpecialGatewayLevel =
                FlowUtils.getDiffSpecialGatewayLevel(sourceInSpecialGatewayList, targetInSpecialGatewayList);
            if (diffSpecialGatewayLevel == -1) {
                // 没有等级差异,两个任务之间的会签节点没有区别
                sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
            } else {
                // If the level is 1 with source list [G1, G2] and target list [G1], the source
                // list size 2 differs from 1, so the predecessors of G2 are moved. The target list
                // size equals 1, so no target gateway is kept.
                if (sourceInSpecialGatewayList.size() == diffSpecialGatewayLevel) {
                    // 说明当前节点的网关层级是较短的一个
                    sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
                } else {
                    sourceRealAcitivtyIds =
                        specialGatewayNodes.get(sourceInSpecialGatewayList.get(diffSpecialGatewayLevel));
                }

                // When the target list is exactly level long, the target has no gateway beyond the
                // shared ones and targetRealSpecialGateway stays null.
                if (targetInSpecialGatewayList.size() != diffSpecialGatewayLevel) {
                    targetRealSpecialGateway = targetInSpecialGatewayList.get(diffSpecialGatewayLevel);
                }
            }
        }

        // 获取流程实例ID
        String processInstanceId = taskEntity.getProcessInstanceId();
        // 找出所有需要驳回节点的executionId
        List<Execution> realExecutions = FlowUtils.getRealExecutions(commandContext,
            processInstanceId, taskEntity.getExecutionId(), sourceRealActivityId, sourceRealAcitivtyIds);
        // The executions found here are kept, because they are also passed to the gateway handling
        // after the move.
        List<String> realExecutionIds =
            realExecutions.stream().map(Execution::getId).collect(Collectors.toList());

        // 执行跳转
        this.runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
            .moveExecutionsToSingleActivityId(realExecutionIds, targetRealActivityId).changeState();

        // 如果targetInSpecialGatewayList,需要再将数据跳转出会签节点
        if (null != targetRealSpecialGateway) {
            FlowUtils.handleSpecialGateway(commandContext, realExecutions, process,
                targetInSpecialGatewayList, targetRealSpecialGateway);
        }

        // 返回实际目标节点ID
        return targetRealActivityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        return rejectToNode(commandContext);
    }
}
