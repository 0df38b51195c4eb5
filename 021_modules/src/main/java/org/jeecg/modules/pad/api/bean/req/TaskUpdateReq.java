/*
 * Request bean pairing a task id with a status string.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 任务状态更新/重推 */
@Data
public class TaskUpdateReq {
    private String taskId;
    private String taskStatus;
}
