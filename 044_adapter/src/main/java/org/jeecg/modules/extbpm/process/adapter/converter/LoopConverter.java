/*
 * Converts loop nodes of a process node tree into Flowable BPMN elements. collectLoopBodies must
 * run first: it detaches each loop's first branch body into a map keyed by loop id and clears the
 * loop's branches. For each loop, createPrepareTask emits a service task bound to the prepare
 * delegate expression. createLoopSubProcess builds a sequential multi-instance subprocess that
 * chains the body nodes from start to end and recurses for nested loops. Both methods append node
 * configurations to the caller's shared ExtActProcessNode list.
 */
package org.jeecg.modules.extbpm.process.adapter.converter;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionNode;
import org.jeecg.modules.extbpm.process.adapter.entity.Node;
import org.jeecg.modules.extbpm.process.adapter.usertask.TaskBuilder;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 循环节点转换器
 */
public class LoopConverter {

    /**
     * Type value that marks a loop node; collectBodies and createLoopSubProcess compare
     * node.getType() against it.
     */
    public static final String LOOP_TYPE = "loop";

    public static final String RECORD_TYPE = "record";

    /**
     * Delegate expression placed on every prepare service task; Flowable evaluates it at runtime
     * to find the delegate to call.
     */
    private static final String PREPARE_DELEGATE = "${loopPrepareDelegate}";

    /**
     * 子流程 ID 构造（循环节点 id + "_sub"）
     */
    public static String subProcessId(String loopId) {
        // Example: loop "L1" gives "L1_sub", and the subprocess start, end and flow ids are all
        // built from this prefix.
        return loopId + "_sub";
    }

    /**
     * 扫描树，收集所有 loop 节点与它第一个 conditionNode 的 childNode（循环体入口），
     * 同时把 loop.conditionNodes 置空，避免后续按嵌套节点转换时重复处理
     *
     * @param root 流程根节点
     * @return key=loopId, value=循环体入口（可能为 null，对应"空 loop"）
     */
    public static Map<String, ChildNode> collectLoopBodies(Node root) {
        Map<String, ChildNode> bodies = new LinkedHashMap<>();
        collectBodies(root, bodies);
        return bodies;
    }

    /**
     * Depth-first walk. For a loop node only the first branch's body is kept; any other branches
     * are dropped. For other nodes with branches, each branch node is walked.
     */
    private static void collectBodies(Node node, Map<String, ChildNode> bodies) {
        if (node == null) {
            return;
        }
        if (LOOP_TYPE.equals(node.getType())) {
            ChildNode body = null;
            List<ConditionNode> conditions = node.getConditionNodes();
            if (conditions != null && !conditions.isEmpty()) {
                body = conditions.get(0).getChildNode();
            }
            // A second loop with the same id would overwrite the earlier map entry, since put
            // replaces by key.
            node.setConditionNodes(null);
            // The body may be null, and createLoopSubProcess then produces only a start-to-end
            // flow.
            bodies.put(node.getId(), body);

            // 继续 walk 循环体内的嵌套 loop
            collectBodies(body, bodies);
        } else if (node.getConditionNodes() != null) {
            for (ConditionNode cn : node.getConditionNodes()) {
                collectBodies(cn, bodies);
            }
        }
        // For every node, loops included, childNode is the successor in the chain, so nodes after
        // the loop are walked too.
        collectBodies(node.getChildNode(), bodies);
    }

    // ============= 播种节点 =============

    /**
     * 为循环节点创建 loopPrepareDelegate 播种节点
     *
     * @param node 循环节点
     * @param extActProcessNodes 节点配置列表，新建的节点配置会追加到其中
     * @return ServiceTask
     */
    public static ServiceTask createPrepareTask(ChildNode node, List<ExtActProcessNode> extActProcessNodes) {
        // A missing attr falls back to an empty ChildAttr so the description and config JSON calls
        // below never see null.
        ChildAttr childAttr = node.getAttr() == null ? new ChildAttr() : node.getAttr();
        ServiceTask serviceTask = new ServiceTask();
        // The prepare task reuses the loop node's own id, which is why the subprocess needs the
        // distinct "_sub" id.
        serviceTask.setId(node.getId());
        serviceTask.setName(node.getName());
        serviceTask.setImplementationType("delegateExpression");
        serviceTask.setImplementation(PREPARE_DELEGATE);
        serviceTask.setDocumentation(childAttr.getDescription());

        ExtActProcessNode extActProcessNode = new ExtActProcessNode();
        extActProcessNode.setProcessNodeCode(node.getId());
        extActProcessNode.setProcessNodeName(node.getName());
        extActProcessNode.setNodeConfigJson(JSON.toJSONString(childAttr));
        extActProcessNodes.add(extActProcessNode);
        return serviceTask;
    }

    /**
     * 创建子流程
     *
     * @param node               循环节点
     * @param bodies             key=loopId，value=循环体入口
     * @param extActProcessNodes 节点配置列表
     * @return SubProcess
     */
    public static SubProcess createLoopSubProcess(ChildNode node, Map<String, ChildNode> bodies, List<ExtActProcessNode> extActProcessNodes) {
        String loopId = node.getId();
        String subId = subProcessId(loopId);

        SubProcess sub = new SubProcess();
        sub.setId(subId);
        sub.setName(node.getName());
        sub.setLoopCharacteristics(createLoopCharacteristics(loopId));
        StartEvent subStart = new StartEvent();
        subStart.setId(subId + "_start");
        sub.addFlowElement(subStart);
        EndEvent subEnd = new EndEvent();
        subEnd.setId(subId + "_end");
        sub.addFlowElement(subEnd);

        // Single-element array used as a mutable counter that createSequenceFlow increments,
        // numbering flows _flow1, _flow2 and so on. A nested subprocess gets its own counter but a
        // different subId prefix, so ids don't clash.
        int[] flowIndex = {0};
        String prevId = subStart.getId();

        // 从循环节点对应的循环体入口开始
        ChildNode cursor = bodies.get(loopId);
        // The body is walked as a straight chain through childNode; any node with branches is
        // rejected.
        while (cursor != null) {
            if (cursor.getConditionNodes() != null && !cursor.getConditionNodes().isEmpty()) {
                throw new JeecgBootException("循环节点【" + node.getName() + "】的循环体内暂不支持分支节点【" + cursor.getName() + "】");
            }
            if (LOOP_TYPE.equals(cursor.getType())) {
                ServiceTask innerPrepare = createPrepareTask(cursor, extActProcessNodes);
                // Recursion takes the nested body from the same map, which collectBodies also
                // filled for nested loops. The chain becomes prev -> prepare -> inner subprocess,
                // so the prepare step runs on every outer iteration before the inner loop.
                SubProcess innerSub = createLoopSubProcess(cursor, bodies, extActProcessNodes);

                sub.addFlowElement(innerPrepare);
                sub.addFlowElement(innerSub);
                sub.addFlowElement(createSequenceFlow(subId, flowIndex, prevId, innerPrepare.getId()));
                sub.addFlowElement(createSequenceFlow(subId, flowIndex, innerPrepare.getId(), innerSub.getId()));
                prevId = innerSub.getId();
            } else {
                FlowElement element = convertBodyNode(node, cursor, extActProcessNodes);
                sub.addFlowElement(element);
                sub.addFlowElement(createSequenceFlow(subId, flowIndex, prevId, element.getId()));
                prevId = element.getId();
            }
            cursor = cursor.getChildNode();
        }
        // Closes the chain. For an empty body this is the only flow, start -> end, with id subId +
        // "_flow1".
        sub.addFlowElement(createSequenceFlow(subId, flowIndex, prevId, subEnd.getId()));
        return sub;
    }

    /**
     * 为循环子流程创建顺序多实例配置
     *
     * @param loopId 循环节点 id
     */
    private static MultiInstanceLoopCharacteristics createLoopCharacteristics(String loopId) {
        MultiInstanceLoopCharacteristics loopCharacteristics = new MultiInstanceLoopCharacteristics();
        // Example: loopId "L1" gives the variable "flow:loop:list:L1", whose value is turned into
        // the iteration collection by minFlowUtils.dataIdsToList.
        String listKey = MessageFormat.format("flow:loop:list:{0}", loopId);
        loopCharacteristics.setInputDataItem("${minFlowUtils.dataIdsToList(execution.getVariable('" + listKey + "'))}");
        // Item and index names include the loop id, so a nested loop's variables don't share names
        // with those of the outer loop.
        loopCharacteristics.setElementVariable(MessageFormat.format("flow:loop:item:{0}", loopId));
        loopCharacteristics.setElementIndexVariable(MessageFormat.format("flow:loop:index:{0}", loopId));
        // Sequential: iterations run one after another, not in parallel.
        loopCharacteristics.setSequential(true);
        return loopCharacteristics;
    }

    /**
     * 转换循环体内的单个普通节点
     *
     * @param loopNode 循环节点
     * @param node     循环体内节点
     * @return flow_element
     */
    private static FlowElement convertBodyNode(ChildNode loopNode, ChildNode node, List<ExtActProcessNode> extActProcessNodes) {
        // A null type becomes "" so the contains checks below don't throw, and it ends in the
        // unsupported-node exception.
        String type = node.getType() == null ? "" : node.getType();
        List<ChildNode> single = Collections.singletonList(node);
        if ("service".equals(type)) {
            // Each builder gets a one-element list, and only its first result is used.
            return (FlowElement) TaskBuilder.createServiceTasks(single, extActProcessNodes).get(0);
        } else if ("api".equals(type)) {
            return (FlowElement) TaskBuilder.createDelegateServiceTasks(single, extActProcessNodes).get(0);
        } else if ("aiOrchestration".equals(type)) {
            return (FlowElement) TaskBuilder.createDelegateServiceTasks(single, extActProcessNodes).get(0);
        } else if ("script".equals(type)) {
            return (FlowElement) TaskBuilder.createScriptTasks(single, extActProcessNodes).get(0);
        } else if ("function".equals(type) || type.contains("message") || type.contains("data_")) {
            return (FlowElement) TaskBuilder.createDelegateServiceTasks(single, extActProcessNodes).get(0);
        } else {
            throw new JeecgBootException("循环节点【" + loopNode.getName() + "】的循环体内暂不支持节点【" + node.getName() + "】，只支持数据处理、运算、通知、API、脚本、服务和循环节点");
        }
    }

    private static SequenceFlow createSequenceFlow(String subId, int[] flowIndex, String from, String to) {
        SequenceFlow flow = new SequenceFlow();
        // Pre-increment, so the first flow in a subprocess ends with "_flow1".
        flow.setId(subId + "_flow" + (++flowIndex[0]));
        flow.setSourceRef(from);
        flow.setTargetRef(to);
        return flow;
    }

}
