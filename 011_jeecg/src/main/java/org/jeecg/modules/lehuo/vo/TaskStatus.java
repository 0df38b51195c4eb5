/*
 * A mutable progress record for a background file task that a worker advances and a poller reads.
 * A task is created PENDING and moves to PROCESSING on start. While it runs it updates current,
 * total and a 0 to 100 percentage. It ends as COMPLETED, FAILED or CANCELLED, each of which stamps
 * endTime. The methods that change state are synchronized on the instance.
 */
package org.jeecg.modules.lehuo.vo;

import lombok.Data;

/**
 * State of an asynchronous file task (screenshots, transcoding, analysis), polled by its id.
 */
@Data
public class TaskStatus {
    public static final String PENDING = "PENDING";
    public static final String PROCESSING = "PROCESSING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String CANCELLED = "CANCELLED";

    private String taskId;
    private String type;
    private String targetId;
    /**
     * The status defaults to PENDING and createTime defaults to construction time, so the
     * constructor only needs the three identifiers.
     */
    private String status = PENDING;
    private String message;
    private int current;
    private int total;
    private int progress;
    private Object result;
    private long createTime = System.currentTimeMillis();
    private Long startTime;
    private Long endTime;

    public TaskStatus(String taskId, String type, String targetId) {
        this.taskId = taskId;
        this.type = type;
        this.targetId = targetId;
    }

    public synchronized void start() {
        status = PROCESSING;
        startTime = System.currentTimeMillis();
    }

    public synchronized void updateProgress(int current, int total) {
        this.current = current;
        this.total = total;
        // Integer division truncates, so 1 of 3 gives 33. A total of 0 gives 0 instead of dividing
        // by zero.
        this.progress = total > 0 ? current * 100 / total : 0;
    }

    public synchronized void complete(Object result) {
        // A null result keeps any result set earlier instead of clearing it.
        if (result != null) {
            this.result = result;
        }
        // Completion forces 100 whatever the last progress update reported.
        progress = 100;
        finish(COMPLETED);
    }

    public synchronized void fail(String message) {
        this.message = message;
        finish(FAILED);
    }

    public synchronized void cancel() {
        finish(CANCELLED);
    }

    /**
     * The shared end step for all three terminal states, which differ only in status.
     */
    private void finish(String to) {
        status = to;
        endTime = System.currentTimeMillis();
    }

    public boolean isProcessing() {
        return PROCESSING.equals(status);
    }

    public boolean isCompleted() {
        return COMPLETED.equals(status);
    }

    public boolean isFailed() {
        return FAILED.equals(status);
    }

    public boolean isCancelled() {
        return CANCELLED.equals(status);
    }

    /** Milliseconds since the task ended, or since it was created while it still runs. */
    public long getElapsed() {
        // Example: created at 1000 ms and ended at 4000 ms, read at 9000 gives 5000. Still running
        // at 9000 gives 8000, counted from creation rather than from startTime.
        return System.currentTimeMillis() - (endTime != null ? endTime : createTime);
    }
}
