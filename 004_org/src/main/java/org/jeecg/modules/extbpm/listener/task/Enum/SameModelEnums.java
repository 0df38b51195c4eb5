package org.jeecg.modules.extbpm.listener.task.Enum;

/**
 * 审批人与发起人为同一人时的处理方式 (a node's taskExtendJson "sameMode"). 1 is plain approval,
 * for which the designer adds no listener; skip completes the task as approved, manager hands it
 * to the head of the approver's department.
 */
public enum SameModelEnums {

    /** 自动同意 */
    skip(2),
    /** 转交部门领导 */
    manager(3);

    private final Integer type;

    SameModelEnums(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
