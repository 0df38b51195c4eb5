package org.jeecg.config;

import java.util.TreeSet;
import lombok.extern.slf4j.Slf4j;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Names in the log, once the server has started, each trigger that the parts' job configurations
 * registered with the server's Quartz scheduler: its job, its cron and its next run.
 */
@Slf4j
@Component
public class QuartzTriggerLog implements ApplicationListener<ApplicationReadyEvent> {

    @Autowired
    private Scheduler scheduler;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        try {
            for (TriggerKey key : new TreeSet<>(scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()))) {
                Trigger trigger = scheduler.getTrigger(key);
                log.info("Quartz trigger {}: job {} ({}), cron {}, next run {}", key, trigger.getJobKey(),
                        scheduler.getJobDetail(trigger.getJobKey()).getJobClass().getSimpleName(),
                        trigger instanceof CronTrigger ? ((CronTrigger) trigger).getCronExpression() : "none", trigger.getNextFireTime());
            }
        } catch (SchedulerException e) {
            log.warn("The Quartz triggers cannot be listed: {}", e.getMessage());
        }
    }
}
