package org.jeecg.modules.jmreport.visual.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the big screen's data source error notice with the server's Quartz scheduler: once a
 * day, the creators of data sources that failed more than five times in a row get an email.
 */
@Configuration
public class DataSourceErrorJobConfig {

    @Bean
    public JobDetail dataSourceErrorJobDetail() {
        return JobBuilder.newJob(DataSourceErrorJob.class).withIdentity("dataSourceErrorJob", "bigscreen").storeDurably().build();
    }

    @Bean
    public Trigger dataSourceErrorJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(dataSourceErrorJobDetail()).withIdentity("dataSourceErrorJob", "bigscreen")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 9 * * ?")).build();
    }
}
