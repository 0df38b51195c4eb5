/*
 * Finds files that still lack metadata or screenshots and hands their ids to file processors in
 * batches. Three capped queries select undeleted videos with a missing or zero duration, width,
 * height, MD5 or cover (up to 100), and undeleted images missing width, height or MD5 (up to 100).
 * A third selects undeleted videos with no row in cba_file_images (up to 50). The first two lists
 * are grouped by type and passed to the processor the factory returns for that type; the third
 * goes to the factory's video processor for screenshots. Files that stay unfilled still match
 * these queries on later runs.
 */
package org.jeecg.modules.lehuo.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.processor.FileProcessor;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.processor.VideoFileProcessor;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileMetadataJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(FileMetadataJob.class);
    
    @Autowired
    private ICbaFileService cbaFileService;
    
    @Autowired
    private FileProcessorFactory processorFactory;
    
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("【定时任务】开始执行文件元数据补充任务");
        // In the first two queries, all the missing-field checks sit inside one and(...) group, so
        // the OR chain stays bound by the type and deleted filters instead of matching any row
        // with a missing field.
        try {
            // 1. 查找需要补充元数据的视频文件
            List<CbaFile> missingVideoMetadata = cbaFileService.lambdaQuery()
                    .eq(CbaFile::getType, "VIDEO")
                    .eq(CbaFile::getDeleted, 0)
                    .and(w -> w.isNull(CbaFile::getDuration).or().eq(CbaFile::getDuration, 0)
                            .or().isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0)
                            .or().isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0)
                            .or().isNull(CbaFile::getFileMd5).or().eq(CbaFile::getFileMd5, "")
                            .or().isNull(CbaFile::getCover).or().eq(CbaFile::getCover, ""))
                    .last("LIMIT 100")
                    .list();
            
            // 2. 查找需要补充元数据的图片文件
            List<CbaFile> missingImageMetadata = cbaFileService.lambdaQuery()
                    .eq(CbaFile::getType, "IMAGE")
                    .eq(CbaFile::getDeleted, 0)
                    .and(w -> w.isNull(CbaFile::getWidth).or().eq(CbaFile::getWidth, 0)
                            .or().isNull(CbaFile::getHeight).or().eq(CbaFile::getHeight, 0)
                            .or().isNull(CbaFile::getFileMd5).or().eq(CbaFile::getFileMd5, ""))
                    .last("LIMIT 100")
                    .list();
            
            // 3. 查找需要生成截图的视频
            List<CbaFile> missingScreenshots = cbaFileService.lambdaQuery()
                    .eq(CbaFile::getType, "VIDEO")
                    .eq(CbaFile::getDeleted, 0)
                    .apply("NOT EXISTS (SELECT 1 FROM cba_file_images WHERE file_id = cba_file.id)")
                    .last("LIMIT 50")
                    .list();
            
            // 4. 按文件类型分组
            Map<String, List<CbaFile>> metadataGroups = new HashMap<>();
            // A key is added only when its list holds at least one file, so the loop below never
            // hands a processor an empty id list.
            missingVideoMetadata.forEach(f -> metadataGroups
                    .computeIfAbsent("VIDEO", k -> new ArrayList<>()).add(f));
            missingImageMetadata.forEach(f -> metadataGroups
                    .computeIfAbsent("IMAGE", k -> new ArrayList<>()).add(f));
            
            // 5. 提交元数据处理任务
            for (Map.Entry<String, List<CbaFile>> entry : metadataGroups.entrySet()) {
                // A type for which the factory returns no processor is skipped without a log
                // entry.
                FileProcessor processor = processorFactory.getProcessor(entry.getKey());
                if (processor != null) {
                    List<String> fileIds = entry.getValue().stream()
                            .map(CbaFile::getId)
                            .collect(Collectors.toList());
                    processor.processFilesByIds(fileIds);
                    log.info("【定时任务】提交 {} 个 {} 文件元数据处理", fileIds.size(), entry.getKey());
                }
            }
            
            // 6. 提交截图生成任务
            if (!missingScreenshots.isEmpty()) {
                // Screenshot generation goes through the dedicated video processor rather than the
                // type lookup, and is skipped when that processor is null.
                VideoFileProcessor videoProcessor = processorFactory.getVideoProcessor();
                if (videoProcessor != null) {
                    List<String> fileIds = missingScreenshots.stream()
                            .map(CbaFile::getId)
                            .collect(Collectors.toList());
                    videoProcessor.generateScreenshotsBatch(fileIds);
                    log.info("【定时任务】提交 {} 个视频截图生成任务", fileIds.size());
                }
            }
            
            log.info("【定时任务】文件元数据补充任务完成");
        } catch (Exception e) {
            // Any failure, including one thrown by a processor call, is logged and rethrown as
            // JobExecutionException, so groups not yet submitted are left for a later run.
            log.error("【定时任务】执行失败", e);
            throw new JobExecutionException(e);
        }
    }
}
