/*
 * A Node that carries a branch priority, an initiator and its condition groups.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;

/**
  * 条件节点类
*/
@Data
public class ConditionNode extends Node {

    private String initiator;
    private int priority;
    /**
     * Lombok names this boolean's accessors isDefault() and setDefault().
     */
    private boolean isDefault;
    private List<ConditionGroup> conditionGroup;

}
