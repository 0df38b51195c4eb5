package org.jeecg.modules.online.desform.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the form designer's recycle bin clear with the server's Quartz scheduler: once a day,
 * form records deleted over 60 days ago are removed.
 */
@Configuration
public class DesignFormDataClearJobConfig {

    @Bean
    public JobDetail designFormDataClearJobDetail() {
        return JobBuilder.newJob(DesignFormDataClearJob.class).withIdentity("designFormDataClearJob", "desform").storeDurably().build();
    }

    @Bean
    public Trigger designFormDataClearJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(designFormDataClearJobDetail()).withIdentity("designFormDataClearJob", "desform")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 2 * * ?")).build();
    }
}
