/*
 * Links a process instance to one task now being handled in it: the task's id, name and assignee.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程实例正在办理的任务
 */
@Data
public class RunningTaskSimpleDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String procInstId;
    private String taskId;
    private String taskName;
    private String assignee;
}
