/*
 * Maps plan statuses to the string codes stored on a plan and compared with its status.
 */
package org.jeecg.modules.eoa.plan.util;

/**
 * 计划状态
 */
public enum EoaPlanStatusEnum {

	// 未开始:0 已提醒：1 进行中:2 已完成:3
	NOT_STARTED("0"), REMINDED("1"), PROCESSING("2"), COMPLETED("3");

	private String value;

	public String getValue() {
		return value;
	}

	EoaPlanStatusEnum(String value) {
		this.value = value;
	}

}
