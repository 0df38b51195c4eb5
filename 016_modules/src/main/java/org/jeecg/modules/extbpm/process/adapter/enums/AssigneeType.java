/*
 * Lists three ways to pick an assignee: skip, the superior leader, or the initiator's department
 * head, coded 1 to 3.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

public enum AssigneeType {
    /**
     * 跳过
     */
    skip(1),
    /**
     * 上级领导
     */
    leaders(2),
    /**
     * 发起人的部门负责人
     */
    manager(3);

    private Integer type;

    AssigneeType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return this.type;
    }
}
