/*
 * Carries one running task: its id, name and assignee, its process instance, definition and node
 * key, and when it was created and is due.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 运行中的任务（act_ru_task）
 */
@Data
public class ActRuTaskDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String assignee;
    private String procInstId;
    private String procDefId;
    private String taskDefKey;
    private Date createTime;
    private Date dueDate;
}
