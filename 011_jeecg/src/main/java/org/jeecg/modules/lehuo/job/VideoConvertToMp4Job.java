/*
 * Converts each non-deleted VIDEO record whose extension is not mp4 into an MP4 file, once per
 * Quartz run. execute queries the records through the file service and hands them one by one to
 * processVideoConversion, counting successes and failures. Each conversion first renames the
 * source to a random temporary name in the same directory and stores that path on the record. It
 * then runs FFmpeg from the temporary file to the original path plus ".mp4". On success the record
 * is repointed to the new file and the temporary file is deleted; on failure the file and the
 * stored path are moved back.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FFmpegUtil;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Quartz job whose exceptions are all caught and logged inside execute, so none reach Quartz as a
 * JobExecutionException.
 */
public class VideoConvertToMp4Job implements Job {

    private static final Logger log = LoggerFactory.getLogger(VideoConvertToMp4Job.class);

    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private ICbaFileService fileService;

    @Autowired
    private FFmpegUtil ffmpegUtil;

    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("【视频转码任务】开始执行，时间: {}", DateUtils.getTimestamp());

        try {
            // 查询所有VIDEO类型且ext不为mp4的记录
            LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(CbaFile::getType, "VIDEO");
            // The three conditions are ANDed; under SQL comparison rules a row whose ext is NULL
            // does not satisfy ext <> 'mp4' and is not picked up.
            wrapper.ne(CbaFile::getExt, "mp4");
            wrapper.eq(CbaFile::getDeleted, 0);
            List<CbaFile> videos = fileService.list(wrapper);

            log.info("【视频转码任务】找到 {} 个需要转码的视频", videos.size());

            // An empty result ends the run here, so only the count line above is logged and no
            // summary is written.
            if (ObjectUtil.isEmpty(videos)) {
                return;
            }

            int successCount = 0;
            int failCount = 0;

            // Videos are converted one at a time on the job thread; a failure in one only raises
            // failCount and the loop goes on with the next.
            for (CbaFile video : videos) {
                try {
                    // processVideoConversion returns false for a missing file, a failed rename, a
                    // failed conversion or a caught exception, so all of these land in failCount.
                    boolean success = processVideoConversion(video);
                    if (success) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                    // 每处理一个视频休眠100ms
                    Thread.sleep(100);
                } catch (Exception e) {
                    log.error("【视频转码任务】处理失败: {}", video.getPath(), e);
                    failCount++;
                }
            }

            log.info("【视频转码任务】完成，成功: {}，失败: {}", successCount, failCount);

        } catch (Exception e) {
            log.error("【视频转码任务】执行异常", e);
        }
    }

    /**
     * 处理单个视频转码
     * @param video 视频信息
     * @return 是否成功
     */
    private boolean processVideoConversion(CbaFile video) {
        // The original location is kept in inputPath and reused both to derive the output path and
        // to restore the file if conversion fails.
        String inputPath = video.getPath();
        File inputFile = new File(inputPath);

        // 检查文件是否存在
        if (!inputFile.exists()) {
            log.warn("【视频转码任务】文件不存在: {}", inputPath);
            return false;
        }

        log.info("【视频转码任务】处理视频: {} (原始格式: {})", inputPath, video.getExt());

        try {
            // 步骤1: 将原文件重命名为UUID临时文件
            String tempFileName = UUID.randomUUID().toString() + "." + video.getExt();
            // The temporary file sits in the source's own directory, e.g. /data/v/clip.avi becomes
            // /data/v/<uuid>.avi, so the rename does not move it to another folder.
            String tempDir = inputFile.getParent();
            String tempPath = tempDir + File.separator + tempFileName;
            File tempFile = new File(tempPath);

            // File.renameTo reports failure by returning false rather than throwing, so the result
            // is checked before the database is touched.
            boolean renamed = inputFile.renameTo(tempFile);
            if (!renamed) {
                log.error("【视频转码任务】重命名原文件失败: {}", inputPath);
                return false;
            }

            // 更新数据库path为新文件路径
            video.setPath(tempPath);
            // The record is saved with the temporary path before FFmpeg runs, so the stored path
            // matches where the file is during the conversion.
            fileService.updateById(video);

            // 步骤2: 调用FFmpeg转码，生成新文件
            String outputPath = inputPath + ".mp4";  // 使用原始路径+mp4扩展名

            log.info("【视频转码任务】开始转码: {} -> {}", tempPath, outputPath);

            // A non-null return is the only success signal used; for /data/v/clip.avi the output
            // is /data/v/clip.avi.mp4, the full original path with .mp4 appended.
            String convertedPath = ffmpegUtil.convertToMp4(tempPath, outputPath);

            if (convertedPath != null) {
                // 转码成功

                // 步骤3: 更新数据库
                File outputFile = new File(outputPath);
                video.setPath(outputPath);
                // The name gets .mp4 appended in the same way as the path, e.g. clip.avi becomes
                // clip.avi.mp4.
                video.setName(video.getName() + ".mp4");  // 更新文件名
                video.setExt("mp4");
                // The size is read from the output file on disk; File.length gives 0 if that file
                // does not exist.
                video.setSize(outputFile.length());  // 更新文件大小
                video.setUpdateTime(new Date());
                fileService.updateById(video);

                // 删除临时文件
                if (tempFile.exists()) {
                    // The temporary file is deleted only after the record points at the new file;
                    // a failed delete is logged and the run still counts as a success.
                    boolean deleted = tempFile.delete();
                    if (deleted) {
                        log.info("【视频转码任务】临时文件已删除: {}", tempPath);
                    } else {
                        log.warn("【视频转码任务】临时文件删除失败: {}", tempPath);
                    }
                }

                log.info("【视频转码任务】转码成功: {}", outputPath);
                return true;

            } else {
                // 转码失败，恢复原文件
                log.error("【视频转码任务】转码失败，恢复原文件: {}", tempPath);

                File originalFile = new File(inputPath);
                // Moves the temporary file back under its original name so that the path restored
                // on the record below points at it.
                tempFile.renameTo(originalFile);

                // 恢复数据库path
                video.setPath(inputPath);
                fileService.updateById(video);

                return false;
            }

        } catch (Exception e) {
            log.error("【视频转码任务】转码异常: {}", inputPath, e);
            return false;
        }
    }
}
