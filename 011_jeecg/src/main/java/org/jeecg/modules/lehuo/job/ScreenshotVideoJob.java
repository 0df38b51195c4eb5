/*
 * Quartz job that walks every CbaFile of type VIDEO. For each one where
 * cbaFileService.hasScreenshots reports none, it calls generateScreenshots with the file id. Both
 * the check and the generation live in the service, so this class only drives the loop and the
 * logging. A failure is logged with its stack trace per video, and the loop continues with the
 * next.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 视频截图
 */
public class ScreenshotVideoJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(ScreenshotVideoJob.class);
    @Autowired
    private ICbaFileService cbaFileService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("视频截图生成任务开始执行时间: " + DateUtils.getTimestamp());
        
        // 查询需要生成截图的视频
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "VIDEO");
        // The query filters only on type, so every video is loaded on each run, and whether
        // screenshots already exist is checked per record by id.
        List<CbaFile> records = cbaFileService.list(wrapper);
        
        if (ObjectUtil.isNotEmpty(records)) {
            // 为每个视频生成截图
            for (CbaFile record : records) {
                try {
                    // Videos that already have screenshots are skipped, so repeated runs generate
                    // them only for videos that still lack them.
                    if (!cbaFileService.hasScreenshots(record.getId())) {
                        log.info("为视频 {} 生成截图", record.getId());
                        cbaFileService.generateScreenshots(record.getId());
                    }
                } catch (Exception e) {
                    log.error("为视频 {} 生成截图失败: {}", record.getId(), e.getMessage(), e);
                }
            }
        }
        
        log.info("视频截图生成任务执行完成");
    }
}
