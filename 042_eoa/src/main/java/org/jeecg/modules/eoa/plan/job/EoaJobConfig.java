package org.jeecg.modules.eoa.plan.job;

import org.jeecg.modules.eoa.im.job.EoaChatHistoryJob;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the office jobs with the server's Quartz scheduler: the plans' reminders every minute
 * (a reminder is due in the minute of its reminder time), and once a day the chat messages of
 * the days before yesterday are moved to the history table.
 */
@Configuration
public class EoaJobConfig {

    /** The job reads its settings from its parameter; an empty one gives its defaults. */
    @Bean
    public JobDetail remindJobDetail() {
        return JobBuilder.newJob(RemindJob.class).withIdentity("remindJob", "eoa").usingJobData("parameter", "{}").storeDurably().build();
    }

    @Bean
    public Trigger remindJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(remindJobDetail()).withIdentity("remindJob", "eoa")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 * * * * ?")).build();
    }

    @Bean
    public JobDetail eoaChatHistoryJobDetail() {
        return JobBuilder.newJob(EoaChatHistoryJob.class).withIdentity("eoaChatHistoryJob", "eoa").storeDurably().build();
    }

    @Bean
    public Trigger eoaChatHistoryJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(eoaChatHistoryJobDetail()).withIdentity("eoaChatHistoryJob", "eoa")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 1 * * ?")).build();
    }
}
