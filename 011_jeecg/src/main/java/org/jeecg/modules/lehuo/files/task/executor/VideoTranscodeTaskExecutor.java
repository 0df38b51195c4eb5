/*
 * Converts a batch of video files to MP4, marks each converted record as optimized with extension
 * "mp4", and reports progress and totals to the batch task manager. `execute` resolves each
 * record's disk path. A file whose name already ends in mp4 or m4v is marked done without
 * conversion. Every other file goes to `VideoUtil.transcodeToMp4`. A failed or throwing conversion
 * leaves the record untouched and counts as a failure. Progress is reported after every file.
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
 * 视频转码任务执行器
 */
@Component
public class VideoTranscodeTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(VideoTranscodeTaskExecutor.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private VideoUtil videoUtil;

    /**
     * 执行视频转码任务
     */
    public void execute(BatchTask task, BatchTaskManager manager, List<CbaFile> files) {
        int total = files.size();
        int successCount = 0;
        int failCount = 0;

        log.info("【视频转码】开始执行，共 {} 个文件", total);

        // Unlike the other executors, there is no reporting interval, so updateProgress is called
        // once per file.
        for (int i = 0; i < total; i++) {
            CbaFile file = files.get(i);

            try {
                String fullPath = fileConfig.getFileFullPath(file.getPath());
                File videoFile = new File(fullPath);

                // A missing file counts as a failure and its record is not written.
                if (!videoFile.exists()) {
                    log.warn("【视频转码】文件不存在，跳过: {}", file.getPath());
                    failCount++;
                    continue;
                }

                log.info("【视频转码】开始处理: {} ({}/{})", file.getName(), i + 1, total);

                // 检查是否已经是MP4
                String ext = getFileExtension(file.getName());
                // Both mp4 and m4v names are treated as finished without calling transcodeToMp4.
                // An m4v record is rewritten with ext "mp4".
                if ("mp4".equalsIgnoreCase(ext) || "m4v".equalsIgnoreCase(ext)) {
                    file.setOptimizeFlag(1);  // 已优化 (1=转换成功)
                    file.setExt("mp4");
                    file.setUpdateTime(new Date());
                    cbaFileService.updateById(file);
                    successCount++;
                    log.info("【视频转码】已是MP4格式，跳过: {}", file.getName());
                    // This call is needed because the `continue` below skips the progress call at
                    // the end of the loop.
                    manager.updateProgress(task.getTaskId(), i + 1, successCount, failCount);
                    continue;
                }

                // 执行转码
                VideoUtil.TranscodeResult result = videoUtil.transcodeToMp4(videoFile);

                if (result.isSuccess()) {
                    file.setOptimizeFlag(1);  // 已优化 (1=转换成功)
                    file.setExt("mp4");
                    file.setUpdateTime(new Date());
                    cbaFileService.updateById(file);
                    successCount++;
                    log.info("【视频转码】成功: {}", file.getName());
                } else {
                    // 转码失败时不修改记录，保留之前的状态
                    failCount++;
                    log.warn("【视频转码】失败: {}, 原因: {}", file.getName(), result.getMessage());
                }

            } catch (Exception e) {
                // 异常时保持原状态
                failCount++;
                log.error("【视频转码】异常: {}", file.getPath(), e);
            }

            // 更新进度
            manager.updateProgress(task.getTaskId(), i + 1, successCount, failCount);
            log.debug("【视频转码】进度: {}/{} (成功={}, 失败={})", i + 1, total, successCount, failCount);
        }

        // 构建结果
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("totalCount", total);
        resultData.put("successCount", successCount);
        resultData.put("failCount", failCount);

        log.info("【视频转码】完成: 成功={}, 失败={}", successCount, failCount);

        // The task is always finished with true. Failures are reported only through failCount.
        manager.finishTask(task.getTaskId(), true, resultData, null);
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) return "";
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1).toLowerCase();
    }
}
