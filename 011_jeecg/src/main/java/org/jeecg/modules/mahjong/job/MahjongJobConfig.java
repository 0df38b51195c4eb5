package org.jeecg.modules.mahjong.job;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the mahjong jobs with the server's Quartz scheduler: rooms going for over a day are
 * closed, and the players' room scores are summed again, both once an hour.
 */
@Configuration
public class MahjongJobConfig {

    @Bean
    public JobDetail closeRoomJobDetail() {
        return JobBuilder.newJob(CloseRoomJob.class).withIdentity("closeRoomJob", "mahjong").storeDurably().build();
    }

    @Bean
    public Trigger closeRoomJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(closeRoomJobDetail()).withIdentity("closeRoomJob", "mahjong")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 * * * ?")).build();
    }

    @Bean
    public JobDetail calRoomPlayerScoreJobDetail() {
        return JobBuilder.newJob(CalRoomPlayerScoreJob.class).withIdentity("calRoomPlayerScoreJob", "mahjong").storeDurably().build();
    }

    @Bean
    public Trigger calRoomPlayerScoreJobTrigger() {
        return TriggerBuilder.newTrigger().forJob(calRoomPlayerScoreJobDetail()).withIdentity("calRoomPlayerScoreJob", "mahjong")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 30 * * * ?")).build();
    }
}
