/*
 * Request pairing the pending task ID to check with the nextnode process-variable value.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class CountersignRoleCheckRequestDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 需要检查的待办任务 ID */
    private String taskId;

    /** 下一步流程变量 nextnode 的值 */
    private String nextnode;
}
