package org.jeecg.modules.bpm.cmd.assertion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.Execution;
import org.jeecg.common.util.oConvertUtils;

/**
 * The model walks that the rollback, reject and import commands rest on. A special gateway is a
 * parallel or inclusive gateway that forks; its nodes are those between it and its join, the join
 * included.
 */
public class FlowUtils {

    private FlowUtils() {
    }

    /** Whether the source can be reached from the target by following the flows forward. */
    public static boolean isReachable(Process process, FlowNode target, FlowNode source) {
        if (target == null || source == null) {
            return false;
        }
        Set<String> seen = new HashSet<>();
        Deque<FlowElement> todo = new ArrayDeque<>(next(process, target));
        while (!todo.isEmpty()) {
            FlowElement element = todo.pop();
            if (element.getId().equals(source.getId())) {
                return true;
            }
            if (seen.add(element.getId())) {
                todo.addAll(next(process, element));
            }
        }
        return false;
    }

    /** The elements after one: its flows' targets, a sub-process's start, a sub-process end's way out. */
    private static List<FlowElement> next(Process process, FlowElement element) {
        List<FlowElement> next = new ArrayList<>();
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                FlowElement target = process.getFlowElement(flow.getTargetRef(), true);
                if (target != null) {
                    next.add(target);
                }
            }
        }
        if (element instanceof SubProcess) {
            ((SubProcess) element).getFlowElements().stream().filter(e -> e instanceof StartEvent).forEach(next::add);
        }
        if (element instanceof EndEvent && element.getSubProcess() != null) {
            next.add(element.getSubProcess());
        }
        return next;
    }

    /**
     * The ids the move works on, source then target: a node inside a multi-instance sub-process
     * stands for that sub-process unless both ends share it.
     */
    public static String[] getRealActivityIds(FlowNode source, FlowNode target) {
        SubProcess sourceScope = multiInstanceScope(source);
        SubProcess targetScope = multiInstanceScope(target);
        if (sourceScope != null && targetScope != null && sourceScope.getId().equals(targetScope.getId())) {
            return new String[] {source.getId(), target.getId()};
        }
        return new String[] {sourceScope == null ? source.getId() : sourceScope.getId(),
            targetScope == null ? target.getId() : targetScope.getId()};
    }

    private static SubProcess multiInstanceScope(FlowElement element) {
        SubProcess outer = null;
        for (SubProcess sub = element.getSubProcess(); sub != null; sub = sub.getSubProcess()) {
            if (sub.getLoopCharacteristics() != null) {
                outer = sub;
            }
        }
        return outer;
    }

    /** Each forking parallel or inclusive gateway with the nodes up to its join. */
    public static Map<String, Set<String>> getSpecialGatewayNodes(Process process) {
        Map<String, Set<String>> gateways = new LinkedHashMap<>();
        for (FlowElement element : allElements(process.getFlowElements())) {
            if (isFork(element)) {
                gateways.put(element.getId(), blockNodes(process, (Gateway) element).keySet());
            }
        }
        return gateways;
    }

    private static List<FlowElement> allElements(Collection<FlowElement> elements) {
        List<FlowElement> all = new ArrayList<>();
        for (FlowElement element : elements) {
            all.add(element);
            if (element instanceof FlowElementsContainer) {
                all.addAll(allElements(((FlowElementsContainer) element).getFlowElements()));
            }
        }
        return all;
    }

    private static boolean isSpecial(FlowElement element) {
        return element instanceof ParallelGateway || element instanceof InclusiveGateway;
    }

    private static boolean isFork(FlowElement element) {
        return isSpecial(element) && ((Gateway) element).getOutgoingFlows().size() > 1;
    }

    private static boolean isJoin(FlowElement element) {
        return isSpecial(element) && ((Gateway) element).getIncomingFlows().size() > 1;
    }

    /** The nodes between a fork and its join (value true marks the join), nested forks counted. */
    private static Map<String, Boolean> blockNodes(Process process, Gateway fork) {
        Map<String, Boolean> nodes = new LinkedHashMap<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        next(process, fork).forEach(e -> todo.push(new Object[] {e, 0}));
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Object[] item = todo.pop();
            FlowElement element = (FlowElement) item[0];
            int depth = (Integer) item[1];
            if (!seen.add(element.getId() + "@" + depth)) {
                continue;
            }
            if (isJoin(element)) {
                if (depth == 0) {
                    nodes.put(element.getId(), true);
                    continue;
                }
                depth--;
            }
            if (isFork(element)) {
                depth++;
            }
            nodes.putIfAbsent(element.getId(), false);
            for (FlowElement after : next(process, element)) {
                todo.push(new Object[] {after, depth});
            }
        }
        return nodes;
    }

    /** Fills the gateways each id stands in, the outer first, the nearest last. */
    public static void findSpecialGateways(String sourceId, String targetId, Map<String, Set<String>> specialGatewayNodes,
        List<String> sourceInSpecialGatewayList, List<String> targetInSpecialGatewayList) {
        List<String> outerFirst = specialGatewayNodes.keySet().stream()
            .sorted((a, b) -> specialGatewayNodes.get(b).size() - specialGatewayNodes.get(a).size()).collect(Collectors.toList());
        for (String gateway : outerFirst) {
            if (specialGatewayNodes.get(gateway).contains(sourceId)) {
                sourceInSpecialGatewayList.add(gateway);
            }
            if (specialGatewayNodes.get(gateway).contains(targetId)) {
                targetInSpecialGatewayList.add(gateway);
            }
        }
    }

    /** The first level where the two lists differ; -1 when they are the same. */
    public static int getDiffSpecialGatewayLevel(List<String> source, List<String> target) {
        int shorter = Math.min(source.size(), target.size());
        for (int i = 0; i < shorter; i++) {
            if (!source.get(i).equals(target.get(i))) {
                return i;
            }
        }
        return source.size() == target.size() ? -1 : shorter;
    }

    /**
     * The executions to move: the task's own when only its node moves, else every execution on
     * the given nodes (a multi-instance node by its root).
     */
    public static List<Execution> getRealExecutions(CommandContext commandContext, String processInstanceId,
        String taskExecutionId, String sourceRealActivityId, Set<String> activityIds) {
        ExecutionEntityManager manager = CommandContextUtil.getExecutionEntityManager(commandContext);
        ExecutionEntity own = manager.findById(taskExecutionId);
        List<Execution> executions = new ArrayList<>();
        if (activityIds.size() == 1 && sourceRealActivityId.equals(own.getActivityId())) {
            executions.add(own);
            return executions;
        }
        for (ExecutionEntity execution : manager.findChildExecutionsByProcessInstanceId(processInstanceId)) {
            ExecutionEntity parent = execution.getParent();
            boolean underSameNode = parent != null && parent.getActivityId() != null && activityIds.contains(parent.getActivityId());
            if (execution.getActivityId() != null && activityIds.contains(execution.getActivityId()) && !underSameNode) {
                executions.add(execution);
            }
        }
        return executions;
    }

    /**
     * After a move into a fork's block, the other branches of each join from the given gateway
     * inwards are marked as arrived (inactive executions at the join), so the join passes when
     * the moved branch comes.
     */
    public static void handleSpecialGateway(CommandContext commandContext, List<Execution> movedExecutions, Process process,
        List<String> targetInSpecialGatewayList, String targetRealSpecialGateway) {
        ExecutionEntityManager manager = CommandContextUtil.getExecutionEntityManager(commandContext);
        ExecutionEntity processInstance = manager.findById(movedExecutions.get(0).getProcessInstanceId());
        int from = targetInSpecialGatewayList.indexOf(targetRealSpecialGateway);
        for (String gateway : targetInSpecialGatewayList.subList(from, targetInSpecialGatewayList.size())) {
            Map<String, Boolean> block = blockNodes(process, (Gateway) process.getFlowElement(gateway, true));
            String joinId = block.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).findFirst().orElse(null);
            if (joinId == null) {
                continue;
            }
            FlowNode join = (FlowNode) process.getFlowElement(joinId, true);
            for (int i = 1; i < join.getIncomingFlows().size(); i++) {
                ExecutionEntity arrived = manager.createChildExecution(processInstance);
                arrived.setCurrentFlowElement(join);
                arrived.setActive(false);
            }
        }
    }

    /** A name is given and names no path. */
    public static void validateFileName(String fileName) {
        Assertions.assertNotEmpty("文件名不能为空", fileName);
        Assertions.assertFalse("文件名不合法", fileName.contains("..") || fileName.contains("/") || fileName.contains("\\"));
    }

    public static boolean isBpmnFile(String fileName) {
        String name = oConvertUtils.getString(fileName).toLowerCase();
        return name.endsWith(".bpmn") || name.endsWith(".bpmn20.xml") || name.endsWith(".xml");
    }
}
