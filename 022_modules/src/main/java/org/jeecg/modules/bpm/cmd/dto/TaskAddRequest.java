/*
 * Request body carrying a process instance, its current node key, and the name and assignee of a
 * task to add.
 */
package org.jeecg.modules.bpm.cmd.dto;

import lombok.Data;

@Data
public class TaskAddRequest {
    /**
     * 流程实例ID
     */
    private String procInsId;
    /**
     * 当前任务节点ID
     */
    private String currentTaskDefKey;
    /**
     * 新增任务名称
     */
    private String taskName;
    /**
     * 新增任务执行人用户账号
     */
    private String assignee;
}
