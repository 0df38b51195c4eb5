package org.jeecg.modules.lehuo.files.task.model;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * A batch job over many files (check, optimize, transcode) and its progress, kept in memory by
 * BatchTaskManager.
 */
@Data
public class BatchTask {
    private String taskId;
    private String taskName;
    private String taskType;
    private volatile BatchTaskStatus status;
    private Integer totalCount;
    private int completedCount;
    private int successCount;
    private int failCount;
    private Map<String, Object> resultData;
    private String errorMessage;
    private Date createTime = new Date();
    private Date endTime;

    public synchronized void updateProgress(int completed, int success, int fail) {
        this.completedCount = completed;
        this.successCount = success;
        this.failCount = fail;
    }

    public synchronized void finish(boolean success, Map<String, Object> resultData, String errorMessage) {
        this.status = success ? BatchTaskStatus.SUCCESS : BatchTaskStatus.FAILED;
        this.resultData = resultData;
        this.errorMessage = errorMessage;
        this.endTime = new Date();
    }

    /** Per cent of the files done. */
    public int getProgress() {
        return totalCount == null || totalCount == 0 ? 0 : completedCount * 100 / totalCount;
    }

    /** Milliseconds from creation to the end, or to now while the task runs. */
    public long getElapsedTime() {
        return (endTime != null ? endTime.getTime() : System.currentTimeMillis()) - createTime.getTime();
    }
}
