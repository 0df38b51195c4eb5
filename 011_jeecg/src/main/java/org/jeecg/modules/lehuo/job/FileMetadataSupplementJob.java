/*
 * Fetches up to a configured number of file ids with missing metadata from FileScannerService and
 * supplements them one at a time, logging success and failure totals. Per-file errors are caught
 * and counted, so the batch continues. Anything else ends the run as a JobExecutionException.
 */
package org.jeecg.modules.lehuo.job;

import java.util.List;

import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文件元数据补充定时任务
 * 扫描缺失元数据的文件并逐个补充
 */
@Component
public class FileMetadataSupplementJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(FileMetadataSupplementJob.class);

    @Autowired
    private FileScannerService fileService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String jobName = context.getJobDetail().getKey().getName();
        String startTime = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        
        log.info("========== 文件元数据补充定时任务开始 ==========");
        log.info("任务名称: {}, 开始时间: {}", jobName, startTime);

        try {
            // 从 JobDataMap 获取配置参数
            int batchSize = context.getMergedJobDataMap().getIntValue("batchSize");
            // A zero or negative batchSize in the merged job data falls back to 100.
            if (batchSize <= 0) {
                batchSize = 100; // 默认每次处理 100 个文件
            }

            // 扫描需要补充元数据的文件
            List<String> fileIds = fileService.findFilesWithMissingMetadata(batchSize);
            
            log.info("本次扫描到 {} 个文件需要补充元数据", fileIds.size());

            if (fileIds.isEmpty()) {
                log.info("没有需要补充元数据的文件，任务结束");
                // Returning here also skips the closing banner at the end of execute.
                return;
            }

            // 批量处理文件元数据补充
            int successCount = 0;
            int failCount = 0;

            // Each file is followed by a 50 ms pause, so a batch of 100 spends at least 5 s
            // sleeping. An interrupt during the pause reaches the outer catch and ends the run.
            for (String fileId : fileIds) {
                // A false result and a thrown exception both count as failures, and neither stops
                // the loop.
                try {
                    boolean success = fileService.supplementFileMetadata(fileId);
                    if (success) {
                        successCount++;
                        log.debug("文件 {} 元数据补充成功", fileId);
                    } else {
                        failCount++;
                        log.warn("文件 {} 元数据补充失败", fileId);
                    }
                } catch (Exception e) {
                    failCount++;
                    log.error("处理文件 {} 时发生异常: {}", fileId, e.getMessage(), e);
                }
                
                // 每处理一个文件后短暂延迟
                Thread.sleep(50);
            }

            String endTime = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            log.info("处理完成 - 总数: {}, 成功: {}, 失败: {}", 
                    fileIds.size(), successCount, failCount);
            log.info("结束时间: {}", endTime);

        } catch (Exception e) {
            log.error("文件元数据补充定时任务执行失败", e);
            throw new JobExecutionException(e);
        }

        log.info("========== 文件元数据补充定时任务结束 ==========");
    }
}
