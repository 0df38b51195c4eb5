/*
 * Quartz job that imports subtitle files for media records. For each CbaFile with no captions text
 * and a captionFlag that is null or 1, it looks for a .srt file with the same base name beside the
 * media file and parses it with SrtParser. It then batch-saves one CbaFileCaption row per
 * subtitle, linked by the file's id, and finally stores the subtitle list text and the .srt path
 * on the file record. Records without a matching .srt are skipped and reconsidered on later runs.
 * Errors are logged per record and do not stop the loop.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.files.SrtParser;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ScanCbaFileCaptionJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(ScanCbaFileCaptionJob.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private SrtParser srtParser;
    
    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;
    
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(String.format(" 解析字幕 ScanCbaFileCaptionJob !  执行时间:" + DateUtils.getTimestamp()));
        LambdaQueryWrapper<CbaFile> wrapperFile = new LambdaQueryWrapper<>();
        // Filtering on captions IS NULL is what prevents a second import: a record leaves this
        // selection only once the update at the end writes its captions text.
        wrapperFile.isNull(CbaFile::getCaptions);
        // captionFlag为空或者captionFlag==1
        wrapperFile.and(wrapper -> {
            wrapper.isNull(CbaFile::getCaptionFlag);
            wrapper.or().eq(CbaFile::getCaptionFlag, 1);
        });
        List<CbaFile> records = cbaFileService.list(wrapperFile);
        if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
            for (CbaFile record : records) {
                try {
                    // 获取文件路径
                    String path = record.getPath();
                    // 去掉最后一个.的部分，拼接srt
                    path = path.substring(0, path.lastIndexOf("."));
                    // For example, /videos/ep1.mp4 becomes /videos/ep1.srt. A path with no dot
                    // makes lastIndexOf return -1, so substring throws and the catch below logs it
                    // for that record.
                    path = path + ".srt";
                    // 判断文件是否存在
                    File file = new File(path);
                    if(!file.exists()){
                        // 文件不存在就跳过
                        continue;
                    }
                    List<SrtParser.Subtitle> listSrt = srtParser.parse(path);
                    if(ObjectUtil.isNotEmpty(listSrt) && listSrt.size()>0){
                        List<CbaFileCaption> listCaption = new ArrayList<>();
                        for (SrtParser.Subtitle subtitle : listSrt) {
                            CbaFileCaption caption = new CbaFileCaption();
                            caption.setVideoId(record.getId());
                            caption.setStartTime(subtitle.getStartTime());
                            caption.setEndTime(subtitle.getEndTime());
                            // Concatenating with an empty string turns a null text into the
                            // literal "null", which replace then strips, so the title becomes an
                            // empty string. Any "null" inside real subtitle text is removed the
                            // same way.
                            caption.setTitle((""+subtitle.getText()).replace("null", ""));
                            caption.setIdx(subtitle.getIndex());
                            listCaption.add(caption);
                        }
                        // The list holds one caption per parsed subtitle, so this check passes
                        // whenever the parse returned entries.
                        if(ObjectUtil.isNotEmpty(listCaption) && listCaption.size() > 0){
                            // 入库
                            cbaFileCaptionService.saveBatch(listCaption);
                            // 将List<SrtParser.Subtitle> 转换成文件表内的说明语
                            record.setCaptions(listSrt.toString());
                            // 将字幕文件路径写入到cbaFile
                            record.setCaptionFilePath(path);
                            // This update runs only after saveBatch returns. The captions value it
                            // writes is what keeps the record out of the query on later runs.
                            cbaFileService.updateById(record);
                        }
                    }

                }catch (Exception e){
                    log.error("解析文件出错"+e.getMessage());
                }
            }
        }
    }
}
