/*
 * Maps designer nodes to Flowable gateway objects. Three methods convert ChildNode lists
 * one-to-one into exclusive, parallel and inclusive gateways, copying the id and the name. A
 * fourth method builds exclusive gateways from condition nodes, one per distinct parent id, and
 * uses that parent id as the gateway id. Every method is static, returns a fresh list and keeps no
 * state between calls.
 */
package org.jeecg.modules.extbpm.process.adapter.usertask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ParallelGateway;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ConditionNode;
import org.jeecg.modules.extbpm.process.adapter.entity.Node;

/**
 * 网关任务
 */
public class GatewayBuilder {

    /**
     * 条件类型，多个同级出口pid相同，每个pid生成一个排他网关
     *
     * @param elData List<ConditionNode>
     * @return List<ExclusiveGateway>
     */
    public static List<ExclusiveGateway> createExclusiveGatewaysByPid(List<ConditionNode> elData){
        // Grouping by pid collapses sibling conditions, so conditions with pids A, A and B yield
        // two gateways, A and B. Only the keys are used and the grouped lists are dropped. A null
        // pid makes groupingBy throw NullPointerException.
        Map<String, List<ConditionNode>> pidConnMap = elData.stream().collect(Collectors.groupingBy(Node::getPid));

        List<ExclusiveGateway> exclusiveGateways = new ArrayList<>();
        // The grouping map is a HashMap, so the gateways come out in hash order, not in input
        // order.
        for (String key : pidConnMap.keySet()) {
            ExclusiveGateway gateway = new ExclusiveGateway();
            // These gateways get no name, only the shared parent id.
            gateway.setId(key);
            exclusiveGateways.add(gateway);
        }
        return exclusiveGateways;
    }

    /**
     * 排他网关 exclusiveGateway
     * @param exclusiveGatewayData List<ChildNode>
     * @return List<ExclusiveGateway>
     */
    public static List<ExclusiveGateway> createExclusiveGateways(List<ChildNode> exclusiveGatewayData){
        List<ExclusiveGateway> exclusiveGateways = new ArrayList<>();
        // The output keeps the input order, and each gateway takes the node's id and name
        // unchanged.
        for (ChildNode childNode : exclusiveGatewayData) {
            ExclusiveGateway gateway = new ExclusiveGateway();
            gateway.setId(childNode.getId());
            gateway.setName(childNode.getName());
            exclusiveGateways.add(gateway);
        }
        return exclusiveGateways;
    }

    /**
     * 并行网关 parallelGateway
     * @param parallelGatewayData List<ChildNode>
     * @return List<ParallelGateway>
     */
    public static List<ParallelGateway> createParallelGateways(List<ChildNode> parallelGatewayData){
        List<ParallelGateway> parallelGateways = new ArrayList<>();
        // Same one-to-one copy of id and name as the exclusive variant; an empty list returns an
        // empty list.
        for (ChildNode childNode : parallelGatewayData) {
            ParallelGateway gateway = new ParallelGateway();
            gateway.setId(childNode.getId());
            gateway.setName(childNode.getName());
            parallelGateways.add(gateway);
        }
        return parallelGateways;
    }

    /**
     * 包括网关 inclusiveGateway
     * @param inclusiveGatewayData List<ChildNode>
     * @return List<InclusiveGateway>
     */
    public static List<InclusiveGateway> createInclusiveGateways(List<ChildNode> inclusiveGatewayData){
        List<InclusiveGateway> inclusiveGateways = new ArrayList<>();
        // Same one-to-one copy of id and name as the other ChildNode-based gateway builders.
        for (ChildNode childNode : inclusiveGatewayData) {
            InclusiveGateway gateway = new InclusiveGateway();
            gateway.setId(childNode.getId());
            gateway.setName(childNode.getName());
            inclusiveGateways.add(gateway);
        }
        return inclusiveGateways;
    }
}
