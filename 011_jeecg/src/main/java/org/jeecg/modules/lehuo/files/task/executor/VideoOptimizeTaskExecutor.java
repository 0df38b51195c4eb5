/*
 * Runs a batch optimization of video files, saves the outcome in each file's row, and reports
 * progress and totals to the batch task manager. For each record, `execute` resolves the disk path
 * and calls `VideoUtil.smartOptimize`. On success it sets `optimizeFlag` to 1. A result that is
 * not a success leaves the flag unchanged but still saves a new update time. Missing files and
 * exceptions count as failures.
 */
package org.jeecg.modules.lehuo.files.task.executor;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.task.BatchTaskManager;
import org.jeecg.modules.lehuo.files.task.model.BatchTask;
import org.jeecg.modules.lehuo.files.util.VideoUtil;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 视频优化任务执行器
 */
@Component
public class VideoOptimizeTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(VideoOptimizeTaskExecutor.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private VideoUtil videoUtil;

    /**
     * 执行视频优化任务
     */
    public void execute(BatchTask task, BatchTaskManager manager, List<CbaFile> files) {
        int total = files.size();
        int successCount = 0;
        int failCount = 0;

        log.info("【视频优化】开始执行，共 {} 个文件", total);

        // 进度更新间隔
        int updateInterval = total <= 10 ? 1 : 3;

        for (int i = 0; i < total; i++) {
            CbaFile file = files.get(i);

            try {
                String fullPath = fileConfig.getFileFullPath(file.getPath());
                File videoFile = new File(fullPath);

                // A missing file counts as a failure and writes nothing to the database. The
                // `continue` skips this index's progress report.
                if (!videoFile.exists()) {
                    log.warn("【视频优化】文件不存在，跳过: {}", file.getPath());
                    failCount++;
                    continue;
                }

                log.info("【视频优化】开始处理: {} ({}/{})", file.getName(), i + 1, total);

                // 使用智能优化方法
                VideoUtil.OptimizationResult result = videoUtil.smartOptimize(videoFile);

                // Success stores 1, which differs from the 2 that the check executor writes for
                // files found already optimized.
                if (result.isSuccess()) {
                    file.setOptimizeFlag(1);  // 已优化 (1=转换成功)
                    successCount++;
                    log.info("【视频优化】成功: {}", file.getName());
                } else {
                    // 优化失败时不修改 optimizeFlag，保留之前的状态
                    failCount++;
                    log.warn("【视频优化】失败: {}, 原因: {}", file.getName(), result.getMessage());
                }

                // This runs on both the success and the failure branch, so a failed optimization
                // still refreshes the row's update time.
                file.setUpdateTime(new Date());
                cbaFileService.updateById(file);

            } catch (Exception e) {
                // 异常时保持原状态
                failCount++;
                log.error("【视频优化】异常: {}", file.getPath(), e);
            }

            // 更新进度
            if ((i + 1) % updateInterval == 0 || i == total - 1) {
                // The values passed are cumulative, meaning the count of processed files plus the
                // running success and failure counts.
                manager.updateProgress(task.getTaskId(), i + 1, successCount, failCount);
                log.debug("【视频优化】进度: {}/{} (成功={}, 失败={})", i + 1, total, successCount, failCount);
            }
        }

        // 构建结果
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("totalCount", total);
        resultData.put("successCount", successCount);
        resultData.put("failCount", failCount);

        log.info("【视频优化】完成: 成功={}, 失败={}", successCount, failCount);

        // The task is always finished with true. Per-file failures show only through failCount in
        // the result map.
        manager.finishTask(task.getTaskId(), true, resultData, null);
    }
}
