/*
 * Decides whether completing a Flowable user task finishes its multi-instance (countersign) node,
 * and answers node-type questions from the BPMN model. isLastCountersignInstance first confirms
 * the node is multi-instance; isLastInstance then takes the loop flag from isSequential2 and the
 * completion ratio from getCompletionThreshold, and compares both with the nrOf* loop variables
 * read by getIntVariable. Each check reloads the BpmnModel of the process definition, and nothing
 * is kept between calls. Inside the last-instance check every failure ends in false, and a
 * threshold that can't be parsed becomes 1.0.
 */
package org.jeecg.modules.extbpm.util;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.api.Task;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.util.BpmProcessXmlUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 会签检查
 */
@Component("countersignCheckUtils")
@Slf4j
public class CountersignChecker {

    /**
     * repositoryService supplies BPMN models, runtimeService supplies executions and variables,
     * and taskService supplies the open tasks of a node.
     */
    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeService runtimeService;

    @Autowired
    private ActivitiService activitiService;

    @Autowired
    protected TaskService taskService;

    /**
     * True only when the task is on a multi-instance node and isLastInstance judges it the last
     * one to finish; the log marks this as the point to ask the user for countersign assignees.
     * Any exception is logged and gives false.
     */
    public boolean isLastCountersignInstance(String taskId) {
        try {
            Task task = activitiService.getTask(taskId);
            String processInstanceId = task.getProcessInstanceId();
            boolean isCurrentNodeMultiInstance = isCountersignTask(taskId);
            if (!isCurrentNodeMultiInstance) {
                return false;
            }
            if (!isLastInstance(processInstanceId, task.getTaskDefinitionKey(), taskId, task.getExecutionId())) {
                log.info("【会签检查】会签节点中间实例，跳过下一节点检查");
                return false;
            } else {
                log.info("【会签检查】当前是会签节点的最后一个实例，需要提示用户选择会签人员！");
                return true;
            }
        } catch (Exception e) {
            log.error("【会签验证】检查会签节点处理人时发生异常", e);
            return false;
        }
    }

    /**
     * 使用 execution 与 taskDefinitionKey 判定当前任务是否为会签节点的最后一个实例；异常时返回 false。
     */
    private boolean isLastInstance(String processInstanceId, String activityId, String currentTaskId, String currentChildExecId) {
        try {
            // 读取是否为并行(false)或串行(true)
            boolean sequential = isSequential2(processInstanceId, activityId);
            if (sequential) {
                // 串行：本实例结束前 nrOfCompletedInstances + 1 后是否达到 nrOfInstances
                Integer nrOfInstances = getIntVariable(currentChildExecId, "nrOfInstances");
                Integer nrOfCompletedInstances = getIntVariable(currentChildExecId, "nrOfCompletedInstances");
                // loopCounter is zero-based, so with nrOfInstances 3 the instance with counter 2
                // is last. nrOfInstances - 1 unboxes to int, so the == below compares numbers, not
                // Integer identity; a missing variable is null and makes that check false.
                Integer myCounter = getIntVariable(currentChildExecId, "loopCounter");

                // 1) 基于计数判定
                boolean lastByCounter = (myCounter != null) && (nrOfInstances != null) && (myCounter == nrOfInstances - 1);

                // 2) 基于完成度阈值判定
                double seqThreshold = getCompletionThreshold(processInstanceId, activityId);
                // Thresholds outside (0, 1] fall back to 1.0, including the value just above 1.0
                // that a "> 1" condition produces.
                if (seqThreshold <= 0 || seqThreshold > 1) seqThreshold = 1.0;
                boolean ratioReach = false;
                if (nrOfInstances != null && nrOfCompletedInstances != null && nrOfInstances > 0) {
                    // The current instance counts as already completed: 1 of 3 done with threshold
                    // 0.5 gives 2/3 ≈ 0.67, so ratioReach is true.
                    double afterRatio = (nrOfCompletedInstances + 1.0) / nrOfInstances; // 当前实例结束后的完成度
                    ratioReach = afterRatio >= seqThreshold;
                }

                // 满足任一条件即可认为是最后一个实例
                boolean isLast = lastByCounter || ratioReach;

                log.info("【会签检查】activityId={} 分支=串行 total={} completed={} loopCounter={} lastByCounter={} 阈值={} ratioReach={} 判定={}",
                        activityId, nrOfInstances, nrOfCompletedInstances, myCounter, lastByCounter, seqThreshold, ratioReach, isLast);
                return isLast;
            }

            // 并行逻辑
            List<Execution> execs = runtimeService.createExecutionQuery()
                    .processInstanceId(processInstanceId)
                    .activityId(activityId)
                    .list();

            // With no execution at the activity there are no counters to read, so the answer is
            // false.
            if (execs == null || execs.isEmpty()) {
                log.info("【会签检查】未找到活动执行 activityId={}", activityId);
                return false;
            }

            // Loop variables are read from the parent of the first execution found, or from that
            // execution if it has no parent. In Flowable's parallel multi-instance, that parent
            // holds nrOfInstances and the related counters.
            Execution any = execs.get(0);
            Execution parent = any.getParentId() == null ? null :
                    runtimeService.createExecutionQuery().executionId(any.getParentId()).singleResult();
            String varScopeExecId = (parent != null) ? parent.getId() : any.getId();

            Integer nrOfInstances = getIntVariable(varScopeExecId, "nrOfInstances");
            Integer nrOfActiveInstances = getIntVariable(varScopeExecId, "nrOfActiveInstances");
            Integer nrOfCompletedInstances = getIntVariable(varScopeExecId, "nrOfCompletedInstances");

            // Counts the open tasks of this node in the process, leaving out the current task by
            // id, so zero means only the current task remains.
            long otherActiveCount = taskService.createTaskQuery()
                    .processInstanceId(processInstanceId)
                    .taskDefinitionKey(activityId)
                    .list()
                    .stream()
                    .filter(t -> !t.getId().equals(currentTaskId))
                    .count();

            // Subtracting one predicts the active count after this instance ends; for example,
            // active 1 gives 0, which means last. A missing value becomes -1, so lastByActiveZero
            // stays false.
            int afterActive = (nrOfActiveInstances == null) ? -1 : (nrOfActiveInstances - 1);
            boolean lastByActiveZero = (afterActive == 0);

            double threshold = getCompletionThreshold(processInstanceId, activityId);
            if (threshold <= 0 || threshold > 1) threshold = 1.0;

            boolean ratioReach = false;
            if (nrOfInstances != null && nrOfCompletedInstances != null && nrOfInstances > 0) {
                double afterRatio = (nrOfCompletedInstances + 1.0) / nrOfInstances;
                ratioReach = afterRatio >= threshold;
            }

            boolean lastByQuery = (otherActiveCount == 0);
            // Any one signal is enough: with 4 instances, 1 completed and threshold 0.5, (1 + 1) /
            // 4 = 0.5 reaches it even while other tasks are still open.
            boolean isLast = lastByActiveZero || ratioReach || lastByQuery;

            log.info("【会签检查】activityId={} 总={} 活跃={} 完成={} afterActive={} 阈值={} ratioReach={} otherActive={} 判定={}",
                    activityId, nrOfInstances, nrOfActiveInstances, nrOfCompletedInstances, afterActive, threshold, ratioReach, otherActiveCount, isLast);
            return isLast;
        } catch (Exception e) {
            log.error("【会签检查】判定最后一个会签实例异常，返回 false", e);
            return false;
        }
    }




    /** 读取 BPMN 的 loopCharacteristics.isSequential() */
    private boolean isSequential2(String processInstanceId, String activityId) {
        // A missing process instance, a non-user-task element, no loop characteristics or any
        // exception all give false, which means parallel.
        try {
            org.flowable.engine.runtime.ProcessInstance pi =
                    runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            if (pi == null) return false;
            org.flowable.bpmn.model.BpmnModel model =
                    repositoryService.getBpmnModel(pi.getProcessDefinitionId());
            // The true flag also searches nested subprocesses.
            org.flowable.bpmn.model.FlowElement fe =
                    model.getMainProcess().getFlowElement(activityId, true);
            if (!(fe instanceof org.flowable.bpmn.model.UserTask ut)) return false;

            // 只看 loopCharacteristics.isSequential()
            if (ut.getLoopCharacteristics() == null) return false;
            return Boolean.TRUE.equals(ut.getLoopCharacteristics().isSequential());
        } catch (Exception e) {
            log.warn("【会签检查】解析 sequential 标志失败，按并行处理", e);
            return false;
        }
    }




    /** 从 completionCondition 解析 nrOfCompletedInstances/nrOfInstances 的阈值；支持 >= 或 > 两种写法（> 取阈值之上的下一个数，调用处按 >= 比较） */
    private double getCompletionThreshold(String processInstanceId, String activityId) {
        try {
            // The result is 1.0, meaning every instance must complete, whenever the instance, user
            // task, loop characteristics or condition is missing.
            org.flowable.engine.runtime.ProcessInstance pi =
                    runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
            if (pi == null) return 1.0;
            org.flowable.bpmn.model.BpmnModel model =
                    repositoryService.getBpmnModel(pi.getProcessDefinitionId());
            org.flowable.bpmn.model.FlowElement fe =
                    model.getMainProcess().getFlowElement(activityId, true);
            if (!(fe instanceof org.flowable.bpmn.model.UserTask ut)) return 1.0;

            if (ut.getLoopCharacteristics() == null || ut.getLoopCharacteristics().getCompletionCondition() == null)
                return 1.0;

            // 兼容 Expression 与 String
            Object completionCondition = ut.getLoopCharacteristics().getCompletionCondition();
            String expr = null;
            if (completionCondition instanceof org.flowable.common.engine.api.delegate.Expression expression) {
                expr = expression.getExpressionText();
            } else if (completionCondition instanceof String s) {
                expr = s;
            }
            if (expr == null) return 1.0;

            // 去空白
            String normalized = expr.replaceAll("\\s+", "");

            // 形式1：nrOfCompletedInstances/nrOfInstances >= 0.5 或 > 0.5
            java.util.regex.Matcher m =
                    java.util.regex.Pattern.compile("nrOfCompletedInstances/nrOfInstances(>=|>)([0-9]*\\.?[0-9]+)")
                            .matcher(normalized);
            // Whitespace is stripped and find() matches anywhere, so a ${...} wrapper makes no
            // difference. For "> 0.5", Math.nextUp gives the smallest double above 0.5, so the
            // caller's >= acts as a strict >. For example, "${nrOfCompletedInstances /
            // nrOfInstances >= 0.6}" yields 0.6.
            if (m.find()) return ">".equals(m.group(1)) ? Math.nextUp(Double.parseDouble(m.group(2))) : Double.parseDouble(m.group(2));

            // 形式2：nrOfCompletedInstances >= nrOfInstances * 0.5
            m = java.util.regex.Pattern.compile("nrOfCompletedInstances(>=|>)nrOfInstances\\*([0-9]*\\.?[0-9]+)")
                    .matcher(normalized);
            // The multiplied form follows the same rule. The operand order must match exactly, and
            // "==" or a reversed comparison falls through to 1.0.
            if (m.find()) return ">".equals(m.group(1)) ? Math.nextUp(Double.parseDouble(m.group(2))) : Double.parseDouble(m.group(2));

            return 1.0;
        } catch (Exception e) {
            log.warn("【会签检查】解析 completionCondition 失败，使用默认 1", e);
            return 1.0;
        }
    }



    /** 取整型流程变量，兼容 null/非数字 */
    private Integer getIntVariable(String execId, String varName) {
        // Numbers are narrowed with intValue, which drops fractions and high bits. Other values
        // are parsed from their text, and a missing variable or non-numeric text gives null.
        // Exceptions from getVariable itself are not caught here.
        Object v = runtimeService.getVariable(execId, varName);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? null : Integer.parseInt(v.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 判断当前节点是否为会签
     */
    public boolean isCountersignTask(String taskId) {
        // An id that oConvertUtils.isEmpty rejects returns false before any engine lookup.
        if (oConvertUtils.isEmpty(taskId)) {
            return false;
        }
        Task task = activitiService.getTask(taskId);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        // 判断当前节点是否为多实例节点
        return BpmProcessXmlUtil.isMultiInstance(bpmnModel, task.getTaskDefinitionKey());
    }



    /**
     * 判断流程定义中的节点是否为会签节点
     */
    public boolean isCountersignNode(String processDefinitionId, String nodeKey) {
        return BpmProcessXmlUtil.isCountersignNode(repositoryService.getBpmnModel(processDefinitionId), nodeKey);
    }

    /**
     * True for any flow element found under nodeKey that is not a UserTask. An empty key, a
     * missing model or an unknown node all give false, so false does not prove the node is a user
     * task.
     */
    public boolean isNonUserTaskNode(String processDefinitionId, String nodeKey) {
        if (oConvertUtils.isEmpty(nodeKey)) {
            return false;
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        if (bpmnModel == null) {
            return false;
        }




        // 在主流程 中查找节点
        FlowElement fe = bpmnModel.getMainProcess().getFlowElement(nodeKey, true);

        if (fe == null) {
            return false;
        }
        // 只要不是 UserTask 就算人非节点（ServiceTask、EventGateway、SubProcess 等）
        return !(fe instanceof UserTask);
    }

}
