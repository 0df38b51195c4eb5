/*
 * Lists timer kinds: a fixed date, a delay, or a cycle. allValues returns a copy of the constants,
 * and fromName resolves an exact name, throwing on unknown names.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum TimerEventType {
    //指定时间
    timeDate,
    //指定延时
    timeDuration,
    //指定循环
    timeCycle;

    public static TimerEventType[] allValues() {
        return(TimerEventType[])values().clone();
    }
    public static TimerEventType fromName(String name) {
        return Enum.valueOf(TimerEventType.class, name);
    }
}
