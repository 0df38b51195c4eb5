/*
 * Lists the ways a process can start. allValues returns a copy of the constants, and fromName
 * resolves an exact name such as "manual": an unknown name throws, and null throws
 * NullPointerException.
 */
package org.jeecg.modules.extbpm.process.adapter.types;

public enum StartEventType {
    //手动启动
    manual,
    //表单事件
    tableEvent,
    //定时事件
    timerEvent,
    // 信号事件
    signal,
    // 消息事件
    message;

    public static StartEventType[] allValues() {
        return(StartEventType[])values().clone();
    }
    public static StartEventType fromName(String name) {
        return Enum.valueOf(StartEventType.class, name);
    }
}
