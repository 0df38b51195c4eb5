package org.jeecg.modules.quartz.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the order push with the server's Quartz scheduler: every 5 minutes, the outsourcing
 * and purchase orders audited since the last push go to the warehouse system, where their data
 * plans have the sync on.
 */
@Configuration
public class AsyncJobConfig {

    @Bean
    public JobDetail asyncJobDetail() {
        return JobBuilder.newJob(AsyncJob.class).withIdentity("asyncJob", "openApi").storeDurably().build();
    }

    @Bean
    public Trigger asyncJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(asyncJobDetail()).withIdentity("asyncJob", "openApi")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/5 * * * ?")).build();
    }
}
