/*
 * Creates Activiti gateway elements from designer nodes. buildExclusiveGatewaysByPid yields one
 * unnamed exclusive gateway per distinct parent id of the condition nodes, so sibling branches
 * share a single split. The other three builders map each child node to one gateway of their kind,
 * copying id and name.
 */
package org.jeecg.modules.extbpm.process.adapter.element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionNode;
import org.jeecg.modules.extbpm.process.adapter.entity.Node;

/**
 * 网关
 *
 */
public class GatewayConverter {

	public static List<ExclusiveGateway> buildExclusiveGatewaysByPid(List<ConditionNode> conditionNodes) {
		List<ExclusiveGateway> exclusiveGateways = new ArrayList<>();
		// Grouping by pid collapses duplicates: pids A, A, B give two gateways with ids A and B. A
		// null pid makes groupingBy throw NullPointerException, and the result order is not tied
		// to the input order.
		Map<String, List<ConditionNode>> groupMap = conditionNodes.stream().collect(Collectors.groupingBy(Node::getPid));
		Set<String> ids = groupMap.keySet();
		for (String id : ids) {
			ExclusiveGateway exclusiveGateway = new ExclusiveGateway();
			exclusiveGateway.setId(id);
			exclusiveGateways.add(exclusiveGateway);
		}
		return exclusiveGateways;
	}

	/**
	 * Unlike the pid variant, this builds one gateway per node, keeping the node's id and name, in
	 * input order.
	 */
	public static List<ExclusiveGateway> buildExclusiveGateways(List<ChildNode> list) {
		List<ExclusiveGateway> gateways = new ArrayList<>();
		for (ChildNode coItem : list) {
			ExclusiveGateway gateway = new ExclusiveGateway();
			gateway.setId(coItem.getId());
			gateway.setName(coItem.getName());
			gateways.add(gateway);
		}
		return gateways;
	}

	public static List<ParallelGateway> buildParallelGateways(List<ChildNode> list) {
		List<ParallelGateway> gateways = new ArrayList<>();
		for (ChildNode coItem : list) {
			ParallelGateway gateway = new ParallelGateway();
			gateway.setId(coItem.getId());
			gateway.setName(coItem.getName());
			gateways.add(gateway);
		}
		return gateways;
	}

	public static List<InclusiveGateway> buildInclusiveGateways(List<ChildNode> list) {
		List<InclusiveGateway> gateways = new ArrayList<>();
		for (ChildNode coItem : list) {
			InclusiveGateway gateway = new InclusiveGateway();
			gateway.setId(coItem.getId());
			gateway.setName(coItem.getName());
			gateways.add(gateway);
		}
		return gateways;
	}
}
