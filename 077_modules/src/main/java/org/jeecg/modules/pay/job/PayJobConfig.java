package org.jeecg.modules.pay.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the membership expiry reminder with the server's Quartz scheduler: once a day, members
 * whose membership ends in three days get their SMS.
 */
@Configuration
public class PayJobConfig {

    @Bean
    public JobDetail payExpireJobDetail() {
        return JobBuilder.newJob(PayExpireJob.class).withIdentity("payExpireJob", "pay").storeDurably().build();
    }

    @Bean
    public Trigger payExpireJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(payExpireJobDetail()).withIdentity("payExpireJob", "pay")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 9 * * ?")).build();
    }
}
