/*
 * Keeps batch tasks in an in-memory map and runs each one on a background thread. submitTask
 * registers a PENDING task and hands the caller's TaskRunnable to the pool; the runnable gets the
 * task and this manager and reports back through updateProgress and finishTask, which look the
 * task up by id. Tasks stay until cleanFinishedTasks removes finished ones older than a day, and
 * none survive a restart.
 */
package org.jeecg.modules.lehuo.files.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.files.task.model.BatchTask;
import org.jeecg.modules.lehuo.files.task.model.BatchTaskStatus;
import org.springframework.stereotype.Component;

/**
 * 批量任务管理器
 *
 * 功能：
 * 1. 任务提交与执行
 * 2. 任务状态管理
 * 3. 进度更新
 * 4. 过期任务清理
 *
 * @Description: 批量任务管理器
 */
@Slf4j
@Component
public class BatchTaskManager {

    /**
     * 任务存储（内存Map，简单实现）
     */
    private final Map<String, BatchTask> taskMap = new ConcurrentHashMap<>();

    /**
     * 执行器服务（线程池）
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Daemon threads do not keep the JVM alive, and the cached pool starts a new thread
        // whenever none is idle, so concurrent tasks are not capped.
        Thread t = new Thread(r, "batch-task-");
        t.setDaemon(true);
        return t;
    });

    /**
     * 任务执行器接口
     */
    @FunctionalInterface
    public interface TaskRunnable {
        /**
         * Implementations run the whole batch; throwing marks the task FAILED, while normal
         * completion has to be signalled through finishTask.
         */
        void execute(BatchTask task, BatchTaskManager manager) throws Exception;
    }

    /**
     * 提交一个批量任务
     *
     * @param taskName 任务名称
     * @param taskType 任务类型
     * @param totalCount 总数量
     * @param runnable 执行逻辑
     * @return 任务ID
     */
    public String submitTask(String taskName, String taskType, int totalCount, TaskRunnable runnable) {
        // 生成任务ID
        String taskId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // 创建任务对象
        BatchTask task = new BatchTask();
        // The id is the first 16 hex characters of a random UUID with its dashes removed.
        task.setTaskId(taskId);
        task.setTaskName(taskName);
        task.setTaskType(taskType);
        task.setTotalCount(totalCount);
        task.setStatus(BatchTaskStatus.PENDING);

        // 存入任务Map
        taskMap.put(taskId, task);

        // 异步执行
        executor.submit(() -> {
            // 已取消的任务不再执行
            if (task.getStatus() == BatchTaskStatus.CANCELLED) {
                // The task is stored before the pool receives it, so a cancel that lands before
                // the worker starts switches it to CANCELLED and the worker returns here without
                // running it.
                return;
            }
            try {
                task.setStatus(BatchTaskStatus.RUNNING);
                log.info("【批量任务】开始执行: taskId={}, taskName={}, totalCount={}", taskId, taskName, totalCount);

                // 执行任务逻辑
                runnable.execute(task, this);

                // 任务内部应该调用finish()，这里不再处理
            } catch (Exception e) {
                // Only an exception is turned into FAILED here; a normal return leaves the status
                // RUNNING until the runnable itself calls finishTask.
                log.error("【批量任务】执行异常: taskId={}", taskId, e);
                task.setStatus(BatchTaskStatus.FAILED);
                task.setErrorMessage(e.getMessage());
                task.setEndTime(new Date());
            }
        });

        log.info("【批量任务】已提交: taskId={}, taskName={}", taskId, taskName);
        return taskId;
    }

    /**
     * 更新任务进度
     * 直接调用 BatchTask.updateProgress
     */
    public void updateProgress(String taskId, int completed, int success, int fail) {
        BatchTask task = taskMap.get(taskId);
        // Unknown or already cleaned ids are ignored without error, as in finishTask.
        if (task != null) {
            task.updateProgress(completed, success, fail);
        }
    }

    /**
     * 标记任务完成
     */
    public void finishTask(String taskId, boolean success, Map<String, Object> resultData, String errorMessage) {
        BatchTask task = taskMap.get(taskId);
        if (task != null) {
            task.finish(success, resultData, errorMessage);
            log.info("【批量任务】完成: taskId={}, success={}, elapsed={}ms",
                taskId, success, task.getElapsedTime());
        }
    }

    /**
     * 获取任务信息
     */
    public BatchTask getTask(String taskId) {
        return taskMap.get(taskId);
    }

    /**
     * 获取所有任务列表
     */
    public List<BatchTask> getAllTasks() {
        // A snapshot copy, so callers can iterate while tasks are added or removed; its order
        // follows the hash map, not submission time.
        return new ArrayList<>(taskMap.values());
    }

    /**
     * 清理过期任务（24小时前完成的任务）
     */
    public void cleanFinishedTasks() {
        long now = System.currentTimeMillis();
        taskMap.entrySet().removeIf(entry -> {
            BatchTask task = entry.getValue();
            // Only terminal states with an end time are eligible, so PENDING and RUNNING tasks are
            // never removed.
            if (task.getStatus() == BatchTaskStatus.SUCCESS ||
                task.getStatus() == BatchTaskStatus.FAILED ||
                task.getStatus() == BatchTaskStatus.CANCELLED) {
                // 完成超过24小时则清理
                if (task.getEndTime() != null &&
                    now - task.getEndTime().getTime() > 24 * 60 * 60 * 1000L) {
                    // 24 * 60 * 60 * 1000 ms is 86,400,000 ms, one day since the end time.
                    return true;
                }
            }
            return false;
        });
    }

}
