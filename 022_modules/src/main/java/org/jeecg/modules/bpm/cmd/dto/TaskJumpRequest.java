/*
 * Request body naming a process instance, its current task and the node to jump to.
 */
package org.jeecg.modules.bpm.cmd.dto;

import lombok.Data;

@Data
public class TaskJumpRequest {
    /** 流程实例ID */
    private String procInsId;

    /** 当前节点任务ID */
    private String taskId;

    /** 目标节点 */
    private String targetNode;
}
