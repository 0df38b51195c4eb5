/*
 * Decides whether a task belongs to a multi-instance (countersign) user task and, if so, whether
 * completing it will finish that node, so that choosing the next handlers happens only at the last
 * instance. isLastCountersignInstance first calls isMultiInstanceTask, which reads the deployed
 * BPMN XML. It then calls isLastInstanceOfActivity, which combines the engine's multi-instance
 * counters, the node's completionCondition threshold from parseCompletionThreshold, and a count of
 * the node's other open tasks. Errors raised inside those two checks are logged and reported as
 * false rather than thrown. isNotUserTask answers a separate question from the parsed BPMN model.
 */
package org.jeecg.modules.extbpm.util;

import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StreamUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.assignee.SignTaskXmlUtil;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 会签节点检查工具类
 * 
 * 功能说明：
 * 用于检测流程中是否存在会签节点，以及判断当前是否是会签节点的最后一个实例。
 * 主要用于会签节点的处理人选择逻辑，确保只有在会签节点的最后一个实例完成时，
 * 才执行后续的处理人选择操作。
 * 
 */
@Slf4j
@Component("countersignCheckUtils")
public class CountersignCheckUtils {
    
    /**
     * 仓库服务，用于获取流程定义和资源
     */
    @Autowired
    protected RepositoryService repositoryService;
    
    /**
     * 运行时服务，用于查询流程实例和执行
     */
    @Autowired
    protected RuntimeService runtimeService;
    
    /**
     * 活动服务，用于获取任务
     */
    @Autowired
    private ActivitiService activitiService;
    
    /**
     * 任务服务，用于查询和管理任务
     */
    @Autowired
    protected TaskService taskService;
    
    /**
     * 是否是会签节点的最后一个实例
     * 
     * 实现原理：
     * 1. 检查当前任务是否是多实例任务
     * 2. 如果是多实例任务，检查是否是最后一个实例
     * 3. 通过流程变量或节点结束条件判断是否是最后一个实例
     * 
     * @param taskId 任务id
     * @return true表示是最后一个实例，false表示不是
     */
    public boolean isLastCountersignInstance(String taskId) {
        try {
            // A missing task makes the next line throw, and the catch below turns that into false.
            // The same happens for any error from isMultiInstanceTask, which loads the task again
            // by the same id.
            Task task = activitiService.getTask(taskId);
            String processInstanceId = task.getProcessInstanceId();
            boolean isCurrentNodeMultiInstance = isMultiInstanceTask(taskId);
            if (!isCurrentNodeMultiInstance) {
                // 非会签节点直接返回 false
                return false;
            }
            // The task definition key is the node's activity id, which is what the execution and
            // task queries below filter on.
            if (!isLastInstanceOfActivity(processInstanceId, task.getTaskDefinitionKey(), taskId)) {
                log.info("【会签检查】会签节点中间实例，跳过下一节点检查");
                return false;
            }
            log.info("【会签检查】当前是会签节点的最后一个实例，需要提示用户选择会签人员！");
            return true;
        } catch (Exception e) {
            log.error("【会签验证】检查会签节点处理人时发生异常", e);
            return false; // 异常时默认不是最后实例（保守策略）
        }
    }

    /**
     * 判断给定会签节点实例是否是该节点(activityId)的最后一个实例
     * 本实现综合多种判定点：
     *  - 活动总实例数（多实例）：nrOfInstances
     *  - 当前活动中（包含本任务）数量：nrOfActiveInstances
     *  - 完成数量：nrOfCompletedInstances
     *  - 当前查询到的其它活跃任务数量（用于二次校验）
     *  - 解析流程定义中的 completionCondition（若是形如完成率阈值），以便更准确判断
     * 判定逻辑：
     *  L1: nrOfActiveInstances(当前) - 1 == 0  （后续无活跃实例）
     *  或  L2: (nrOfCompletedInstances + 1) / nrOfInstances ≥ 完成率阈值 (默认 1.0)
     *  或  L3: 其它该 activity 的活动任务数 == 0
     * 任一成立即视为“最后一个”
     * @param processInstanceId 流程实例ID
     * @param activityId 节点ID
     * @param currentTaskId 当前任务ID
     * @return true=最后一个实例
     */
    private boolean isLastInstanceOfActivity(String processInstanceId, String activityId, String currentTaskId) {
        try {
            // Lists the executions currently at this node in this process instance; when none are
            // found the node cannot be judged and false is returned.
            List<Execution> execs = runtimeService.createExecutionQuery()
                    .processInstanceId(processInstanceId)
                    .activityId(activityId)
                    .list();
            if (execs == null || execs.isEmpty()) {
                log.info("【会签检查】未找到活动执行 activityId={}", activityId);
                return false;
            }
            // 任取一个执行，有父执行时从父执行读取多实例变量
            Execution any = execs.get(0);
            // The counters are read from the parent of the first execution when it has one,
            // otherwise from that execution itself; the other listed executions are not consulted.
            Execution parent = any.getParentId() == null ? null : runtimeService.createExecutionQuery().executionId(any.getParentId()).singleResult();
            String varScopeExecId = parent != null ? parent.getId() : any.getId();

            // getIntVariable yields null when a counter is absent or not numeric, and each check
            // below that needs that counter then stays false.
            Integer nrOfInstances = getIntVariable(varScopeExecId, "nrOfInstances");
            Integer nrOfActiveInstances = getIntVariable(varScopeExecId, "nrOfActiveInstances");
            Integer nrOfCompletedInstances = getIntVariable(varScopeExecId, "nrOfCompletedInstances");

            // 当前活跃任务数量
            List<Task> activeTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey(activityId).list();
            // Counts open tasks of the same node other than the current one, e.g. three open tasks
            // including this one give 2.
            int otherActiveCount = (int) activeTasks.stream().filter(t -> !t.getId().equals(currentTaskId)).count();

            // L1
            int afterActive = nrOfActiveInstances == null ? -1 : nrOfActiveInstances - 1;
            // L1 treats the current task as about to finish: 1 active instance gives afterActive 0
            // and a last-instance result, 3 gives 2. A missing counter becomes -1, so this check
            // can then only fail.
            boolean lastByActiveZero = afterActive == 0;

            // 尝试解析完成阈值（completionCondition），超出 (0,1] 时取 1.0
            double threshold = parseCompletionThreshold(processInstanceId, activityId);
            // A threshold of zero or below, or above one (for example nextUp of 1 from a "> 1"
            // condition), is reset to 1, which means every instance must complete.
            if (threshold <= 0 || threshold > 1d) {
                threshold = 1d;
            }
            // L2
            boolean ratioReach = false;
            if (nrOfInstances != null && nrOfCompletedInstances != null && nrOfInstances > 0) {
                // Counts the current task as already completed: with 5 instances, 2 completed and
                // a 0.6 threshold, (2+1)/5 = 0.6 reaches it, while with 1 completed, 0.4 does not.
                // A total of zero or a missing counter leaves ratioReach false.
                double afterRatio = (nrOfCompletedInstances + 1d) / nrOfInstances;
                ratioReach = afterRatio >= threshold;
            }
            // L3
            boolean lastByQuery = otherActiveCount == 0;

            // Any single check being true gives true. For example, a 0.6 ratio can mark the third
            // of five instances as last while two other tasks are still open.
            boolean isLast = lastByActiveZero || ratioReach || lastByQuery;
            log.info("【会签检查】activityId={} 总={} 活跃={} 完成={} afterActive={} 阈值={} ratioReach={} otherActive={} 判定={}",
                activityId, nrOfInstances, nrOfActiveInstances, nrOfCompletedInstances, afterActive, threshold, ratioReach, otherActiveCount, isLast);
            return isLast;
        } catch (Exception e) {
            log.error("【会签检查】判定最后一个会签实例异常，返回 false", e);
            return false; // 异常走保守策略
        }
    }

    /**
     * 解析多实例节点完成条件（仅支持形如 nrOfCompletedInstances/nrOfInstances >= X 或 nrOfCompletedInstances >= nrOfInstances * X，> 时取 X 之上的下一个数，调用处按 >= 比较）
     * 获取不到或解析失败返回 1.0（等同于最后一个才完成）
     */
    private double parseCompletionThreshold(String processInstanceId, String activityId) {
        try {
            // If the instance is no longer running the query returns null and the default
            // threshold 1 applies.
            ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            if (pi == null) return 1d;
            BpmnModel model = repositoryService.getBpmnModel(pi.getProcessDefinitionId());
            // The recursive search also finds user tasks inside sub-processes of the main process;
            // anything that is not a user task, or has no loop settings or no condition, yields 1.
            FlowElement fe = model.getMainProcess().getFlowElement(activityId, true);
            if (!(fe instanceof UserTask ut)) return 1d;
            if (ut.getLoopCharacteristics() == null || ut.getLoopCharacteristics().getCompletionCondition() == null) return 1d;
            Object completionCondition = ut.getLoopCharacteristics().getCompletionCondition();
            String expr = null;
            // Accepts the condition as an engine Expression or as a plain string; any other type
            // leaves expr null and yields 1.
            if (completionCondition instanceof Expression) {
                expr = ((Expression) completionCondition).getExpressionText();
            } else if (completionCondition instanceof String) {
                expr = (String) completionCondition;
            }
            if (expr == null) return 1d;
            // 规范化
            String normalized = expr.replaceAll("\\s+", "");
            // 形式1: nrOfCompletedInstances/nrOfInstances>=0.6
            Matcher m = Pattern.compile("nrOfCompletedInstances/nrOfInstances(>=|>)([0-9]*\\.?[0-9]+)").matcher(normalized);
            // Whitespace was removed so that a spaced condition and its compact form match the
            // same pattern. find() lets the match sit inside surrounding ${ } or other text.
            if (m.find()) {
                // A strict ">" becomes the next double above the number, so "> 0.5" under the
                // caller's >= comparison rejects exactly 0.5 but accepts 0.6; ">=" returns the
                // number unchanged. The alternation tries ">=" first, so "=" never stays in front
                // of the number.
                return ">".equals(m.group(1)) ? Math.nextUp(Double.parseDouble(m.group(2))) : Double.parseDouble(m.group(2));
            }
            // 形式2: nrOfCompletedInstances>=nrOfInstances*0.6
            m = Pattern.compile("nrOfCompletedInstances(>=|>)nrOfInstances\\*([0-9]*\\.?[0-9]+)").matcher(normalized);
            // The second form compares the completed count with the total times a factor;
            // "nrOfCompletedInstances>=nrOfInstances*0.5" gives 0.5, the same ratio as the first
            // form.
            if (m.find()) {
                return ">".equals(m.group(1)) ? Math.nextUp(Double.parseDouble(m.group(2))) : Double.parseDouble(m.group(2));
            }
            return 1d; // 无法解析 -> 保守
        } catch (Exception e) {
            log.warn("【会签检查】解析 completionCondition 失败，使用默认 1", e);
            return 1d;
        }
    }

    /**
     * Reads a counter as an Integer: numbers are truncated with intValue, other values are parsed
     * from their text, and null or unparsable values give null rather than an error.
     */
    private Integer getIntVariable(String execId, String varName) {
        Object v = runtimeService.getVariable(execId, varName);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? null : Integer.parseInt(v.toString());
        } catch (Exception ignored) {
            return null;
        }
    }
    
    /**
     * 检查指定任务是否是多实例任务（会签）
     * 
     * 实现原理：
     * 1. 获取任务定义信息
     * 2. 从部署资源中获取流程定义XML
     * 3. 解析XML检查节点是否配置为多实例
     * 
     * 注意事项：
     * 依赖SignTaskXmlUtil.hasMultiInstanceTask方法
     * 
     * @param taskId 任务ID
     * @return true表示是多实例任务，false表示不是
     */
    public boolean isMultiInstanceTask(String taskId) {
        // An empty id answers false without touching the engine; a missing task or definition
        // throws here, since this method has no catch of its own.
        if (oConvertUtils.isEmpty(taskId)) {
            return false;
        }
        Task task = activitiService.getTask(taskId);
        String processkey = task.getProcessDefinitionId();
        ProcessDefinition pd = repositoryService.getProcessDefinition(processkey);
        // Loads the deployed BPMN XML of the task's process definition and lets SignTaskXmlUtil
        // decide, by the task's node key, whether that node is multi-instance.
        InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
        String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);
        return SignTaskXmlUtil.hasMultiInstanceTask(xmlString, task.getTaskDefinitionKey());
    }
    
    /**
     * 判断节点是否非用户任务
     * 
     * 实现原理：
     * 1. 获取BPMN模型
     * 2. 查找指定节点
     * 3. 检查节点类型是否为UserTask
     * 
     * @param processDefinitionId 流程定义ID
     * @param nodeKey 节点key
     * @return true表示是非用户任务，false表示是用户任务或节点不存在
     */
    public boolean isNotUserTask(String processDefinitionId, String nodeKey) {
        // Returns false for user tasks and also whenever the answer cannot be found (empty key, no
        // model, no such node). Only an existing node of another type, such as a gateway or
        // service task, gives true.
        if (oConvertUtils.isEmpty(nodeKey)) {
            return false;
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        if (bpmnModel == null) {
            return false;
        }
        // The search is recursive, so nodes inside sub-processes are found too.
        FlowElement fe = bpmnModel.getMainProcess().getFlowElement(nodeKey, true);
        if (fe == null) {
            return false;
        }
        return !(fe instanceof UserTask);
    }
}
