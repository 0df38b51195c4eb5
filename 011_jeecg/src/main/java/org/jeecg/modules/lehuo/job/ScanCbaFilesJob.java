/*
 * Quartz job that hands the configured scan directory (jeecg.path.scanFiles) to
 * FileScannerService.scanAndSaveFiles with the fixed tag "cba". Any exception from the scan is
 * logged by its message and swallowed, so Quartz sees the run as completed.
 */
package org.jeecg.modules.lehuo.job;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ScanCbaFilesJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(ScanCbaFilesJob.class);

    @Autowired
    private FileScannerService fileScannerService;
    
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;
    
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(String.format(" 扫码文件 CacheUserLocationJob !  执行时间:" + DateUtils.getTimestamp()));
        try {
            // The whole scan is a single call, so an exception part-way through ends this run; no
            // per-file recovery happens here.
            fileScannerService.scanAndSaveFiles(fileStoragePath, "cba");
        } catch (Exception e) {
            log.error("扫码文件出错"+e.getMessage());
        }
    }
}
