/*
 * Names the three timer definition kinds; fromName resolves one from its exact, case-sensitive
 * constant name.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 定时器事件类型
 *
 */
public enum TimerEventType {
	timeDate,
	timeDuration,
	timeCycle,
	;

	public static TimerEventType[] copyValues() {
		return values().clone();
	}
	public static TimerEventType fromName(String name) {
		return Enum.valueOf(TimerEventType.class, name);
	}
}
