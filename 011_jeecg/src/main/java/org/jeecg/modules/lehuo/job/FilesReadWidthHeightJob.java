/*
 * Quartz job that fills in missing frame dimensions for video records. It loads every CbaFile of
 * type VIDEO whose width or height is null, asks FFmpegUtil for the dimensions of the file at each
 * record's path, and writes them back by id. Each record has its own try block, so a failure on
 * one file is printed and the loop moves on to the next. An error in the query itself is logged
 * and ends the run.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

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

public class FilesReadWidthHeightJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(FilesReadWidthHeightJob.class);

    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private ICbaFileService fileService;
    
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Autowired
    FFmpegUtil fFmpegUtil;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(String.format(" 扫码文件 FilesReadWidthHeightJob !  执行时间:" + DateUtils.getTimestamp()));
        try {
            LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(CbaFile::getType, "VIDEO");
            // The two or() branches are grouped inside and(), so the condition reads type = VIDEO
            // AND (width IS NULL OR height IS NULL). Without the grouping, the OR would bind
            // outside the type check and select non-video rows too.
            wrapper.and(sub -> {
                sub.or().isNull(CbaFile::getWidth);
                sub.or().isNull(CbaFile::getHeight);
            });
            List<CbaFile> videos = fileService.list(wrapper);
            if (ObjectUtil.isNotEmpty(videos) && videos.size() > 0) {
                for (CbaFile video : videos) {
                    try {
                        String videoPath = video.getPath();
                        Integer[] widthHeight = fFmpegUtil.getWidthHeight(videoPath);
                        // The array is read as index 0 = width and index 1 = height. A null result
                        // leaves the record unchanged, so it matches the query again on the next
                        // run.
                        if (widthHeight != null) {
                            video.setWidth(widthHeight[0]);
                            video.setHeight(widthHeight[1]);
                            fileService.updateById(video);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            log.error("扫码文件出错" + e.getMessage());
        }
    }
}
