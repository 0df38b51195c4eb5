package org.jeecg.modules.extbpm.process.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 任务提醒: the task a notice is about, as the notice links build it
 */
@Data
public class ExtActTaskNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 流程实例ID */
    private String procInstId;
    /** 任务ID */
    private String taskId;
}
