/*
 * Example job that logs its Quartz job key and a greeting containing the parameter string set
 * through the Lombok setter.
 */
package org.jeecg.modules.htvideo.quartz.job;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.DateUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 示例带参定时任务
 *
 */
@Slf4j
public class SampleParamJob implements Job {

    /**
     * 定时任务参数
     */
    @Setter
    private String parameter;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(" Job Execution key："+jobExecutionContext.getJobDetail().getKey());
        // The time is joined into the format string before formatting, so only %s is filled, with
        // parameter; a null parameter prints as null.
        log.info(String.format("welcome %s! Jeecg-Boot 带参数定时任务 SampleParamJob !   时间:"+ DateUtils.now(), parameter));
    }

}
