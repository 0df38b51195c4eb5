package org.jeecg.modules.htvideo.quartz.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the video platform's jobs with the server's Quartz scheduler: the monitor's state of
 * the domains is taken into the monitored records every 5 minutes, the domain configuration file
 * is written again and synced every 10 minutes, and the sample job logs once an hour.
 */
@Configuration
public class HtVideoJobConfig {

    @Bean
    public JobDetail asyncMonitorDomainsJobDetail() {
        return JobBuilder.newJob(AsyncMonitorDomainsJob.class).withIdentity("asyncMonitorDomainsJob", "htvideo").storeDurably().build();
    }

    @Bean
    public Trigger asyncMonitorDomainsJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(asyncMonitorDomainsJobDetail()).withIdentity("asyncMonitorDomainsJob", "htvideo")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/5 * * * ?")).build();
    }

    @Bean
    public JobDetail jumpDomainsJobDetail() {
        return JobBuilder.newJob(JumpDomainsJob.class).withIdentity("jumpDomainsJob", "htvideo").storeDurably().build();
    }

    @Bean
    public Trigger jumpDomainsJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(jumpDomainsJobDetail()).withIdentity("jumpDomainsJob", "htvideo")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 1/10 * * * ?")).build();
    }

    @Bean
    public JobDetail sampleParamJobDetail() {
        return JobBuilder.newJob(SampleParamJob.class).withIdentity("sampleParamJob", "htvideo").storeDurably().build();
    }

    @Bean
    public Trigger sampleParamJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(sampleParamJobDetail()).withIdentity("sampleParamJob", "htvideo")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 * * * ?")).build();
    }
}
