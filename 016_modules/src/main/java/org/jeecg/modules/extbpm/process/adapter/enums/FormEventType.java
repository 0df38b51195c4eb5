/*
 * Names form event kinds with no attached data; fromName resolves an exact constant name, and
 * copyValues returns a fresh array.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

public enum FormEventType {
	/**
	 * 表格事件
	 */
	table,
	plus,
	/**
	 * 查看节点信息按钮事件
	 */
	search,
	/**
	 * 加载更多事件
	 */
	getMore,
	/**
	 * 子表事件
	 */
	subEvent,
	;

	public static FormEventType[] copyValues() {
		return values().clone();
	}
	public static FormEventType fromName(String name) {
		return Enum.valueOf(FormEventType.class, name);
	}
}
