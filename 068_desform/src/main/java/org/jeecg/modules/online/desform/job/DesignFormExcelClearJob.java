/*
 * Quartz job that clears old imported Excel uploads: it lists the entries directly under the
 * designFormExcel folder of the configured upload path and deletes each one except the entry named
 * for the current date.
 */
package org.jeecg.modules.online.desform.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.DateUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Value;

/**
 * @Description: 历史导入excel清理任务
 */
@Slf4j
public class DesignFormExcelClearJob implements Job {

    @Value(value = "${jeecg.path.upload}")
    private String uploadPath;

    @Override
    public void execute(JobExecutionContext context) {
        log.info("------------------------导入的 excel 文件清除 定时任务开始---------------------- ");

        // excel 文件存放路径
        String bizPath = "designFormExcel";
        // Path.endsWith with a String compares whole name elements, so only an entry whose final
        // name equals this text survives.
        String nowDateStr = DateUtils.timestamptoStr(null);

        String dir = uploadPath + File.separator + bizPath;
        try {
            Files.list(Paths.get(dir))
                    // 保留当天导入的文件
                    .filter(name -> !name.endsWith(nowDateStr))
                    .forEach(path -> this.deleteDir(path));
        } catch (IOException e) {
            // A missing directory makes Files.list throw, so the run only logs and ends.
            log.error("文件目录不存在, {}", dir);
        }

        log.info("------------------------导入的 excel 文件清除 定时任务结束---------------------- ");
    }

    public void deleteDir(Path path) {
        File file = path.toFile();
        // listFiles gives null for a plain file, so a file entry skips the loop and is deleted
        // directly.
        File[] list = file.listFiles();
        if (list != null) {
            for (File child : list) {
                // 先删除文件夹里面的文件
                child.delete();
            }
        }
        file.delete();
        log.info("清除文件目录:{}", path);
    }
}
