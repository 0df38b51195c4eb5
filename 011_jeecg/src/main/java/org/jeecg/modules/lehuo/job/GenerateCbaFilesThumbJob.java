/*
 * Spring-managed Quartz job that gives each video record without a cover a thumbnail. It selects
 * CbaFile rows of type VIDEO whose cover is null. For each one it has FFmpegUtil produce an image
 * at the time held in the video_cover_time configuration row, then stores the returned path as the
 * cover. A failure is logged with the file path and the loop continues; the record's cover stays
 * null, so it is selected again on the next run.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FFmpegUtil;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 生成缩略图
 */
@Service
public class GenerateCbaFilesThumbJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(GenerateCbaFilesThumbJob.class);
    
    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private ICbaFileService cbaFileService;
    
    @Autowired
    private FFmpegUtil fFmpegUtil;

    @Autowired
    private ICbaConfigService configService;
    
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;
    
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("生成视频缩略图任务开始执行时间:" + DateUtils.getTimestamp());
        // 从数据库中读取视频封面截图时间
        CbaConfig config = configService.getById("video_cover_time");

        // 查询需要生成缩略图的视频
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "VIDEO");
        wrapper.isNull(CbaFile::getCover);
        List<CbaFile> records = cbaFileService.list(wrapper);
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            // 为每个视频生成缩略图
            for (CbaFile record : records) {
                try {
                    // The configuration row is read once per run and its value is shared by every
                    // video. If that row is missing, config is null and this call throws inside
                    // each record's try block, so every record is logged as failed. A null return
                    // from generateThumbnail is stored as is, which keeps the cover empty and the
                    // record selectable.
                    String cover = fFmpegUtil.generateThumbnail(record.getPath(), config.getValue());
                    record.setCover(cover);
                    cbaFileService.updateById(record);
                    log.info("成功生成缩略图: {}", record.getPath());
                } catch (Exception e) {
                    log.error("生成缩略图失败: {}, 错误: {}", record.getPath(), e.getMessage());
                }
            }
        }
    }
}
