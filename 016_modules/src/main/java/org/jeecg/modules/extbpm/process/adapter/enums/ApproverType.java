/*
 * Lists approver kinds, each paired with an integer code returned by getType.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 审批人类型
 *
 */
public enum ApproverType {
	/**跳过*/
	skip(1),
	/**上级领导*/
	leaders(2),
	/**部门主管*/
	manager(3),
	;

	public static ApproverType[] copyValues() {
		return values().clone();
	}
	/**
	 * Matches the exact constant name, such as "manager"; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static ApproverType fromName(String name) {
		return Enum.valueOf(ApproverType.class, name);
	}

	ApproverType(Integer type) {
		this.type = type;
	}
	public Integer getType() {
		return type;
	}
	private Integer type;
}
