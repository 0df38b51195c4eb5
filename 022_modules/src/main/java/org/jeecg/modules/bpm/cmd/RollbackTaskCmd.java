/*
 * Moves a running user task back to an earlier activity of the same process, taking split gateways
 * into account. It loads the task and its process model and checks that the current node is a
 * UserTask. It also checks that FlowUtils.isReachable accepts the target and source pair.
 * FlowUtils then maps both nodes to their real activity ids and lists the special gateways that
 * enclose each one. From that nesting the command decides which source activities must move and
 * whether the target's gateway needs extra handling after the move. The matching executions are
 * moved with the runtime service's change-activity-state builder, and the target's real activity
 * id is returned.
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
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;
import org.jeecg.modules.bpm.cmd.assertion.FlowUtils;

public class RollbackTaskCmd implements Serializable, Command<String> {

    /**
     * Supplied by the caller rather than taken from the command context; it carries out the state
     * change once the executions are chosen.
     */
    protected RuntimeService runtimeService;
    protected String taskId;
    protected String targetActivityId;

    public RollbackTaskCmd(RuntimeService runtimeService, String taskId, String targetActivityId) {
        super();
        this.runtimeService = runtimeService;
        this.taskId = taskId;
        this.targetActivityId = targetActivityId;
    }

    public String rollbackTask(CommandContext commandContext){
        // The target id is checked first, before any task or model lookup.
        Assertions.assertNotEmpty("驳回节点ID不能为空",targetActivityId);

        TaskEntity task = CommandContextUtil.getProcessEngineConfiguration().getTaskServiceConfiguration().getTaskService().getTask(taskId);

        Assertions.assertNotEmpty("任务不存在",task);
        String processDefinitionId = task.getProcessDefinitionId();
        Process process = ProcessDefinitionUtil.getProcess(processDefinitionId);
        //获取任务编号
        String taskDefinitionKey = task.getTaskDefinitionKey();
        //获取当前节点元素
        FlowNode sourceFlowElement = (FlowNode) process.getFlowElement(taskDefinitionKey, true);
        // Only user tasks are handled; the element found by the task definition key must be a
        // UserTask.
        if(!(sourceFlowElement instanceof UserTask)){
            Assertions.fail("当前节点不是UserTask对象");
        }
        FlowNode targetFlowElement = (FlowNode) process.getFlowElement(targetActivityId, true);
        // 直线可达的校验
        if(!FlowUtils.isReachable(process,targetFlowElement,sourceFlowElement)){
            Assertions.fail(StrFormatter.format("无法驳回到指定节点,targetActivityId:{}",targetActivityId));
        }
        // Index 0 holds the real source id and index 1 the real target id.
        String[] sourceAndTargetRealActivityId = FlowUtils.getRealActivityIds(sourceFlowElement, targetFlowElement);
        String sourceRealActivityId = sourceAndTargetRealActivityId[0];
        String targetRealActivityId = sourceAndTargetRealActivityId[1];
        // specialGatewayNodes maps a gateway id to a set of activity ids; findSpecialGateways
        // fills the two empty lists with the gateways that enclose the source and the target.
        Map<String, Set<String>> specialGatewayNodes = FlowUtils.getSpecialGatewayNodes(process);
        List<String> sourceInSpecialGatewayList = new ArrayList<>();
        List<String> targetInSpecialGatewayList = new ArrayList<>();
        FlowUtils.findSpecialGateways(sourceRealActivityId, targetRealActivityId, specialGatewayNodes, sourceInSpecialGatewayList, targetInSpecialGatewayList);
        Set<String> sourceRealAcitivtyIds = null;
        String targetRealSpecialGateway = null;
        // Four cases depend on which side sits inside special gateways: neither, only the source,
        // only the target, or both.
        if (targetInSpecialGatewayList.isEmpty() && sourceInSpecialGatewayList.isEmpty()) {
            sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
        } else if (targetInSpecialGatewayList.isEmpty() && !sourceInSpecialGatewayList.isEmpty()) {
            // When only the source is inside gateways, every activity in the set mapped to its
            // first listed gateway is moved.
            sourceRealAcitivtyIds = specialGatewayNodes.get(sourceInSpecialGatewayList.get(0));
        } else if (!targetInSpecialGatewayList.isEmpty() && sourceInSpecialGatewayList.isEmpty()) {
            // When only the target is inside gateways, the source moves alone, and the target's
            // first listed gateway is kept for handling after the move.
            sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
            targetRealSpecialGateway = targetInSpecialGatewayList.get(0);
        } else {
            // When both are inside gateways, the level returned here decides the outcome, and a
            // result of -1 moves only the source activity.
            int diffSpecialGatewayLevel = FlowUtils.getDiffSpecialGatewayLevel(sourceInSpecialGatewayList, targetInSpecialGatewayList);
            if (diffSpecialGatewayLevel == -1) {
                sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
            } else {
                // Example: source list [g1, g2], target list [g1] and level 1 give the activity
                // set of g2 as the source; no target gateway is set, because the target list size
                // equals 1.
                if(sourceInSpecialGatewayList.size() == diffSpecialGatewayLevel){
                    sourceRealAcitivtyIds = Sets.newHashSet(sourceRealActivityId);
                }else{
                    sourceRealAcitivtyIds = specialGatewayNodes.get(sourceInSpecialGatewayList.get(diffSpecialGatewayLevel));
                }
                if(targetInSpecialGatewayList.size() != diffSpecialGatewayLevel){
                    targetRealSpecialGateway = targetInSpecialGatewayList.get(diffSpecialGatewayLevel);
                }
            }
        }

        String processInstanceId = task.getProcessInstanceId();
        // 查找需要移动到目标节点的执行实例
        List<Execution> realExecutions = FlowUtils.getRealExecutions(commandContext, processInstanceId,task.getExecutionId(),
                sourceRealActivityId,sourceRealAcitivtyIds);

        List<String> realExecutionIds = realExecutions.stream().map(Execution::getId).collect(Collectors.toList());

        // All chosen executions are merged onto the single target activity in one state change.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
                .moveExecutionsToSingleActivityId(realExecutionIds, targetRealActivityId).changeState();

        // Gateway handling runs only after the move, and only when a target gateway was chosen
        // above.
        if(targetRealSpecialGateway!=null){
            FlowUtils.handleSpecialGateway(commandContext,realExecutions,process,targetInSpecialGatewayList,targetRealSpecialGateway);
        }
        return targetRealActivityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        return rollbackTask(commandContext);
    }

}
