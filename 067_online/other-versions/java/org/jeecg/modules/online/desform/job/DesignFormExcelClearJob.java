/*
 * A Quartz job that clears the upload folder used for form Excel imports. It deletes every entry
 * under uploadPath/designFormExcel except the one named after the current date string from
 * DateUtils.timestamptoStr(null). A missing folder is only logged.
 */
package org.jeecg.modules.online.desform.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jeecg.common.util.DateUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 表单导入的 excel 文件清除 定时任务
 *
 */
public class DesignFormExcelClearJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(DesignFormExcelClearJob.class);

    @Value(value = "${jeecg.path.upload}")
    private String uploadPath;

    @Override
    public void execute(JobExecutionContext context) {
        log.info("------------------------导入的 excel 文件清除 定时任务开始---------------------- ");
        String bizPath = "designFormExcel";
        String nowDateStr = DateUtils.timestamptoStr(null);
        String dir = uploadPath + File.separator + bizPath;
        try {
            // Path.endsWith(String) compares whole trailing name elements, not a text suffix, so
            // only an entry whose name equals nowDateStr is kept.
            Files.list(Paths.get(dir)).filter(name -> !name.endsWith(nowDateStr)).forEach(path -> deleteDir(path));
        }catch (IOException e) {
            log.error("文件目录不存在, {}", dir);
        }
        log.info("------------------------导入的 excel 文件清除 定时任务结束---------------------- ");
    }


    /**
     * Only one level is cleared: the entry's direct children are deleted, then the entry itself. A
     * child that is a non-empty directory stays, and so does its parent. For a plain file,
     * listFiles returns null, so only the file itself is deleted.
     */
    public void deleteDir(Path path) {
        File file = path.toFile();
        File[] list = file.listFiles();
        if(list != null) {
            for (File temp : list) {
                temp.delete();
            }
        }
        file.delete();
        log.info("清除文件目录:{}", path);
    }

}
