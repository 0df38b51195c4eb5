/*
 * Implements the batch service by selecting a capped number of undeleted VIDEO rows by
 * optimizeFlag and handing that list to the matching executor through BatchTaskManager. Check
 * takes flags null or 0 (up to 100), optimize takes -2 and -3 (up to 50), and transcode takes -1
 * and -9 (up to 20). Status and listing map the manager's in-memory tasks to BatchTaskResult, and
 * cancel works only on tasks that have not started.
 */
package org.jeecg.modules.lehuo.files.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.task.executor.VideoCheckTaskExecutor;
import org.jeecg.modules.lehuo.files.task.executor.VideoOptimizeTaskExecutor;
import org.jeecg.modules.lehuo.files.task.executor.VideoTranscodeTaskExecutor;
import org.jeecg.modules.lehuo.files.task.model.BatchTask;
import org.jeecg.modules.lehuo.files.task.model.BatchTaskResult;
import org.jeecg.modules.lehuo.files.task.model.BatchTaskStatus;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批量任务服务实现
 *
 * @Description: 批量任务服务实现
 */
@Slf4j
@Service
public class BatchTaskServiceImpl implements BatchTaskService {

    @Autowired
    private BatchTaskManager taskManager;

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private VideoCheckTaskExecutor videoCheckTaskExecutor;

    @Autowired
    private VideoOptimizeTaskExecutor videoOptimizeTaskExecutor;

    @Autowired
    private VideoTranscodeTaskExecutor videoTranscodeTaskExecutor;

    @Override
    public String submitVideoCheckTask() {
        // 查询待检测的视频（优化标记为空或为0）
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "VIDEO");
        wrapper.eq(CbaFile::getDeleted, 0);
        wrapper.and(w -> w.isNull(CbaFile::getOptimizeFlag).or()
                .eq(CbaFile::getOptimizeFlag, 0));
        // last() appends the raw clause to the generated SQL, capping this batch at 100 rows; any
        // further matching videos are left for a later submission.
        wrapper.last("LIMIT 100"); // 每次最多处理100个

        List<CbaFile> files = cbaFileService.list(wrapper);
        // Returning null with nothing queued is what the controller reads as the nothing-to-check
        // case.
        if (files.isEmpty()) {
            log.info("【视频检测】没有待检测的视频");
            return null;
        }

        // The lambda captures the queried list, so the executor works on this snapshot, and
        // totalCount is taken from its size for progress reporting.
        String taskId = taskManager.submitTask(
            "视频批量检测",
            "VIDEO_CHECK",
            files.size(),
            (task, manager) -> videoCheckTaskExecutor.execute(task, manager, files)
        );

        log.info("【视频检测】任务已提交: taskId={}, 待检测数量={}", taskId, files.size());
        return taskId;
    }

    @Override
    public String submitVideoOptimizeTask() {
        // 查询优化失败或跳过的视频
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "VIDEO");
        wrapper.eq(CbaFile::getDeleted, 0);
        wrapper.in(CbaFile::getOptimizeFlag, -2, -3); // -2跳过 -3失败
        wrapper.last("LIMIT 50"); // 每次最多处理50个

        List<CbaFile> files = cbaFileService.list(wrapper);
        if (files.isEmpty()) {
            log.info("【视频优化】没有待优化的视频");
            return null;
        }

        String taskId = taskManager.submitTask(
            "视频批量优化",
            "VIDEO_OPTIMIZE",
            files.size(),
            (task, manager) -> videoOptimizeTaskExecutor.execute(task, manager, files)
        );

        log.info("【视频优化】任务已提交: taskId={}, 待优化数量={}", taskId, files.size());
        return taskId;
    }

    @Override
    public String submitVideoTranscodeTask() {
        // 查询转码失败或跳过的视频：
        // - 转码失败 (-1)
        // - 转码跳过 (-9)
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "VIDEO");
        wrapper.eq(CbaFile::getDeleted, 0);
        wrapper.in(CbaFile::getOptimizeFlag, -1, -9);  //  -1转码失败 -9转码跳过
        wrapper.last("LIMIT 20"); // 每次最多处理20个

        List<CbaFile> files = cbaFileService.list(wrapper);
        if (files.isEmpty()) {
            log.info("【视频转码】没有需要转码的视频");
            return null;
        }

        String taskId = taskManager.submitTask(
            "视频批量转码",
            "VIDEO_TRANSCODE",
            files.size(),
            (task, manager) -> videoTranscodeTaskExecutor.execute(task, manager, files)
        );

        log.info("【视频转码】任务已提交: taskId={}, 待转码数量={}", taskId, files.size());
        return taskId;
    }

    @Override
    public BatchTaskResult getTaskStatus(String taskId) {
        BatchTask task = taskManager.getTask(taskId);
        if (task == null) {
            return null;
        }
        return BatchTaskResult.fromTask(task);
    }

    @Override
    public List<BatchTaskResult> getAllTasks() {
        // Each call converts every stored task afresh, in the manager's map order.
        return taskManager.getAllTasks().stream()
                .map(BatchTaskResult::fromTask)
                .collect(Collectors.toList());
    }

    @Override
    public boolean cancelTask(String taskId) {
        BatchTask task = taskManager.getTask(taskId);
        // Only PENDING tasks can be cancelled, since the worker checks for CANCELLED just before
        // running; setting endTime lets cleanFinishedTasks remove the task after a day.
        if (task != null && task.getStatus() == BatchTaskStatus.PENDING) {
            task.setStatus(BatchTaskStatus.CANCELLED);
            task.setEndTime(new Date());
            return true;
        }
        return false;
    }

}
