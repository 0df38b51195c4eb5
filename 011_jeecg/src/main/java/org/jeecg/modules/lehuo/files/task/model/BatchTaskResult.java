/*
 * Copies a BatchTask into a plain object for a client to read. The copy is made while holding the
 * task's monitor, which is the same lock that BatchTask's synchronized updateProgress and finish
 * use. This keeps counts, status, result and end time from one moment.
 */
package org.jeecg.modules.lehuo.files.task.model;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * What a client sees of a batch task: a snapshot taken when it asks.
 */
@Data
public class BatchTaskResult {
    private String taskId;
    private String taskName;
    private String taskType;
    private String status;
    private String statusDesc;
    private Integer totalCount;
    private int completedCount;
    private int successCount;
    private int failCount;
    private int progress;
    private long elapsedTime;
    private Map<String, Object> resultData;
    private String errorMessage;
    private Date createTime;
    private Date endTime;

    /**
     * Progress and elapsed time are worked out at copy time, so a running task gives a new elapsed
     * value on each call. A null status leaves both status and statusDesc null. resultData is the
     * task's own map reference, not a copy.
     */
    public static BatchTaskResult fromTask(BatchTask task) {
        BatchTaskResult r = new BatchTaskResult();
        synchronized (task) {
            r.taskId = task.getTaskId();
            r.taskName = task.getTaskName();
            r.taskType = task.getTaskType();
            r.status = task.getStatus() == null ? null : task.getStatus().name();
            r.statusDesc = task.getStatus() == null ? null : task.getStatus().getDesc();
            r.totalCount = task.getTotalCount();
            r.completedCount = task.getCompletedCount();
            r.successCount = task.getSuccessCount();
            r.failCount = task.getFailCount();
            r.progress = task.getProgress();
            r.elapsedTime = task.getElapsedTime();
            r.resultData = task.getResultData();
            r.errorMessage = task.getErrorMessage();
            r.createTime = task.getCreateTime();
            r.endTime = task.getEndTime();
        }
        return r;
    }
}
