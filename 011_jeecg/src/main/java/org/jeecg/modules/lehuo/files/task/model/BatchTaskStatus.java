/*
 * Five task states, each holding a fixed Chinese display description that getDesc returns; name()
 * and valueOf use the constant name, not that description.
 */
package org.jeecg.modules.lehuo.files.task.model;

/**
 * 批量任务状态枚举
 */
public enum BatchTaskStatus {
    PENDING("待处理"),
    RUNNING("执行中"),
    SUCCESS("已完成"),
    FAILED("失败"),
    CANCELLED("已取消");

    private final String desc;

    BatchTaskStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
