/*
 * Exposes the batch-task service over HTTP under /lehuo/batch/task: three POST endpoints start
 * check, optimize and transcode jobs, and the others read one task's status, list all tasks or
 * cancel one. The submit endpoints only queue work and return at once with the task id, so
 * progress has to be polled through the status endpoint.
 */
package org.jeecg.modules.lehuo.files.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.files.task.model.BatchTaskResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 批量任务控制器
 *
 * 提供批量处理任务的REST API
 *
 * @Description: 批量任务控制器
 */
@Slf4j
@RestController
@RequestMapping("/lehuo/batch/task")
public class BatchTaskController {

    @Autowired
    private BatchTaskService batchTaskService;

    /**
     * 提交视频批量检测任务
     *
     * @return 任务ID
     */
    @PostMapping("/video/check")
    public Result<?> submitVideoCheck() {
        String taskId = batchTaskService.submitVideoCheckTask();
        // A null id means the service found no matching videos and started nothing; this is
        // answered as a success with a message rather than an error, so clients must look for
        // taskId in the data to know a task exists.
        if (taskId == null) {
            return Result.OK("没有待检测的视频");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("taskId", taskId);
        result.put("message", "视频检测任务已提交");
        return Result.OK(result);
    }

    /**
     * 提交视频批量优化任务
     *
     * @return 任务ID
     */
    @PostMapping("/video/optimize")
    public Result<?> submitVideoOptimize() {
        String taskId = batchTaskService.submitVideoOptimizeTask();
        if (taskId == null) {
            return Result.OK("没有待优化的视频");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("taskId", taskId);
        result.put("message", "视频优化任务已提交");
        return Result.OK(result);
    }

    /**
     * 提交视频批量转码任务
     * 转码失败或跳过的视频
     *
     * @return 任务ID
     */
    @PostMapping("/video/transcode")
    public Result<?> submitVideoTranscode() {
        String taskId = batchTaskService.submitVideoTranscodeTask();
        if (taskId == null) {
            return Result.OK("没有需要转码的视频");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("taskId", taskId);
        result.put("message", "视频转码任务已提交");
        return Result.OK(result);
    }

    /**
     * 获取任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    @GetMapping("/status/{taskId}")
    public Result<?> getTaskStatus(@PathVariable String taskId) {
        // Null covers both an id never issued and a task the manager has already dropped from
        // memory by its one-day cleanup.
        BatchTaskResult taskResult = batchTaskService.getTaskStatus(taskId);
        if (taskResult == null) {
            return Result.error("任务不存在或已过期");
        }
        return Result.OK(taskResult);
    }

    /**
     * 获取所有任务列表
     *
     * @return 任务列表
     */
    @GetMapping("/list")
    public Result<?> getAllTasks() {
        List<BatchTaskResult> tasks = batchTaskService.getAllTasks();
        Map<String, Object> result = new HashMap<>();
        result.put("records", tasks);
        // total is simply the size of the full in-memory list; no paging or filtering happens
        // here.
        result.put("total", tasks.size());
        return Result.OK(result);
    }

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 是否成功
     */
    @PostMapping("/cancel/{taskId}")
    public Result<?> cancelTask(@PathVariable String taskId) {
        boolean cancelled = batchTaskService.cancelTask(taskId);
        // The service cancels only tasks still PENDING, so false covers running, finished and
        // unknown ids alike.
        if (cancelled) {
            return Result.OK("任务已取消");
        }
        return Result.error("任务无法取消（可能已经在执行或已完成）");
    }
}
