/*
 * Converts a flow-designer JSON tree into a BPMN 2.0 XML string, and looks up single designer
 * nodes by id. toBpmnXml parses the JSON and can first put a generated initiator approver at the
 * top of the tree. It flattens the nested childNode/conditionNodes tree into two flat lists, sorts
 * the nodes by type and hands each group to its element converter. It then derives the sequence
 * flows by resolving each node's successor: the node's own child if it has one, otherwise the
 * continuation of the enclosing nodes. The flattening step sets pid, outerNodeId and some ids on
 * the nodes, and the successor lookup reads those values, so flattening must run before any flow
 * is resolved.
 */
package org.jeecg.modules.extbpm.process.adapter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.SequenceFlow;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.extbpm.process.adapter.controller.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.element.EventConverter;
import org.jeecg.modules.extbpm.process.adapter.element.GatewayConverter;
import org.jeecg.modules.extbpm.process.adapter.element.TaskConverter;
import org.jeecg.modules.extbpm.process.adapter.element.UserTaskConverter;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionNode;
import org.jeecg.modules.extbpm.process.adapter.entity.Conditions;
import org.jeecg.modules.extbpm.process.adapter.entity.FlowDesignerModel;
import org.jeecg.modules.extbpm.process.adapter.entity.Node;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 流程模型构造器
 */
public class ProcessModelBuilder {

    /**
     * 构造bpmn2.0 xml流程文件
     */
    public static String toBpmnXml(MyExtActProcess process, ExtActProcessForm extActProcessFormEntity, List<ExtActProcessNode> entityList) {
        // The process JSON is read straight as ProcessData, unlike findChildNode, which reads a
        // FlowDesignerModel wrapper.
        ProcessData processData = JSON.parseObject(process.getProcessJson(), ProcessData.class);
        // 需要时自动插入一个发起人节点
        Boolean createStartNode = processData.getCreateStartNode();
        // A null flag counts as false. The insertion must happen before flattening so that the
        // generated node is collected as an approver and becomes the target of the start flow.
        if (ObjectUtils.isNotEmpty(createStartNode) && createStartNode) {
            insertStartNode(processData);
        }
        // Both lists are filled by depth-first recursion, so their order follows the tree: a node
        // comes before its child and its branches.
        List<ChildNode>  childNodes = new ArrayList<>();
        List<ConditionNode>  conditionNodes = new ArrayList<>();
        if (processData.getChildNode() != null) {
            // Empty pid and outerNodeId mean top level. resolveNextNodeId returns "end" once the
            // walk outward reaches an empty id.
            flattenChildNodes("", "", processData.getChildNode(), childNodes, conditionNodes);
        }
        if (processData.getConditionNodes() != null) {
            // Branches hung directly on the root are flattened with an empty pid, the same as
            // branches found deeper in the tree.
            flattenConditionNodes("", processData.getConditionNodes(), childNodes, conditionNodes);
        }
        List<ChildNode> approverNodes = childNodes.stream().filter(c -> "approver".equals(c.getType())).collect(Collectors.toList());
        List<ChildNode> serviceNodes = childNodes.stream().filter(c -> "service".equals(c.getType())).collect(Collectors.toList());
        // This is a substring match, so any type that contains "message" or "data_" anywhere lands
        // in this group.
        List<ChildNode> nodeMessages = childNodes.stream().filter(c -> (c.getType().indexOf("message") > -1) || (c.getType().indexOf("data_") > -1)).collect(Collectors.toList());
        List<ChildNode> scriptNodes = childNodes.stream().filter(c -> "script".equals(c.getType())).collect(Collectors.toList());
        List<ChildNode> callActivityNodes = childNodes.stream().filter(c -> "callActivity".equals(c.getType())).collect(Collectors.toList());
        // 排他网关
        List<ChildNode> exclusiveNodes = childNodes.stream().filter(c -> "exclusive".equals(c.getType())).collect(Collectors.toList());
        // 并行网关
        List<ChildNode> polymerize = childNodes.stream().filter(c -> "polymerize".equals(c.getType()) || "parallel".equals(c.getType())).collect(Collectors.toList());
        // 包容网关和包容结束网关
        List<ChildNode> inclusiveNodes = childNodes.stream().filter(c -> "inclusive".equals(c.getType()) || "inclusive_end".equals(c.getType())).collect(Collectors.toList());
        // 时间中间事件
        List<ChildNode> intermediateNodes = childNodes.stream().filter(c -> "timer_event".equals(c.getType())).collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException on a duplicate key, so flattened ids must
        // be unique. This includes ids that flattening rewrote from a pid.
        Map<String, ChildNode> nodeApproverMap = approverNodes.stream().collect(Collectors.toMap(Node::getId, Function.identity()));
        Map<String, ConditionNode> nodeConditionMap = conditionNodes.stream().collect(Collectors.toMap(Node::getId, Function.identity()));

        // Only the converters that take entityList receive it. Each converter gets only the nodes
        // of its own type group.
        List userTasks = UserTaskConverter.buildUserTasks(approverNodes, entityList);
        List gateways = GatewayConverter.buildExclusiveGateways(exclusiveNodes);
        List serviceTasks = TaskConverter.buildServiceTasks(serviceNodes, entityList);
        List serviceTaskNodeMessages = TaskConverter.buildServiceTaskNodes(nodeMessages, entityList);
        List scriptTasks = TaskConverter.buildScriptTasks(scriptNodes, entityList);
        List callActivities = TaskConverter.buildCallActivities(callActivityNodes);
        List parallelGateways = GatewayConverter.buildParallelGateways(polymerize);
        List inclusiveGatewaies = GatewayConverter.buildInclusiveGateways(inclusiveNodes);
        List intermediateCatchEvents = EventConverter.buildTimerCatchEvents(intermediateNodes);

        // 流程连线：子节点>条件节点>包容/并行网关>时间事件
        List<SequenceFlow> sequenceFlows = new ArrayList<>();
        // Each call appends to the shared list, so the order of these calls fixes the order of
        // flows in the output. Exclusive gateway nodes get no call here; branch flows start at
        // each condition node's pid instead.
        addChildFlows(processData, approverNodes, childNodes, conditionNodes, sequenceFlows);
        addChildFlows(processData, serviceNodes, childNodes, conditionNodes, sequenceFlows);
        addChildFlows(processData, nodeMessages, childNodes, conditionNodes, sequenceFlows);
        addChildFlows(processData, scriptNodes, childNodes, conditionNodes, sequenceFlows);
        addChildFlows(processData, callActivityNodes, childNodes, conditionNodes, sequenceFlows);
        // One flow per condition node, carrying the branch's name and expression.
        addConditionFlows(processData, childNodes, conditionNodes, sequenceFlows);
        addParallelFlows(processData, polymerize, childNodes, conditionNodes, sequenceFlows);
        addParallelFlows(processData, inclusiveNodes, childNodes, conditionNodes, sequenceFlows);
        addTimerFlows(processData, intermediateNodes, childNodes, conditionNodes, sequenceFlows);

        // start -> childNode[0]
        String nextNodeId = resolveTargetId(processData, processData, childNodes, conditionNodes);
        SequenceFlow creatorFlow = new SequenceFlow();
        creatorFlow.setSourceRef(processData.getId());
        creatorFlow.setTargetRef(nextNodeId);
        sequenceFlows.add(creatorFlow);

        // The element lists and flows are raw, untyped lists. The XML builder takes them together
        // with the process, form and node entities.
        return BpmnXmlBuilder.buildProcessXml(entityList,process,  extActProcessFormEntity, processData,
            userTasks, serviceTasks, gateways,  parallelGateways, inclusiveGatewaies, scriptTasks, callActivities, sequenceFlows, intermediateCatchEvents, serviceTaskNodeMessages);
    }

    /**
     * 根据节点nodeId在JSON树形节点中找到节点数据
     */
    public static ChildNode findChildNode(String json, String nodeId) {
        // Only the root childNode subtree is flattened, with no initiator insertion, so root-level
        // branches are not searched. Suggest-type nodes are never collected, so they are never
        // found.
        ProcessData processData = JSON.parseObject(json, FlowDesignerModel.class).getProcessData();
        List<ChildNode>  childNodes = new ArrayList<>();
        List<ConditionNode>  conditionNodes = new ArrayList<>();
        flattenChildNodes("", "", processData.getChildNode(), childNodes, conditionNodes);
        for (ChildNode childNode : childNodes) {
            if (childNode.getId().equals(nodeId)) {
                return childNode;
            }
        }
        // No flattened node has the requested id.
        return null;
    }

    /**
     * 添加条件节点的连线
     */
    private static void addConditionFlows(ProcessData processData, List<ChildNode>  childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ConditionNode conditionNode : conditionNodes) {
            SequenceFlow flow = new SequenceFlow();
            // The branch's pid is the source, so the flow leaves the node that owns the branches,
            // not the condition node itself.
            flow.setSourceRef(conditionNode.getPid());
            String nextNodeId = resolveTargetId(conditionNode, processData, childNodes, conditionNodes);
            flow.setTargetRef(nextNodeId);
            flow.setName(conditionNode.getName());
            // A default branch gets no condition expression, so its flow is unconditional.
            if (!conditionNode.isDefault()) {
                String condition = buildConditionExpression(conditionNode);
                flow.setConditionExpression(condition);
            }
            flows.add(flow);
        }
    }

    /**
     * 添加子节点的连线
     */
    private static void addChildFlows(ProcessData processData, List<ChildNode> nodes, List<ChildNode>  childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode node : nodes) {
            // When a node has branches, resolveTargetId returns the node's own id. That flow is
            // dropped here, and the node's outgoing flows come from addConditionFlows.
            String targetRefNodeId = resolveTargetId(node, processData, childNodes, conditionNodes);
            SequenceFlow flow = new SequenceFlow();
            flow.setSourceRef(node.getId());
            flow.setTargetRef(targetRefNodeId);
            // 不添加连向自身的连线
            if (!node.getId().equals(targetRefNodeId)) {
                flows.add(flow);
            }
        }
    }

    /**
     * 添加包容网关和并行网关的连线
     */
    private static void addParallelFlows(ProcessData processData, List<ChildNode> nodes, List<ChildNode>  childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode node : nodes) {
            // This is the same rule as addChildFlows: a gateway that owns branches gets no direct
            // flow of its own here.
            String targetRefNodeId = resolveTargetId(node, processData, childNodes, conditionNodes);
            SequenceFlow flow = new SequenceFlow();
            flow.setSourceRef(node.getId());
            flow.setTargetRef(targetRefNodeId);
            // 不添加连向自身的连线
            if (!node.getId().equals(targetRefNodeId)) {
                flows.add(flow);
            }
        }
    }

    /**
     * 添加流程的中间事件
     */
    private static void addTimerFlows(ProcessData processData, List<ChildNode> nodes, List<ChildNode>  childNodes, List<ConditionNode> conditionNodes, List<SequenceFlow> flows) {
        for (ChildNode node : nodes) {
            // A timer event connects to its resolved successor in the same way. A self-target,
            // caused by the event owning branches, is skipped.
            String targetRefNodeId = resolveTargetId(node, processData, childNodes, conditionNodes);
            // 放到数据流线列表
            SequenceFlow flow = new SequenceFlow();
            flow.setSourceRef(node.getId());
            flow.setTargetRef(targetRefNodeId);
            // 不添加连向自身的连线
            if (!node.getId().equals(targetRefNodeId)) {
                flows.add(flow);
            }
        }
    }

    /**
     * 不同类型的节点，取子节点的规则不一样
     */
    private static String resolveTargetId(Node node, ProcessData processData, List<ChildNode> childNodes, List<ConditionNode> conditionNodes) {
        // The node's own id is the marker that its branches supply the outgoing flows, as the
        // add*Flows methods expect.
        if (node.getConditionNodes() != null && node.getConditionNodes().size() > 0) {
            // 有条件分支时，目标就是节点自身
            return node.getId();
        }
        if (node.getChildNode() != null) {
            ChildNode gatewayFirstChild = node.getChildNode();
            // Approvers and other types give the same result. Only a direct "empty" child is
            // treated as invalid data.
            if (gatewayFirstChild.getType().equals("approver")) {
                // 审批节点
                return gatewayFirstChild.getId();
            } else if (gatewayFirstChild.getType().equals("empty")) {
                // 这里的代码不应该执行，否则就是数据格式错误了
                throw new JeecgBootException("json数据格式错误，父节点没有condition，这个不该是empty");
            } else {
                // 网关、服务任务等其他节点
                return gatewayFirstChild.getId();
            }
        } else {
            // A ChildNode climbs through outerNodeId and a ConditionNode through pid. Any other
            // Node, such as the root, keeps the empty id and so resolves to "end".
            String preNodeId = "";
            if (node instanceof ChildNode) {
                preNodeId = ((ChildNode) node).getOuterNodeId();
            } else if (node instanceof ConditionNode) {
                preNodeId = ((ConditionNode) node).getPid();
            }
            // 没有子节点时，向外层节点寻找下一个目标
            return resolveNextNodeId(preNodeId, processData, childNodes, conditionNodes);
        }
    }

    /**
     * 获取下一个目标节点
     */
    private static String resolveNextNodeId(String preNodeId, ProcessData processData, List<ChildNode>  childNodes, List<ConditionNode> conditionNodes) {
        // 将所有的审批和条件节点单独放到一个映射，方便查找
        Map<String, ChildNode> nodeApproverMap = childNodes.stream().collect(Collectors.toMap(Node::getId, Function.identity()));
        // Both maps are rebuilt on every call, and each recursion step is a call. A duplicate id
        // makes toMap throw here as well.
        Map<String, ConditionNode> nodeConditionMap = conditionNodes.stream().collect(Collectors.toMap(Node::getId, Function.identity()));
        // 如果外层节点id为空，说明已到达最外层
        if (StringUtils.isEmpty(preNodeId)) {
            // "end" is the id this method returns as the successor once no enclosing node is left.
            return "end";
        }
        // 找到外部节点，可能是审批节点，也可能是条件节点
        ChildNode preApproverNode = nodeApproverMap.get(preNodeId);
        // If an id appears in both maps, the child-node entry wins. An id found in neither map
        // falls back to the root child.
        ConditionNode preConditionNode = nodeConditionMap.get(preNodeId);

        ChildNode targetNode = null;
        String newPreId = "";
        if (preApproverNode != null) {
            targetNode = preApproverNode.getChildNode();
            newPreId = preApproverNode.getOuterNodeId();
        } else {
            if (preConditionNode != null) {
                targetNode = preConditionNode.getChildNode();
                newPreId = preConditionNode.getPid();
            } else if (processData.getChildNode() != null) {
                // The fallback clears newPreId, so if the root child is null or of type suggest,
                // the next step returns "end".
                targetNode = processData.getChildNode();
                newPreId = "";
            }
        }
        // A missing continuation or a suggest node is skipped by climbing one level further out.
        // For example, a branch tail inside gateway G, where G has no child, continues with G's
        // own outer continuation.
        if (targetNode == null || targetNode.getType().equals("suggest")) {
            // 找不到目标节点时，继续向外层寻找
            return resolveNextNodeId(newPreId, processData, childNodes, conditionNodes);
        } else {
            // An empty placeholder is not a real target; it is resolved through resolveTargetId
            // instead. It returns its own id if it owns branches, otherwise its child's id or a
            // further outward walk.
            if (targetNode.getType().equals("empty")) {
                return resolveTargetId(targetNode, processData, childNodes, conditionNodes);
            } else {
                return targetNode.getId();
            }
        }
    }

    /**
     * 递归展开子节点：非suggest节点收集到parsedNodes，条件节点收集到parsedConditionNodes
     * @param pid 父节点id
     * @param outerNodeId 外层节点id
     */
    private static void flattenChildNodes(String pid, String outerNodeId, ChildNode targetNode, List<ChildNode> parsedNodes, List<ConditionNode> parsedConditionNodes) {
        // 不支持抄送类型的节点
        if (targetNode.getType().equals("copy")) {
            // A copy node anywhere in the tree aborts the whole conversion.
            throw new JeecgBootException("抄送功能暂未实现，请不要选择抄送");
        }
        // 节点添加到审批列表
        if (targetNode.getType().equals("suggest")) {
            // suggest节点不收集，后续使用它的pid
            pid = targetNode.getPid();
        } else {
            // A suggest node is left out, but from here on its pid becomes the pid passed down to
            // its child and branches.
            parsedNodes.add(targetNode);
        }
        // A node whose pid contains "btn" has its pid replaced with the inherited pid and keeps
        // its outerNodeId unset. Every other node gets the inherited outerNodeId.
        if (targetNode.getPid().indexOf("btn") > -1) {
            targetNode.setPid(pid);
        } else {
            targetNode.setOuterNodeId(outerNodeId);
        }
        // The replacement pid is the value after any suggest update above. This lets an id
        // containing "suggest" take over the id it refers to.
        if (targetNode.getId().indexOf("suggest") > -1) {
            targetNode.setId(pid);
        }
        if (targetNode.getChildNode() != null) {
            // A chained child shares its parent's outerNodeId, so the end of a chain continues
            // with the same enclosing continuation.
            flattenChildNodes(pid, outerNodeId, targetNode.getChildNode(), parsedNodes, parsedConditionNodes);
        }
        // 条件子节点
        if (targetNode.getConditionNodes() != null && targetNode.getConditionNodes().size() > 0) {
            // Branches get the inherited pid, not this node's id. They are linked to this node
            // only through their own stored pid.
            flattenConditionNodes(pid, targetNode.getConditionNodes(), parsedNodes, parsedConditionNodes);
        }
    }

    /**
     * 递归展开条件节点及其子节点
     * @param pid 父节点id
     */
    private static void flattenConditionNodes(String pid, List<ConditionNode> conditionNodes, List<ChildNode> parsedNodes, List<ConditionNode> parsedConditionNodes) {
        // 条件分支
        for (ConditionNode sub : conditionNodes) {
            // Only branches whose id contains "btn" have their pid overwritten. Other branches
            // keep the pid from the JSON, and that pid is later the source of their flow.
            if (sub.getId().indexOf("btn") > -1) {
                sub.setPid(pid);
            }
            parsedConditionNodes.add(sub);
            if (sub.getChildNode() != null) {
                // The branch body's outerNodeId is the branch's pid. Its tail therefore resumes at
                // the owning node's childNode, through resolveNextNodeId.
                flattenChildNodes(pid, sub.getPid(), sub.getChildNode(), parsedNodes, parsedConditionNodes);
            }
            if (sub.getConditionNodes() != null) {
                // Nested branch lists are flattened with the same inherited pid, one level down.
                flattenConditionNodes(pid, sub.getConditionNodes(), parsedNodes, parsedConditionNodes);
            }
        }
    }

    /**
     * 插入一个发起人节点，自身为审批节点
     */
    private static void insertStartNode(ProcessData processData) {
        // The generated node uses startTaskId as its id, so that id must not clash with any
        // designer node id.
        ChildNode startNode = new ChildNode();
        startNode.setId(processData.getStartTaskId());
        startNode.setName("发起人");
        startNode.setStatus(-1);
        startNode.setType("approver");
        startNode.setApprovalMode(1);
        startNode.setAssigneeType("assigneeByExp");
        startNode.setApproverType("candidateUser");
        startNode.setPid(processData.getId());

        ApproverModel approverGroup = new ApproverModel();
        approverGroup.setApproverType("candidateUser");
        approverGroup.setAssigneeType("assigneeByExp");
        // The expression string is given as the candidate, so the initiator of a process instance
        // is this task's candidate user.
        approverGroup.setExpressionsIds(new String[]{"${applyUserId}"});
        approverGroup.setExpressionsNames(new String[]{"获取发起人"});
        approverGroup.setLevelMode("1");
        List<ApproverModel> startApproverGroups = new ArrayList<>();
        startApproverGroups.add(approverGroup);
        startNode.setApproverGroups(startApproverGroups);

        ChildNode childNode = processData.getChildNode();
        if (ObjectUtils.isNotEmpty(childNode)) {
            // The former root child is moved below the generated node, and its pid now points at
            // it. The old child's outerNodeId is left as it was.
            childNode.setPid(startNode.getId());
            startNode.setChildNode(childNode);
        }
        List taskListenerData = processData.getTaskListenerData();
        if (ObjectUtils.isNotEmpty(taskListenerData)) {
            startNode.setTaskListenerData(taskListenerData);
        }
        // The generated node replaces the root child, so flattening and the start flow reach it
        // first.
        processData.setChildNode(startNode);
    }

    /**
     * 根据条件节点配置<code>conditionGroup</code>构建一个条件表达式
     */
    public static String buildConditionExpression(ConditionNode node) {
        List<ConditionGroup> conditionGroup = node.getConditionGroup();
        StringBuilder sb = new StringBuilder();

        // Without condition groups, the node's content is returned as it stands, with no "${}"
        // wrapping.
        if (ObjectUtils.isNotEmpty(conditionGroup)) {
            sb.append("${");
            // 条件组之间用OR连接
            int condition_idx = 1;
            for (ConditionGroup group : conditionGroup) {
                int size = conditionGroup.size();
                // Parentheses are added only with two or more groups. For example, groups [days>3]
                // and [leave notnull] give ${(days>3)||((leave!=null && leave!=''))}.
                if (size > 1) {
                    sb.append("(");
                }
                // 组内条件用AND连接
                List<Conditions> conditions = group.getConditions();
                if (ObjectUtils.isNotEmpty(conditions)) {
                    int innerIdx = 1;
                    for (Conditions condition : conditions) {
                        // A condition with an empty column or an empty operator is skipped without
                        // error. The conditionValue is appended as raw text, with no quoting.
                        if (StringUtils.isNotEmpty(condition.getColumnValue())) {
                            String colValue = condition.getConditionValue();
                            String optType = condition.getOptType();
                            if (StringUtils.isNotEmpty(optType)) {
                                // innerIdx grows only when a condition is emitted, so "&&" appears
                                // only between conditions actually written.
                                if (innerIdx > 1) {
                                    sb.append("&&");
                                }
                                innerIdx++;
                                // isnull matches both a null and an empty-string variable. notnull
                                // below requires both checks to fail.
                                if (optType.equals("isnull")) {
                                    sb.append("(" + condition.getColumnValue());
                                    sb.append("==null");
                                    sb.append(" || ");
                                    sb.append(condition.getColumnValue());
                                    sb.append("==''");
                                    sb.append(")");
                                } else if (optType.equals("notnull")) {
                                    sb.append("(" + condition.getColumnValue());
                                    sb.append("!=null");
                                    sb.append(" && ");
                                    sb.append(condition.getColumnValue());
                                    sb.append("!=''");
                                    sb.append(")");
                                } else {
                                    // The general form is the column, the operator and the value
                                    // written next to each other, such as amount>=100.
                                    sb.append(condition.getColumnValue());
                                    sb.append(optType);
                                    sb.append(colValue);
                                }
                            }
                        }
                    }
                }
                if (size > 1) {
                    sb.append(")");
                }
                // "||" separates groups whether or not a group produced any condition.
                if (condition_idx < size) {
                    sb.append("||");
                }
                condition_idx++;
            }
            sb.append("}");
            String conditionExp = sb.toString();
            // Only an exact "${}", from a single group with no usable condition, becomes an empty
            // string.
            if (conditionExp.equals("${}")) {
                conditionExp = "";
            }
            return conditionExp;
        } else {
            // 没有条件组时使用节点的content
            return node.getContent();
        }
    }
}
