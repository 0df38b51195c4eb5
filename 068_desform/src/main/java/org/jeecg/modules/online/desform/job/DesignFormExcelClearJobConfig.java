package org.jeecg.modules.online.desform.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the clear of the form designer's imported Excel files with the server's Quartz
 * scheduler: once a day, the files of the days before are removed.
 */
@Configuration
public class DesignFormExcelClearJobConfig {

    @Bean
    public JobDetail designFormExcelClearJobDetail() {
        return JobBuilder.newJob(DesignFormExcelClearJob.class).withIdentity("designFormExcelClearJob", "desform").storeDurably().build();
    }

    @Bean
    public Trigger designFormExcelClearJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(designFormExcelClearJobDetail()).withIdentity("designFormExcelClearJob", "desform")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 30 2 * * ?")).build();
    }
}
