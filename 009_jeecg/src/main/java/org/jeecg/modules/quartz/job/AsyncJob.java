/*
 * Quartz job that syncs two order feeds one after the other, each switched on or off by a row in
 * the data-plan table. It takes one start time, reads the plan row coded senYu_moMain and calls
 * the outsourcing-order controller. It then does the same with senYu_poMain and the purchase-order
 * controller. Both steps share one try block, so an exception in the first skips the second.
 */
package org.jeecg.modules.quartz.job;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.openApi.controller.MOMainController;
import org.jeecg.modules.openApi.controller.POPomainController;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz never runs two executions of this job detail at once, and it saves the job data map after
 * each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AsyncJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(AsyncJob.class);
    @Autowired
    private IDxpDataPlanService dxpDataPlanService;
    // the controllers' beans: their fail document service is injected only there
    @Autowired
    private MOMainController moMainController;
    @Autowired
    private POPomainController poPomainController;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(" --- 同步任务调度开始 --- ");
        try {
            // Both feeds receive this same timestamp.
            String time = DateUtils.now();
            QueryWrapper<DxpDataPlan> queryWrapperMoMain = new QueryWrapper<DxpDataPlan>();
            queryWrapperMoMain.eq("code", "senYu_moMain");
            // Fetches page 1 with up to 100 rows, but only the first row is read below.
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageList = dxpDataPlanService.page(page, queryWrapperMoMain);
            List<DxpDataPlan> resultList = pageList.getRecords();
            // An isauto of 0 turns the sync on. If no row matches, get(0) throws, and the catch
            // block ends the run before the purchase-order step.
            if (resultList.get(0).getIsauto() == 0) {
                MOMainController momain = moMainController;
                momain.QueryMoMain(time);
            } else {
                // Prints that the outsourcing-order interface has sync turned off.
                System.out.println("委外订单接口未开启同步！");
            }

            QueryWrapper<DxpDataPlan> queryWrapperPoMain = new QueryWrapper<DxpDataPlan>();
            queryWrapperPoMain.eq("code", "senYu_poMain");
            Page<DxpDataPlan> pagePoMain = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageListPoMain = dxpDataPlanService.page(pagePoMain, queryWrapperPoMain);
            List<DxpDataPlan> resultListPoMain = pageListPoMain.getRecords();
            // Uses the same rule for the purchase-order feed. It is reached only if the first step
            // did not throw.
            if (resultListPoMain.get(0).getIsauto() == 0) {
                POPomainController momain = poPomainController;
                momain.QueryPoMain(time);
            } else {
                System.out.println("采购订单接口未开启同步！");
            }

        } catch (Exception e) {
            // Every exception is printed and swallowed here, so Quartz never sees a failure and
            // the closing log line still runs.
            e.printStackTrace();
        }
        log.info(" --- 执行完毕，时间：" + DateUtils.now() + "---");
    }
}
