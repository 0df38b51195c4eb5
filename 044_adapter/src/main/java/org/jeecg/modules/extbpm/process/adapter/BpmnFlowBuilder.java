/*
 * Converts the designer's process JSON into Flowable BPMN elements and sequence flows, then hands
 * them to ProcessBpmnBuilder to produce the XML. buildProcessXml parses the JSON and can prepend
 * an initiator approval node. It then flattens the nested tree into one list of child nodes and
 * one of condition nodes, and groups the child nodes by type. Each group becomes BPMN elements
 * through the builder classes. Flows come from resolveNextId and resolveNextIdByOuterId, which
 * take a node's child or climb through the outer nodes recorded during collection. Collection must
 * run before any flow lookup, because it rewrites the pids, ids and outer node ids those lookups
 * read.
 */
package org.jeecg.modules.extbpm.process.adapter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ScriptTask;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.base.support.bootstrap.ConditionBootstrap;
import org.jeecg.modules.extbpm.process.adapter.usertask.GatewayBuilder;
import org.jeecg.modules.extbpm.process.adapter.converter.LoopConverter;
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
import org.jeecg.modules.extbpm.process.adapter.mq.utils.condition.DateConditionRewriter;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 把流程设计器的 JSON 转换为 Flowable 模型：收集节点、按类型创建 BPMN 元素、生成连线，
 * 最后交给 {@link ProcessBpmnBuilder} 装配整份 XML。
 */
public class BpmnFlowBuilder {

	/**
	 * Element lists are filled group by group, and every flow goes into one shared taskFlowList
	 * before the final assembly call.
	 */
	public static String buildProcessXml(MyExtActProcess extActProcess, ExtActProcessForm extActProcessForm,
										 List<ExtActProcessNode> extActProcessNodes, String tenantId) {
        // The parsed tree is mutated by the steps below: start node insertion, and the pid and id
        // rewrites during collection.
        ProcessData processData = JSON.parseObject(extActProcess.getProcessJson(), ProcessData.class);
		Boolean gatherFormData = processData.getCreateStartNode();
		// isNotEmpty rejects a null flag, so the unboxing in the second test cannot throw. The
		// start node must be inserted before collection so that it is picked up as an approver
		// task.
		if(ObjectUtils.isNotEmpty(gatherFormData) && gatherFormData){
			insertStartNode(processData);
		}
		// 拆分子节点 从 childNodes 中拆出各类节点
		List<ChildNode> childNodesList = new ArrayList<>();
		// 循环节点的循环体
		Map loopBodies = LoopConverter.collectLoopBodies(processData);
		// 所有条件节点数据
		List<ConditionNode> conditionNodeList = new ArrayList<>();

		if(processData.getChildNode() != null){
			// Top-level nodes start with no previous node, an empty pid and an empty outer node
			// id. An empty outer id later makes the outward climb stop at "end".
			collectChildNodes(null, "", "", processData.getChildNode(), childNodesList, conditionNodeList);
		}
		if(processData.getConditionNodes()!= null){
            // Top-level condition branches are collected with no previous node and an empty pid.
            collectConditionNodes(null, "", processData.getConditionNodes(), childNodesList, conditionNodeList);
        }

        // 按节点类型分组
        List<ChildNode> userTaskList = childNodesList.stream().filter(ChildNode -> "approver".equals(ChildNode.getType()) || ChildNode.getType().equals("edit")).collect(Collectors.toList());
        // Each child node lands in the group matching its type. A type outside every group gets no
        // element and no outgoing flow here.
        List<ChildNode> serviceTaskList = childNodesList.stream().filter(ChildNode -> "service".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> apiTaskList = childNodesList.stream().filter(ChildNode -> "api".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> aiOrchestrationTaskList = childNodesList.stream().filter(ChildNode -> "aiOrchestration".equals(ChildNode.getType())).collect(Collectors.toList());
        // Types such as data_x fall in here because they contain data_. databranch has no
        // underscore after data, so it stays with the exclusive gateways.
        List<ChildNode> messageTaskList = childNodesList.stream()
                .filter(ChildNode -> "function".equals(ChildNode.getType())
                        || ChildNode.getType().indexOf("message") > -1
                        || ChildNode.getType().indexOf("data_") > -1).collect(Collectors.toList());
        List<ChildNode> scriptTaskList = childNodesList.stream().filter(ChildNode -> "script".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> callActivityTaskList = childNodesList.stream().filter(ChildNode -> "callActivity".equals(ChildNode.getType())).collect(Collectors.toList());
        // These three types must stay in step with isExclusiveGatewayNode, which drives the
        // join-gateway logic.
        List<ChildNode> exclusiveGateWayList = childNodesList.stream().filter(ChildNode -> "approve_result".equals(ChildNode.getType()) || "exclusive".equals(ChildNode.getType()) || "databranch".equals(ChildNode.getType())).collect(Collectors.toList());
        // polymerize and parallel both become parallel gateways.
        List<ChildNode> polymerizeGateWayList = childNodesList.stream().filter(ChildNode -> "polymerize".equals(ChildNode.getType()) || "parallel".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> inclusiveGateWayList = childNodesList.stream().filter(ChildNode -> "inclusive".equals(ChildNode.getType()) || "inclusive_end".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> timerEventList = childNodesList.stream().filter(ChildNode -> "timer_event".equals(ChildNode.getType())).collect(Collectors.toList());
        List<ChildNode> loopNodeList = childNodesList.stream().filter(ChildNode -> "loop".equals(ChildNode.getType())).collect(Collectors.toList());

        // id→node 映射
        Map<String, ChildNode> childNodeMap = userTaskList.stream().collect(Collectors.toMap(ChildNode::getId, ChildNode -> ChildNode));
        // Collectors.toMap throws IllegalStateException if two condition nodes share an id.
        Map<String, ConditionNode> conditionNodeMap = conditionNodeList.stream().collect(Collectors.toMap(ConditionNode::getId, ConditionNode -> ConditionNode));
        // 用户任务列表
        List<UserTask> userTasks = UserTaskBuilder.buildUserTasks(processData, userTaskList, extActProcessNodes);
        // 网关列表
        List<ExclusiveGateway> exclusiveGateways = GatewayBuilder.createExclusiveGateways(exclusiveGateWayList);
        // 服务任务列表
        List<ServiceTask> serviceTasks = TaskBuilder.createServiceTasks(serviceTaskList, extActProcessNodes);
        // API 节点并入服务任务列表
        List<ServiceTask> apiTasks = TaskBuilder.createDelegateServiceTasks(apiTaskList, extActProcessNodes);
        // isNotEmpty also tolerates a null result.
        if (ObjectUtils.isNotEmpty(apiTasks)) {
            serviceTasks.addAll(apiTasks);
        }
        // AI 编排节点并入服务任务列表
        List<ServiceTask> aiOrchestrationTasks = TaskBuilder.createDelegateServiceTasks(aiOrchestrationTaskList, extActProcessNodes);
        if (ObjectUtils.isNotEmpty(aiOrchestrationTasks)) {
            serviceTasks.addAll(aiOrchestrationTasks);
        }
        // Message-type tasks keep their own list and are passed separately to the XML builder.
        List<ServiceTask> messageTasks = TaskBuilder.createDelegateServiceTasks(messageTaskList, extActProcessNodes);
        List<ScriptTask> scriptTasks = TaskBuilder.createScriptTasks(scriptTaskList, extActProcessNodes);
        List<CallActivity> callActivities = TaskBuilder.createCallActivities(callActivityTaskList, extActProcessNodes);
        List polymerizeGateWays = GatewayBuilder.createParallelGateways(polymerizeGateWayList);
        List<InclusiveGateway> inclusiveGateways = GatewayBuilder.createInclusiveGateways(inclusiveGateWayList);
        List timerEvents = EventBuilder.createTimerCatchEvents(timerEventList);
        // 循环节点：每条循环生成一个准备任务和一个内置子流程
        List<SubProcess> loopSubProcesses = new ArrayList<>();
        // Each loop contributes two elements: a prepare service task appended to serviceTasks, and
        // a sub-process built from the loop bodies collected at the start.
        for (ChildNode loopNode : loopNodeList) {
            serviceTasks.add(LoopConverter.createPrepareTask(loopNode, extActProcessNodes));
            loopSubProcesses.add(LoopConverter.createLoopSubProcess(loopNode, loopBodies, extActProcessNodes));
        }
        // 任务流转列表
        List<SequenceFlow> taskFlowList = new ArrayList<>();
        // A node whose next id resolves to itself, because it has condition branches, is skipped
        // here. Its exits are then left to connectConditionFlows.
        connectTaskFlows(processData, userTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, serviceTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, messageTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, scriptTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, callActivityTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, apiTaskList, childNodesList, conditionNodeList, taskFlowList);
        connectTaskFlows(processData, aiOrchestrationTaskList, childNodesList, conditionNodeList, taskFlowList);
        // Exclusive-type gateways get no direct flow call. Their exits are the condition flows,
        // whose source is each condition's pid.
        connectConditionFlows(processData, childNodesList, conditionNodeList, taskFlowList);
        connectGatewayFlows(processData, polymerizeGateWayList, childNodesList, conditionNodeList, taskFlowList);
        connectGatewayFlows(processData, inclusiveGateWayList, childNodesList, conditionNodeList, taskFlowList);
        connectTimerFlows(processData, timerEventList, childNodesList, conditionNodeList, taskFlowList);
        // 循环连边：准备任务 → 内置子流程 → 循环之后的下一节点
        for (ChildNode loopNode : loopNodeList) {
            // Loop nodes are not passed to connectTaskFlows, so their only outgoing flow is this
            // one into the sub-process. The node after the loop is reached from the sub-process.
            String loopId = LoopConverter.subProcessId(loopNode.getId());
            SequenceFlow toSubProcess = new SequenceFlow();
            toSubProcess.setSourceRef(loopNode.getId());
            toSubProcess.setTargetRef(loopId);
            taskFlowList.add(toSubProcess);
            SequenceFlow afterLoop = new SequenceFlow();
            afterLoop.setSourceRef(loopId);
            // resolveNextId gives the loop node's child, or climbs outward when it has none.
            afterLoop.setTargetRef(resolveNextId(loopNode, processData, childNodesList, conditionNodeList));
            taskFlowList.add(afterLoop);
        }
        // Runs after the other flow steps and appends join gateways to exclusiveGateways, so it
        // must come before the final assembly that consumes that list.
        connectJoinGateways(processData, exclusiveGateWayList, childNodesList, conditionNodeList, exclusiveGateways, taskFlowList);
        // 起点配置 从流程起点连到第一个节点
        String nextTaskId = resolveNextId(processData, processData, childNodesList, conditionNodeList);
        SequenceFlow startSequenceFlow = new SequenceFlow();
        // The start element is referenced by the process id.
        startSequenceFlow.setSourceRef(processData.getId());
        startSequenceFlow.setTargetRef(nextTaskId);
        taskFlowList.add(startSequenceFlow);

        return ProcessBpmnBuilder.buildProcessXml(extActProcessNodes, extActProcess, extActProcessForm, processData, userTasks,
                serviceTasks, exclusiveGateways, polymerizeGateWays, inclusiveGateways, scriptTasks, callActivities,
                taskFlowList, timerEvents, messageTasks, loopSubProcesses, tenantId);
	}

	/**
	 * 生成条件节点的连线，非默认分支带条件表达式
	 */
	private static void connectConditionFlows(ProcessData processData,
										List<ChildNode> childNodesList,
										List<ConditionNode> conditionNodeList,
										List<SequenceFlow> taskFlowList
	){
		ConditionBootstrap.init();
		for(ConditionNode conditionNode : conditionNodeList){
			// The flow leaves from the condition's pid, the owning node, because condition nodes
			// get no BPMN element of their own.
			String currTaskId = conditionNode.getPid();
			// 传参使用conditionNode 而不是它的childNode
			String nextTaskId = resolveNextId(conditionNode, processData, childNodesList, conditionNodeList);
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setSourceRef(currTaskId);
			sequenceFlow.setTargetRef(nextTaskId);
			sequenceFlow.setName(conditionNode.getName());
			// Default branches carry no expression, and an empty built expression also leaves the
			// flow unconditional.
			if(!conditionNode.isDefault()){
				String expression = buildConditionExpression(conditionNode);
				if(StringUtils.isNotEmpty(expression)){
					sequenceFlow.setConditionExpression(expression);
				}
			}
			taskFlowList.add(sequenceFlow);
		}
	}
	/**
	 * 为任务节点生成到下一节点的连线
	 */
	private static void connectTaskFlows(ProcessData processData,
										 List<ChildNode> lastChildNodeList,
										 List<ChildNode> childNodesList,
										 List<ConditionNode> conditionNodeList,
										 List<SequenceFlow> taskFlowList
	){
		ConditionBootstrap.init();
		for(ChildNode childNode : lastChildNodeList){
			String nextTaskId = resolveNextId(childNode, processData, childNodesList, conditionNodeList);
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setSourceRef(childNode.getId());
			sequenceFlow.setTargetRef(nextTaskId);
			// This happens when the node has condition branches, and it prevents emitting a flow
			// from a node to itself.
			if(childNode.getId().equals(nextTaskId)) continue;
			taskFlowList.add(sequenceFlow);
		}
	}

	private static void connectGatewayFlows(ProcessData processData,
											 List<ChildNode> lastChildNodeList,
											 List<ChildNode> childNodesList,
											 List<ConditionNode> conditionNodeList,
											 List<SequenceFlow> taskFlowList
	){
		// Parallel and inclusive gateways, including their closing types, are connected like
		// tasks. A gateway holding branches resolves to itself and is skipped.
		for(ChildNode childNode : lastChildNodeList){
			String nextTaskId = resolveNextId(childNode, processData, childNodesList, conditionNodeList);
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setSourceRef(childNode.getId());
			sequenceFlow.setTargetRef(nextTaskId);
			if(childNode.getId().equals(nextTaskId)) continue;
			taskFlowList.add(sequenceFlow);
		}
	}

	/**
	 * 定时器事件连线：沿用 resolveNextId 取下一节点
	 */
	private static void connectTimerFlows(ProcessData processData,
											List<ChildNode> timerEventList,
											List<ChildNode> childNodesList,
											List<ConditionNode> conditionNodeList,
											List<SequenceFlow> taskFlowList
	){
		// A timer with no child climbs outward like any other node, so it can lead to the node
		// after its enclosing branch or to "end".
		for(ChildNode childNode : timerEventList){
			String nextTaskId = resolveNextId(childNode, processData, childNodesList, conditionNodeList);
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setSourceRef(childNode.getId());
			sequenceFlow.setTargetRef(nextTaskId);
			if(childNode.getId().equals(nextTaskId)) continue;
			taskFlowList.add(sequenceFlow);
		}
	}

	/**
	 * 取当前节点的下一节点 id；有条件分支时返回自身 id，没有后继时向外层查找
	 */
	private static String resolveNextId(Node currentNode, ProcessData processData,
										List<ChildNode> childNodeList, List<ConditionNode> conditionNodeList) {
		String nextTaskId = "";
		// A node with branches returns its own id, which callers read as "exits are the branches".
		if (currentNode.getConditionNodes() != null && currentNode.getConditionNodes().size() > 0) {
			nextTaskId = currentNode.getId();
		} else {
			// At the end of a chain the next node is found by climbing: a child node uses its
			// recorded outer node, a condition uses its pid. For example, the last task of a
			// branch under gateway G climbs to G and gets G's child.
			if (currentNode.getChildNode() == null) {
				// 无后继：子节点取外层节点，条件节点取父节点
				String outerNodeId = "";
				if (currentNode instanceof ChildNode) {
					outerNodeId = ((ChildNode) currentNode).getOuterNodeId();
				} else if (currentNode instanceof ConditionNode) {
					outerNodeId = ((ConditionNode) currentNode).getPid();
				}
				return resolveNextIdByOuterId(outerNodeId, processData, childNodeList, conditionNodeList);
			}
			ChildNode nextChildNode = currentNode.getChildNode();
			// Both paths return the child's id. The type check only makes an empty child reached
			// here raise JeecgBootException.
			if (!nextChildNode.getType().equals("approver") && !nextChildNode.getType().equals("edit")) {
				if (nextChildNode.getType().equals("empty")) {
                    throw new JeecgBootException("json数据格式错误，父节点没有condition，这个不该是empty");
				}
				nextTaskId = nextChildNode.getId();
			} else {
				nextTaskId = nextChildNode.getId();
			}
		}
		return nextTaskId;
	}

	/**
	 * 根据外层节点 id 逐层向外查找下一节点，到达最外层时返回 "end"
	 */
	private static String resolveNextIdByOuterId(String nextTaskId, ProcessData processData,
													  List<ChildNode> childNodeList, List<ConditionNode> conditionNodeList) {
		// id→node 映射
		Map<String, ChildNode> childNodeMap = childNodeList.stream().collect(Collectors.toMap(ChildNode::getId, ChildNode -> ChildNode));
		// Both maps are rebuilt from the full lists on every call, including each recursive step.
		// Duplicate ids make toMap throw.
		Map<String, ConditionNode> conditionNodeMap = conditionNodeList.stream().collect(Collectors.toMap(ConditionNode::getId, ConditionNode -> ConditionNode));
		ChildNode nextChildNode;
		ConditionNode nextConditionNode;
		// A null or empty outer id means the top level has been passed, so the walk ends at "end".
		if (!StringUtils.isEmpty(nextTaskId)) {
			// An id is looked up as a child node first, then as a condition. An id found in
			// neither falls back to the process's first child with an empty outer id.
			nextChildNode = childNodeMap.get(nextTaskId);
			nextConditionNode = conditionNodeMap.get(nextTaskId);
			ChildNode nextChild = null;
			String outerId = "";
			if (nextChildNode != null) {
				nextChild = nextChildNode.getChildNode();
				outerId = nextChildNode.getOuterNodeId();
			} else if (nextConditionNode != null) {
				nextChild = nextConditionNode.getChildNode();
				outerId = nextConditionNode.getPid();
			} else if(processData.getChildNode() != null){
				nextChild = processData.getChildNode();
				outerId = "";
			}

			// 存在分级审批节点 直接返回分级审批下一节点
			if(nextChild != null && nextChild.getType().equals("suggest")){
				ChildNode checkChild = nextChild.getChildNode();
				if(checkChild != null){
					return checkChild.getType().equals("empty") ? resolveNextId(checkChild, processData, childNodeList, conditionNodeList) : checkChild.getId();
				}
				return resolveNextIdByOuterId(outerId, processData, childNodeList, conditionNodeList);
			}
			if(nextChild != null){
				// An empty node is resolved through resolveNextId. That returns its id when it
				// holds branches, and otherwise its child or a further climb.
				return nextChild.getType().equals("empty") ? resolveNextId(nextChild, processData, childNodeList, conditionNodeList) : nextChild.getId();
			}
			// 外层节点也没有后继，继续向上一层查找
			String nextTaskIdTemp = resolveNextIdByOuterId(outerId, processData, childNodeList, conditionNodeList);

			// 排他类网关之后紧接并行网关时，先经过对应的汇聚网关
			if(nextChildNode != null
				&& isExclusiveGatewayNode(nextChildNode)
				&& isParallelTarget(nextTaskIdTemp, childNodeMap)){
				return toJoinId(nextChildNode.getId());
			}
			return nextTaskIdTemp;
		}
		return "end";
	}

	/**
	 * 为没有后继且外层下一节点是并行网关的排他类网关创建汇聚网关及其出口连线
	 */
	private static void connectJoinGateways(ProcessData processData,
											List<ChildNode> exclusiveGateWayList,
											List<ChildNode> childNodesList,
											List<ConditionNode> conditionNodeList,
											List<ExclusiveGateway> exclusiveGateways,
											List<SequenceFlow> taskFlowList
	){
		Map<String, ChildNode> childNodeMap = childNodesList.stream().collect(Collectors.toMap(ChildNode::getId, ChildNode -> ChildNode));
		// Qualifies only a childless exclusive-type gateway whose outer climb lands on a parallel
		// gateway. This is the same test resolveNextIdByOuterId applies before returning a join
		// id.
		for(ChildNode childNode : exclusiveGateWayList){
			if(childNode.getChildNode() != null){
				continue;
			}
			String outerNextId = resolveNextIdByOuterId(childNode.getOuterNodeId(), processData, childNodesList, conditionNodeList);
			if(!isParallelTarget(outerNextId, childNodeMap)){
				continue;
			}
			String joinId = toJoinId(childNode.getId());
			// The join is appended to the passed gateway list under the gateway's name plus a
			// suffix. Its single exit goes to the parallel target.
			exclusiveGateways.add(ProcessBpmnBuilder.createExclusiveGateway(joinId, childNode.getName() + "-汇聚"));
			SequenceFlow sequenceFlow = new SequenceFlow();
			sequenceFlow.setSourceRef(joinId);
			sequenceFlow.setTargetRef(outerNextId);
			taskFlowList.add(sequenceFlow);
		}
	}

	/**
	 * Keep these types identical to the exclusive gateway grouping in buildProcessXml.
	 */
	private static boolean isExclusiveGatewayNode(ChildNode childNode){
		String type = childNode.getType();
		return "approve_result".equals(type) || "exclusive".equals(type) || "databranch".equals(type);
	}

	/**
	 * Unknown ids, including "end", are not parallel targets.
	 */
	private static boolean isParallelTarget(String nodeId, Map<String, ChildNode> childNodeMap){
		ChildNode childNode = childNodeMap.get(nodeId);
		return childNode != null && ("polymerize".equals(childNode.getType()) || "parallel".equals(childNode.getType()));
	}

	/**
	 * For example, gateway gw1 gets join id gw1_join. The join element and every flow into it use
	 * this form.
	 */
	private static String toJoinId(String gatewayId){
		return gatewayId + "_join";
	}

	/**
	 * 收集子节点数据
	 */
	private static void collectChildNodes(String lastChildId, String pid, String outerNodeId, ChildNode childNode, List<ChildNode> childNodeList, List<ConditionNode> conditionNodeList){
		// copy nodes are rejected with JeecgBootException before anything is added.
		if (childNode.getType().equals("copy")) {
			throw new JeecgBootException("抄送功能暂未实现，请不要选择抄送");
		}
		// suggest 节点不加入列表，只把它的 pid 传给后继节点
		String carriedPid = pid;
		if (!childNode.getType().equals("suggest")) {
			childNodeList.add(childNode);
		} else {
			carriedPid = childNode.getPid();
		}
		// Only a pid containing btn is overwritten. Both paths record the outer node id the node
		// was collected under.
		if(childNode.getPid().indexOf("btn") > -1){
			childNode.setPid(carriedPid);
			childNode.setOuterNodeId(outerNodeId);
		}else {
			childNode.setOuterNodeId(outerNodeId);
		}

		// suggest 节点的 id 改为传下来的 pid
		if(childNode.getId().indexOf("suggest") > -1){
			childNode.setId(carriedPid);
		}

		if(childNode.getChildNode() != null){
			ChildNode nextNode = childNode.getChildNode();
			// The next node in the chain gets this node's id as its previous node and stays under
			// the same outer node.
			collectChildNodes(childNode.getId(), carriedPid, outerNodeId, nextNode, childNodeList, conditionNodeList);
		}

		if(childNode.getConditionNodes() != null && childNode.getConditionNodes().size() > 0){
			List<ConditionNode> conditionNodes = childNode.getConditionNodes();
			// Branches receive the caller's lastChildId, the node before this one, not this node's
			// id. For an approver followed by an approve-result gateway, that makes the approver
			// the task named in the branch expressions.
			collectConditionNodes(lastChildId, carriedPid, conditionNodes, childNodeList, conditionNodeList);
		}
	}

	/**
	 * 收集条件节点数据
	 */
	private static void collectConditionNodes(String lastChildId, String pid, List<ConditionNode> conditionNodes, List<ChildNode> childNodeList, List<ConditionNode> conditionNodeList){
		for(ConditionNode conditionNode : conditionNodes){
			// Only condition ids containing btn adopt the carried pid. Others keep the pid from
			// the JSON.
			if(conditionNode.getId().indexOf("btn") > -1){
				conditionNode.setPid(pid);
			}
			conditionNode.setLastNodeId(lastChildId);
			conditionNodeList.add(conditionNode);
			if(conditionNode.getChildNode() != null){
				ChildNode nextNode = conditionNode.getChildNode();
				// Nodes inside a branch use the condition's id as their previous node and its pid
				// as their outer node. A branch end therefore climbs to the owning node in
				// resolveNextIdByOuterId.
				collectChildNodes(conditionNode.getId(), pid, conditionNode.getPid(), nextNode, childNodeList, conditionNodeList);
			}
			if(conditionNode.getConditionNodes() != null){
				List<ConditionNode> nestedConditionNodes = conditionNode.getConditionNodes();
				// Nested conditions share the enclosing previous node and pid.
				collectConditionNodes(lastChildId, pid, nestedConditionNodes, childNodeList, conditionNodeList);
			}
		}
	}

	/**
	 * 插入一个起始节点到流程json数据中
	 * 起始节点数据结构 发起人审批节点
	 */
	private static void insertStartNode(ProcessData processData){
		ConditionBootstrap.init();
		ChildNode startNode = new ChildNode();
		// The start node takes startTaskId as its id and the process id as its pid.
		startNode.setId(processData.getStartTaskId());
		startNode.setName("发起人");
		startNode.setStatus(-1);
		startNode.setType("approver");
		startNode.setApprovalMode(1);
		startNode.setAssigneeType("assigneeByExp");
		startNode.setApproverType("candidateUser");
		startNode.setPid(processData.getId());
		ApproverModel approverModel = new ApproverModel();
		approverModel.setApproverType("candidateUser");
		approverModel.setAssigneeType("assigneeByExp");
		// A single candidate-user group, resolved from the ${applyUserId} expression.
		approverModel.setExpressionsIds(new String[]{"${applyUserId}"});
		approverModel.setExpressionsNames(new String[]{"获取发起人"});
		approverModel.setLevelMode("1");
		List<ApproverModel> approverGroups = new ArrayList<>();
		approverGroups.add(approverModel);
		startNode.setApproverGroups(approverGroups);
		ChildNode firstChildNode = processData.getChildNode();
		// The existing first node is re-parented under the start node, which becomes the head of
		// the chain.
		if(ObjectUtils.isNotEmpty(firstChildNode)){
			firstChildNode.setPid(startNode.getId());
			startNode.setChildNode(firstChildNode);
        }
		List listeners = processData.getTaskListenerData();
		// Process-level task listeners are attached to the start node when present.
		if(ObjectUtils.isNotEmpty(listeners)){
			startNode.setTaskListenerData(listeners);
		}
		ChildAttr attr = new ChildAttr();
		attr.setApplyUserNode(true);
		startNode.setAttr(attr);
		processData.setChildNode(startNode);
	}

	/**
	 * 网关条件表达式组装。
	 * 审批结果分支产出 {@code ${approve_result_<taskId> == 'val'}}；
	 * branchType=2 时直接改写节点内容；否则有条件组时按条件组组装，没有时改写节点内容。
	 */
	public static String buildConditionExpression(ConditionNode conditionNode){
		// attr must be non-null, since getApproveResultBranch is read without a check.
		ChildAttr attr = conditionNode.getAttr();
		Boolean flag = attr.getApproveResultBranch();
		// Example: resultVal pass and lastNodeId task1 give ${approve_result_task1 == 'pass'}. The
		// value is placed inside the quotes as is.
		if(flag != null && flag.equals(true)){
			String value = attr.getResultVal();
			String taskDefKey = conditionNode.getLastNodeId();
			String name = "approve_result_" + taskDefKey;
			return String.format("${%s == '%s'}", name, value);
		}
		List conditionGroupLists = conditionNode.getAttr().getConditionGroup();
		String branchForm = conditionNode.getAttr().getBranchForm();
		// Integer.valueOf(2).equals tolerates a null branchType. Branch type 2 ignores any
		// condition groups.
		if (Integer.valueOf(2).equals(attr.getBranchType())) {
			return DateConditionRewriter.rewrite(conditionNode.getContent());
		}

		// Condition groups are compiled together with the branch form. Without groups, the node
		// content is rewritten instead.
		String expression = ObjectUtils.isNotEmpty(conditionGroupLists)
				? MinFlowUtils.buildBranchConditionExpression(branchForm, conditionGroupLists)
				: DateConditionRewriter.rewrite(conditionNode.getContent());
		return expression;
	}

}
