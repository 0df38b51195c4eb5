/*
 * Runs a batch check of video files, records each file's optimization state in its row, and
 * reports progress and a summary to the batch task manager. `execute` resolves each record's
 * stored path to a disk file and asks `VideoUtil` for an `OptimizationStatus`. It turns that
 * status into a numeric `optimizeFlag` through `getOptimizeFlagFromStatus`, saves the row and
 * counts the status by category. When the loop ends, the totals go to `finishTask` as a result
 * map.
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
 * 视频优化检测任务执行器
 */
@Component
public class VideoCheckTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(VideoCheckTaskExecutor.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private VideoUtil videoUtil;

    /**
     * 执行视频检测任务
     */
    public void execute(BatchTask task, BatchTaskManager manager, List<CbaFile> files) {
        // Only a file whose check and save both return adds to successCount and to one category
        // counter. A file missing from disk is counted in none of them.
        int total = files.size();
        int successCount = 0;
        int failCount = 0;
        int optimizedCount = 0;
        int fragmentedCount = 0;
        int moovEndCount = 0;
        int transcodeCount = 0;
        int unsupportedCount = 0;

        log.info("【视频检测】开始执行，共 {} 个文件", total);

        // 进度更新间隔
        int updateInterval = total <= 20 ? 1 : 5;

        for (int i = 0; i < total; i++) {
            CbaFile file = files.get(i);

            try {
                String fullPath = fileConfig.getFileFullPath(file.getPath());
                File videoFile = new File(fullPath);

                // A missing file is saved with deleted=1 and counted neither as success nor as
                // failure. The `continue` also skips the progress block at the bottom of the loop
                // for this index.
                if (!videoFile.exists()) {
                    // 文件不存在，标记为已删除
                    file.setDeleted(1);
                    cbaFileService.updateById(file);
                    log.debug("【视频检测】文件不存在，标记删除: {}", file.getPath());
                    continue;
                }

                // 检测视频优化状态
                VideoUtil.OptimizationStatus status = videoUtil.checkOptimizationStatus(videoFile);
                // The stored flag is the numeric code from getOptimizeFlagFromStatus, for example
                // MOOV_AT_END becomes -3.
                int flag = getOptimizeFlagFromStatus(status);
                file.setOptimizeFlag(flag);
                file.setUpdateTime(new Date());
                cbaFileService.updateById(file);
                // This runs only after updateById returns, so a save that throws is counted as a
                // failure in the catch, not as a success.
                successCount++;

                // 统计各类状态
                switch (status) {
                    case ALREADY_OPTIMIZED:
                        optimizedCount++;
                        break;
                    case FRAGMENTED_MP4:
                        fragmentedCount++;
                        break;
                    case MOOV_AT_END:
                        moovEndCount++;
                        break;
                    case SUGGEST_TRANSCODE:
                        transcodeCount++;
                        break;
                    case NOT_SUPPORTED:
                        unsupportedCount++;
                        break;
                }

            } catch (Exception e) {
                // Any exception from resolving the path, checking or saving lands here, and the
                // loop moves on to the next file.
                failCount++;
                log.warn("【视频检测】检查文件失败: {}", file.getPath(), e);
            }

            // 更新进度
            if ((i + 1) % updateInterval == 0 || i == total - 1) {
                manager.updateProgress(task.getTaskId(), i + 1, successCount, failCount);
                log.debug("【视频检测】进度: {}/{} (成功={}, 失败={})", i + 1, total, successCount, failCount);
            }
        }

        // 构建结果
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("totalCount", total);
        // Missing files are in neither count, so checkedCount can be smaller than totalCount.
        resultData.put("checkedCount", successCount + failCount);
        resultData.put("successCount", successCount);
        resultData.put("failCount", failCount);
        resultData.put("optimizedCount", optimizedCount);
        resultData.put("fragmentedCount", fragmentedCount);
        resultData.put("moovEndCount", moovEndCount);
        resultData.put("transcodeCount", transcodeCount);
        resultData.put("unsupportedCount", unsupportedCount);

        log.info("【视频检测】完成: 总计={}, 已优化={}, 碎片化={}, moov在尾部={}, 建议转码={}, 不支持={}, 失败={}",
            total, optimizedCount, fragmentedCount, moovEndCount, transcodeCount, unsupportedCount, failCount);

        // The task is always finished with the success flag true, whatever failCount is.
        manager.finishTask(task.getTaskId(), true, resultData, null);
    }

    /**
     * 将OptimizationStatus转换为optimizeFlag
     */
    private int getOptimizeFlagFromStatus(VideoUtil.OptimizationStatus status) {
        switch (status) {
            case ALREADY_OPTIMIZED:
                return 2;   // 已优化
            case FRAGMENTED_MP4:
                return -2;  // 碎片化
            case MOOV_AT_END:
                return -3;  // moov在尾部
            case SUGGEST_TRANSCODE:
                return -9;  // 建议转码
            case NOT_SUPPORTED:
                return -1;  // 不支持格式
            default:
                return 0;
        }
    }
}
