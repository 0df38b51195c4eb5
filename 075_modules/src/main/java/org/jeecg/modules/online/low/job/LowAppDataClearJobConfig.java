package org.jeecg.modules.online.low.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the low-code apps' recycle bin clear with the server's Quartz scheduler: once a day,
 * apps deleted over a week ago are removed.
 */
@Configuration
public class LowAppDataClearJobConfig {

    @Bean
    public JobDetail lowAppDataClearJobDetail() {
        return JobBuilder.newJob(LowAppDataClearJob.class).withIdentity("lowAppDataClearJob", "lowApp").storeDurably().build();
    }

    @Bean
    public Trigger lowAppDataClearJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(lowAppDataClearJobDetail()).withIdentity("lowAppDataClearJob", "lowApp")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 3 * * ?")).build();
    }
}
