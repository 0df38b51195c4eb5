/*
 * Lists approver options, each with a fixed code from 1 to 3. allValues returns a copy of the
 * constants, and fromName needs an exact constant name: an unknown name throws
 * IllegalArgumentException.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum ApproverType {
    /**
     * 跳过
     */
    skip(1),
    /**
     * 上级领导
     */
    leaders(2),
    /**
     * 主管领导
     */
    manager(3);


    public static ApproverType[] allValues() {
        return(ApproverType[])values().clone();
    }
    public static ApproverType fromName(String name) {
        return Enum.valueOf(ApproverType.class, name);
    }

    private Integer type;

    ApproverType(Integer i) {
        this.type = i;
    }

    public Integer getType() {
        return type;
    }
}
