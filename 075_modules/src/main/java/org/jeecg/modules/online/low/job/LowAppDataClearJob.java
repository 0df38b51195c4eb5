/*
 * Quartz job that permanently removes apps left in the recycle bin for more than a week. It gets
 * the deleted apps from the app service and compares each delete time with the current clock. It
 * passes each expired app to the service's delete call one at a time, so one failure does not stop
 * the rest.
 */
package org.jeecg.modules.online.low.job;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.service.ILowAppService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 清空应用回收站数据 定时任务
 *
 */
@Slf4j
public class LowAppDataClearJob implements Job {

    /**
     * 默认1周
     */
    private static long MAX_DIFF = 7 * 24 * 3600 * 1000L;

    @Autowired
    private ILowAppService lowAppService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("------------------------应用回收站数据清空 定时任务开始---------------------- ");
        List<LowApp> appList = lowAppService.queryDeleteAppList();
        long nt = System.currentTimeMillis();
        Long diff;
        if (appList != null && appList.size() > 0) {
            for (LowApp app : appList) {
                Date date = app.getDeleteTime();
                // Apps with no delete time are never purged.
                if (date != null)  {
                    diff = nt - date.getTime();
                    // MAX_DIFF is 7×24×3600×1000 = 604,800,000 ms, so an app deleted 8 days ago
                    // (about 691,200,000 ms) is removed, while one deleted exactly 7 days ago
                    // fails the strict comparison.
                    if (diff > MAX_DIFF) {
                        try {
                            lowAppService.deleteLowApp(app);
                            log.info("应用 {} 数据清除成功", app.getAppName());
                        } catch (Exception e) {
                            log.error("删除应用出错，" + e.getMessage());
                        }
                    }
                }
            }
        }
        log.info("------------------------应用回收站数据清空 定时任务结束---------------------- ");
    }

}
