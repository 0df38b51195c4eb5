/*
 * Names process start triggers with no attached data; manual is declared first, so its ordinal is
 * 0, and fromName needs exact names.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 节点事件
 *
 */
public enum StartEventType {
	/** 0 手动启动 */
	manual,
	tableEvent,
	timerEvent,
	signal,
	message,
	/** 动态按钮启动 */
	buttonEvent,
	/**
	 * 按钮启动子表
	 */
	subEvent,
	userEvent,
	dateFieldEvent, //日期字段事件
	;

	public static StartEventType[] copyValues() {
		return values().clone();
	}
	public static StartEventType fromName(String name) {
		return Enum.valueOf(StartEventType.class, name);
	}
}
