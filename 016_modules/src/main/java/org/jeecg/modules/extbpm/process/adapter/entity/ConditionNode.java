package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

/**
 * Lombok drops the "is" prefix, so the accessors are isDefault() and setDefault().
 */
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

}
