/*
 * Lombok data holder for one condition branch: its initiator, priority, default flag, attributes,
 * preceding node id and the condition groups stored on the node.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;

@Data
public class ConditionNode extends Node {


    // 发起人
    private String initiator;

    /**
     * 该条件优先级
     */
    private int priority;


    /**
     * 是否默认
     */
    private boolean isDefault;

    private ChildAttr attr;

    /**
     * 上一个节点的id
     */
    private String lastNodeId;

    /**
     * 条件组（旧版设计器的条件写在节点上）
     */
    private List<ConditionGroup> conditionGroup;

}
