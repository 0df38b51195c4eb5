package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 触发类型
 */
public enum TriggerType {
    /**
     * 手动触发
     */
    manual,
    /**
     * 表格事件触发
     */
    tableEvent,
    /**
     * 定时触发
     */
    timerEvent,
    /**
     * 信号触发
     */
    signal,
    /**
     * 消息触发
     */
    message,
    /**
     * 按钮事件触发
     */
    buttonEvent,
    /**
     * 子流程事件触发
     */
    subEvent,
    /**
     * 用户事件触发
     */
    userEvent,
    /**
     * 日期字段触发
     */
    dateFieldEvent;
}
