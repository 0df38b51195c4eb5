/*
 * Request bean with task id, status and type, all kept as strings.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 任务查询 */
@Data
public class TaskReq {
    private String taskId;
    private String taskStatus;
    private String taskType;
}
