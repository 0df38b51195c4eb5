/*
 * Maps reminder channels to the codes found in a plan's comma-separated remind type.
 */
package org.jeecg.modules.eoa.plan.util;

/**
 * 日程提醒方式
 */
public enum EoaPlanRemindTypeEnum {
	EMAIL("1"), SMS("2"), WE_CHAT("3"), SYS_MESSAGE("4");

	private String value;

	public String getValue() {
		return value;
	}

	EoaPlanRemindTypeEnum(String value) {
		this.value = value;
	}
}
