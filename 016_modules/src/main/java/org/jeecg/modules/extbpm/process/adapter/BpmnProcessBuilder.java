/*
 * Turns a process definition stored as tree-shaped JSON into BPMN XML. The tree is first flattened
 * into two lists: ordinary nodes and condition (branch) nodes. While flattening, each node gets a
 * parent link (outerNodeId or pid) that later lets an end-of-branch node climb back up to the step
 * after its branch. Nodes are then grouped by type and handed to the task, gateway and event
 * builders. Sequence flows are derived from the same two lists, and everything is passed to
 * ProcessBpmnBuilder to render the XML.
 */
package org.jeecg.modules.extbpm.process.adapter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.SequenceFlow;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.extbpm.process.adapter.usertask.GatewayBuilder;
import org.jeecg.modules.extbpm.process.adapter.usertask.TaskBuilder;
import org.jeecg.modules.extbpm.process.adapter.usertask.EventBuilder;
import org.jeecg.modules.extbpm.process.adapter.usertask.UserTaskBuilder;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionNode;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.Node;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

public class BpmnProcessBuilder {
    /**
     * The JSON objects are mutated in place: the start node is inserted and ids, pids and outer
     * links are rewritten. So the flattened lists must be built before any builder or flow pass
     * reads them.
     */
    public static String toBpmnXml(MyExtActProcess extActProcess, ExtActProcessForm form, List<ExtActProcessNode> nodes, String processName) {
        ProcessData processData = JSON.parseObject(extActProcess.getProcessJson(), ProcessData.class);
        Boolean createStartNode = processData.getCreateStartNode();
        // A null or false flag leaves the tree unchanged. The start node has to be inserted before
        // collection so that it is flattened and wired like any other approver.
        if (ObjectUtils.isNotEmpty(createStartNode) && createStartNode)
            insertStartNode(processData);
        List<ChildNode> childNodes = new ArrayList();
        List<ConditionNode> conditionNodes = new ArrayList();
        // Top-level collection passes an empty nodeId. Nodes on the main chain therefore get an
        // empty outerNodeId, which later resolves to "end".
        if (processData.getChildNode() != null)
            collectChildNodes(null, "", "", processData.getChildNode(), childNodes, conditionNodes);
        if (processData.getConditionNodes() != null)
            collectConditionNodes(null, "", processData.getConditionNodes(), childNodes, conditionNodes);
        // Each node goes into the buckets whose type test it passes, and a node of an unlisted
        // type lands in none of them. Both approver and edit nodes become user tasks.
        List<ChildNode> approvers = childNodes.stream().filter(p -> ("approver".equals(p.getType()) || p.getType().equals("edit"))).collect(Collectors.toList());
        List<ChildNode> serviceTasksChild = childNodes.stream().filter(p -> "service".equals(p.getType())).collect(Collectors.toList());
        // This test uses substring matching, so any type containing "message" or "data_" (for
        // example "data_insert") counts as a delegate call task.
        List<ChildNode> callTasksChild = childNodes.stream().filter(p -> ("function".equals(p.getType()) || p.getType().indexOf("message") > -1 || p.getType().indexOf("data_") > -1)).collect(Collectors.toList());
        List<ChildNode> scriptTasksChild = childNodes.stream().filter(p -> "script".equals(p.getType())).collect(Collectors.toList());
        List<ChildNode> callActivityChild = childNodes.stream().filter(p -> "callActivity".equals(p.getType())).collect(Collectors.toList());
        // Exclusive gateways get no flow pass of their own below. Any flow leaving them here comes
        // from the condition nodes whose pid they are.
        List<ChildNode> exclusiveGatewaysChild = childNodes.stream().filter(p -> ("approve_result".equals(p.getType()) || "exclusive".equals(p.getType()) || "databranch".equals(p.getType()))).collect(Collectors.toList());
        List<ChildNode> parallelGatewaysChild = childNodes.stream().filter(p -> ("polymerize".equals(p.getType()) || "parallel".equals(p.getType()))).collect(Collectors.toList());
        List<ChildNode> inclusiveGatewaysChild = childNodes.stream().filter(p -> ("inclusive".equals(p.getType()) || "inclusive_end".equals(p.getType()))).collect(Collectors.toList());
        List<ChildNode> timerEventChild = childNodes.stream().filter(p -> "timer_event".equals(p.getType())).collect(Collectors.toList());
        Map<String, ChildNode> childNodeMap = approvers.stream().collect(Collectors.toMap(Node::getId, node -> node));
        Map<String, ConditionNode> conditonMap = conditionNodes.stream().collect(Collectors.toMap(Node::getId, node -> node));
        List userTasks = UserTaskBuilder.buildUserTasks(processData, approvers, nodes);
        List exclusiveGateways = GatewayBuilder.createExclusiveGateways(exclusiveGatewaysChild);
        List serviceTasks = TaskBuilder.createServiceTasks(serviceTasksChild, nodes);
        List callTasks = TaskBuilder.createDelegateServiceTasks(callTasksChild, nodes);
        List scriptTasks = TaskBuilder.createScriptTasks(scriptTasksChild, nodes);
        List callActivity = TaskBuilder.createCallActivities(callActivityChild,nodes);
        List parallelGateways = GatewayBuilder.createParallelGateways(parallelGatewaysChild);
        List inclusiveGateways = GatewayBuilder.createInclusiveGateways(inclusiveGatewaysChild);
        List timerEventDefinitions = EventBuilder.createTimerCatchEvents(timerEventChild);
        List<SequenceFlow> flows = new ArrayList();
        // Each pass appends to the shared flows list, so flows keep the order of these calls.
        addTaskSequenceFlows(processData, approvers, childNodes, conditionNodes, flows);
        addTaskSequenceFlows(processData, serviceTasksChild, childNodes, conditionNodes, flows);
        addTaskSequenceFlows(processData, callTasksChild, childNodes, conditionNodes, flows);
        addTaskSequenceFlows(processData, scriptTasksChild, childNodes, conditionNodes, flows);
        addTaskSequenceFlows(processData, callActivityChild, childNodes, conditionNodes, flows);
        // Each condition node yields one flow from its pid to the first node inside that branch,
        // or past the branch if it is empty.
        addConditionSequenceFlows(processData, childNodes, conditionNodes, flows);
        addBranchSequenceFlows(processData, parallelGatewaysChild, childNodes, conditionNodes, flows);
        addBranchSequenceFlows(processData, inclusiveGatewaysChild, childNodes, conditionNodes, flows);
        addTimerSequenceFlows(processData, timerEventChild, childNodes, conditionNodes, flows);
        // The root's first target becomes the target of a flow sourced at processData's id. Unlike
        // the per-node passes, this flow is added even when source and target are equal.
        String targetNodeId = resolveTargetNodeId(processData, processData, childNodes, conditionNodes);
        SequenceFlow f = new SequenceFlow();
        f.setSourceRef(processData.getId());
        f.setTargetRef(targetNodeId);
        flows.add(f);
        return ProcessBpmnBuilder.buildProcessXml(nodes, extActProcess, form, processData, userTasks, serviceTasks, exclusiveGateways, parallelGateways, inclusiveGateways, scriptTasks, callActivity, flows, timerEventDefinitions, callTasks, processName);
    }

    /**
     * Builds one flow per condition node. A non-default branch carries its guard expression; a
     * default branch gets none.
     */
    private static void addConditionSequenceFlows(ProcessData processData, List<ChildNode> childNodes, List<ConditionNode> nodes, List<SequenceFlow> flows) {
        for (ConditionNode conditionNode : nodes) {
            SequenceFlow f = new SequenceFlow();
            f.setSourceRef(conditionNode.getPid());
            f.setTargetRef(resolveTargetNodeId(conditionNode, processData, childNodes, nodes));
            f.setName(conditionNode.getName());
            if (!conditionNode.isDefault()) {
                String conditionExpression = buildConditionExpression(conditionNode);
                // An empty expression is dropped, so that flow becomes unconditional.
                if (StringUtils.isNotEmpty(conditionExpression))
                    f.setConditionExpression(conditionExpression);
            }
            flows.add(f);
        }
    }

    /**
     * Builds the outgoing flow of each task node.
     */
    private static void addTaskSequenceFlows(ProcessData processData, List<ChildNode> tasks, List<ChildNode> childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode t : tasks) {
            String targetNodeId = resolveTargetNodeId(t, processData, childNodes, conditionNodes);
            SequenceFlow f = new SequenceFlow();
            f.setSourceRef(t.getId());
            f.setTargetRef(targetNodeId);
            // A node that owns condition nodes resolves to its own id, so no self-loop is added
            // here. Its outgoing flows come from the condition flows instead.
            if (!t.getId().equals(targetNodeId))
                flows.add(f);
        }
    }
    /**
     * Same wiring as for tasks, applied to parallel and inclusive gateway nodes.
     */
    private static void addBranchSequenceFlows(ProcessData processData, List<ChildNode> tasks, List<ChildNode> childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode t : tasks) {
            String targetNodeId = resolveTargetNodeId(t, processData, childNodes, conditionNodes);
            SequenceFlow f = new SequenceFlow();
            f.setSourceRef(t.getId());
            f.setTargetRef(targetNodeId);
            if (!t.getId().equals(targetNodeId))
                flows.add(f);
        }
    }
    /**
     * Same wiring again, applied to timer catch events.
     */
    private static void addTimerSequenceFlows(ProcessData processData, List<ChildNode> tasks, List<ChildNode> childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode t : tasks) {
            String targetNodeId = resolveTargetNodeId(t, processData, childNodes, conditionNodes);
            SequenceFlow f = new SequenceFlow();
            f.setSourceRef(t.getId());
            f.setTargetRef(targetNodeId);
            if (!t.getId().equals(targetNodeId))
                flows.add(f);
        }
    }
    /**
     * Finds the id a flow leaving node should point at. A node with conditions targets itself,
     * meaning it is a split. A node with a child targets that child. A node with no child climbs
     * to its enclosing node through resolveNextNodeId.
     */
    private static String resolveTargetNodeId(Node node, ProcessData processData, List<ChildNode> childNodes, List<ConditionNode> conditionNodes) {
        String targetNodeId = "";
        if (node.getConditionNodes() != null && node.getConditionNodes().size() > 0) {
            targetNodeId = node.getId();
        } else {
            if (node.getChildNode() == null) {
                String nodeId = "";
                if (node instanceof ChildNode) {
                    // A ChildNode climbs through outerNodeId and a ConditionNode through pid. Any
                    // other node type, such as the root ProcessData, keeps the empty id and so
                    // resolves to "end".
                    nodeId = ((ChildNode)node).getOuterNodeId();
                } else if (node instanceof ConditionNode) {
                    nodeId = ((ConditionNode)node).getPid();
                }
                return resolveNextNodeId(nodeId, processData, childNodes, conditionNodes);
            } else {
                ChildNode childNode = node.getChildNode();
                // The approver/edit branch and the final else both return the child's id. Only
                // "empty" is treated differently.
                if (childNode.getType().equals("approver") || childNode.getType().equals("edit")) {
                    targetNodeId = childNode.getId();
                } else if (childNode.getType().equals("empty")) {
                    // An "empty" child is only valid under a node that has conditions, so reaching
                    // it here is a malformed-JSON error.
                    throw new JeecgBootException("json数据格式错误，父节点没有condition，这个不该是empty");
                } else {
                    targetNodeId = childNode.getId();
                }
                return targetNodeId;
            }
        }
        return targetNodeId;
    }

    /**
     * Resolves the node that follows the scope nodeId. Example: approver A is the last node in a
     * branch of gateway G, so A.outerNodeId = G. The lookup finds G, whose own child C is
     * returned, which gives the flow A→C. If G has no child, the walk repeats with G's
     * outerNodeId, and an empty id ends at "end".
     */
    private static String resolveNextNodeId(String nodeId, ProcessData processData, List<ChildNode> childNodes, List<ConditionNode> conditionNodes) {
        // The maps are rebuilt on every call, including recursive ones. Collectors.toMap throws
        // IllegalStateException if two collected nodes share an id.
        Map<String, ChildNode> childNodeMap = childNodes.stream().collect(Collectors.toMap(Node::getId, node -> node));
        Map<String, ConditionNode> conditonMap = conditionNodes.stream().collect(Collectors.toMap(Node::getId, node -> node));
        if (StringUtils.isEmpty(nodeId))
            return "end";
        ChildNode childNode = childNodeMap.get(nodeId);
        ConditionNode conditionNode = conditonMap.get(nodeId);
        ChildNode nextChild = null;
        String pid = "";
        if (childNode != null) {
            nextChild = childNode.getChildNode();
            pid = childNode.getOuterNodeId();
        } else if (conditionNode != null) {
            nextChild = conditionNode.getChildNode();
            pid = conditionNode.getPid();
        } else
            if (processData.getChildNode() != null) {
                nextChild = processData.getChildNode();
                pid = "";
            }

        // Suggest nodes were never collected as steps, so they are skipped by climbing another
        // level.
        if (nextChild == null || nextChild.getType().equals("suggest")) {
            return resolveNextNodeId(pid, processData, childNodes, conditionNodes);
        } else if (nextChild.getType().equals("empty")) {
            // An "empty" placeholder is resolved as a node. If it owns conditions, its own id is
            // returned as the split point.
            return resolveTargetNodeId(nextChild, processData, childNodes, conditionNodes);
        } else {
            return nextChild.getId();
        }
    }

    /**
     * Flattens a child chain depth-first. lastNodeId is the id of the node just above, pid is the
     * inherited parent for "btn" and suggest rewrites, and nodeId is the enclosing scope stored as
     * outerNodeId.
     */
    private static void collectChildNodes(String lastNodeId, String pid, String nodeId, ChildNode node, List<ChildNode> childNodes, List<ConditionNode> conditionNodes) {
        if (node.getType().equals("copy"))
            throw new JeecgBootException("抄送功能暂未实现，请不要选择抄送");
        // A suggest node is not collected as a step. Its pid replaces the inherited pid for
        // everything below it.
        if (!node.getType().equals("suggest")) {
            childNodes.add(node);
        } else
            pid = node.getPid();

        // A node whose pid contains "btn" gets the inherited pid instead, and its outerNodeId is
        // left unset.
        if (node.getPid().indexOf("btn") > -1) {
            node.setPid(pid);
        } else {
            node.setOuterNodeId(nodeId);
        }
        // A suggest-typed id is replaced by pid, so descendants see that pid as their lastNodeId.
        if (node.getId().indexOf("suggest") > -1)
            node.setId(pid);
        // The child chain keeps the same nodeId, so every node in one branch shares the same
        // outerNodeId.
        if (node.getChildNode() != null)
            collectChildNodes(node.getId(), pid, nodeId, node.getChildNode(), childNodes, conditionNodes);
        // Conditions under this node receive the caller's lastNodeId, which is the node before
        // this one. For an approve_result gateway following approver "n1", each branch therefore
        // records "n1".
        if (node.getConditionNodes() != null && node.getConditionNodes().size() > 0)
            collectConditionNodes(lastNodeId, pid, node.getConditionNodes(), childNodes, conditionNodes);
    }

    /**
     * Flattens a list of branches and descends into each branch's child chain and nested
     * conditions.
     */
    private static void collectConditionNodes(String lastNodeId, String pid, List<ConditionNode> nodes, List<ChildNode> childNodes, List<ConditionNode> collected) {
        for (ConditionNode cond : nodes) {
            if (cond.getId().indexOf("btn") > -1)
                cond.setPid(pid);
            // lastNodeId is later used by buildConditionExpression to name the approval-result
            // variable.
            cond.setLastNodeId(lastNodeId);
            collected.add(cond);
            if (cond.getChildNode() != null)
                collectChildNodes(cond.getId(), pid, cond.getPid(), cond.getChildNode(), childNodes, collected);
            if (cond.getConditionNodes() != null)
                collectConditionNodes(lastNodeId, pid, cond.getConditionNodes(), childNodes, collected);
        }
    }

    /**
     * Prepends an approver step assigned to the process initiator. The existing first child is
     * re-parented under the new node, so the new node becomes the head of the chain.
     */
    private static void insertStartNode(ProcessData processData) {
        ChildNode startNode = new ChildNode();
        startNode.setId(processData.getStartTaskId());
        startNode.setName("发起人");
        startNode.setStatus(Integer.valueOf(-1));
        startNode.setType("approver");
        startNode.setApprovalMode(Integer.valueOf(1));
        startNode.setAssigneeType("assigneeByExp");
        startNode.setApproverType("candidateUser");
        startNode.setPid(processData.getId());
        ApproverModel applyUser = new ApproverModel();
        applyUser.setApproverType("candidateUser");
        applyUser.setAssigneeType("assigneeByExp");
        // The candidate user is taken from the applyUserId process variable at runtime.
        applyUser.setExpressionsIds(new String[] { "${applyUserId}" });
        applyUser.setExpressionsNames(new String[] { "获取发起人" });
        applyUser.setLevelMode("1");
        List<ApproverModel> approverGroups = new ArrayList();
        approverGroups.add(applyUser);
        startNode.setApproverGroups(approverGroups);
        ChildNode firstChild = processData.getChildNode();
        if (ObjectUtils.isNotEmpty(firstChild)) {
            firstChild.setPid(startNode.getId());
            startNode.setChildNode(firstChild);
        }
        // Process-level task listener data is copied onto the start node only when it is
        // non-empty.
        List taskListenerData = processData.getTaskListenerData();
        if(ObjectUtils.isNotEmpty(taskListenerData)){
            startNode.setTaskListenerData(taskListenerData);
        }

        ChildAttr attr = new ChildAttr();
        attr.setApplyUserNode(Boolean.valueOf(true));
        startNode.setAttr(attr);
        // This replaces the root's first child, so a second call would wrap the chain again.
        processData.setChildNode(startNode);
    }

    /**
     * Priority order is approval-result branch first, then condition groups, then raw content.
     * Example: lastNodeId "n1" with resultVal "1" gives ${approve_result_n1 == '1'}.
     */
    public static String buildConditionExpression(ConditionNode node) {
        ChildAttr attr = node.getAttr();
        Boolean approveResultBranch = attr.getApproveResultBranch();
        if (approveResultBranch != null && approveResultBranch.equals(Boolean.valueOf(true))) {
            String resultVal = attr.getResultVal();
            String lastNodeId = node.getLastNodeId();
            String resultVariable = "approve_result_" + lastNodeId;
            return String.format("${%s == '%s'}", resultVariable, resultVal);
        }
        List conditionGroups = node.getAttr().getConditionGroup();
        String branchForm = node.getAttr().getBranchForm();
        if (ObjectUtils.isNotEmpty(conditionGroups)) {
            // The group rendering is delegated to MinFlowUtils together with the branch form
            // value.
            return MinFlowUtils.buildBranchConditionExpression(branchForm, conditionGroups);
        }
        // The content is used as-is and may be null or empty, in which case the caller sets no
        // condition.
        return node.getContent();
    }
}
