/*
 * Names form permission actions, each holding an action string read through getAction; add_update
 * joins two actions with a pipe.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 表单权限-动作类型
 *
 */
public enum FormActionType {
	add("add"),
	add_update("add|update"),
	update("update"),
	delete("delete"),
	;

	public static FormActionType[] copyValues() {
		return values().clone();
	}
	public static FormActionType fromName(String name) {
		return Enum.valueOf(FormActionType.class, name);
	}

	FormActionType(String action) {
		this.action = action;
	}
	public String getAction() {
		return action;
	}
	private String action;
}
