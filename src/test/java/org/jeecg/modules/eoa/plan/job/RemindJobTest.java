/*
 * Saves two plans directly through the service, runs a RemindJob built by the container, and reads
 * the plans back to see how the job changed their status and reminder time. The due plan's
 * reminder is set to the current minute with seconds cut off, because the job matches reminders by
 * minute. The test then removes both plans, and a second run checks that an empty parameter is
 * accepted.
 */
package org.jeecg.modules.eoa.plan.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.eoa.plan.entity.EoaPlan;
import org.jeecg.modules.eoa.plan.service.IEoaPlanService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The remind job: a plan whose reminder is due is reminded, set in progress and given its next
 * reminder; a plan in progress whose end has passed is completed.
 */
class RemindJobTest extends ServerTestBase {

    @Autowired
    private IEoaPlanService planService;
    @Autowired
    private ApplicationContext context;

    /**
     * Saves a plan that starts ten minutes from now and is reminded 10 minutes ahead, once, with
     * remind type 2. The caller gives the status, reminder time and end; save fills in the id that
     * the test reads back.
     */
    private EoaPlan plan(String status, Date reminderTime, Date end) {
        EoaPlan plan = new EoaPlan();
        plan.setTitle("remind test");
        plan.setStartTime(new Date(System.currentTimeMillis() + 600_000));
        plan.setEndTime(end);
        plan.setRemind("10");
        plan.setReminders("1");
        plan.setRemindType("2");
        plan.setJoinPerson("admin");
        plan.setStatus(status);
        plan.setReminderTime(reminderTime);
        planService.save(plan);
        return plan;
    }

    @Test
    void dueReminderStartsThePlanAndAPassedEndCompletesIt() throws InterruptedException {
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(5000); // the job compares minutes: stay within one
        }
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // due is not started, is reminded this minute and ends in an hour. over is in progress,
        // has no reminder and ended a minute ago.
        EoaPlan due = plan("0", now.getTime(), new Date(System.currentTimeMillis() + 3_600_000));
        EoaPlan over = plan("2", null, new Date(System.currentTimeMillis() - 60_000));

        // createBean builds a new instance with its dependencies injected, so each run gets a
        // fresh job.
        RemindJob job = context.getAutowireCapableBeanFactory().createBean(RemindJob.class);
        job.setParameter("{\"advanceTime\": 10}");
        // A null context is passed, so the job runs on its parameter alone.
        job.execute(null);

        EoaPlan reminded = planService.getById(due.getId());
        assertEquals("2", reminded.getStatus(), "in progress once reminded");
        // Only the day of the next reminder is compared, so its time of day is left free.
        Calendar next = Calendar.getInstance();
        next.setTime(reminded.getReminderTime());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR), "a daily plan is reminded again tomorrow");
        assertEquals("3", planService.getById(over.getId()).getStatus(), "completed after its end");
        planService.removeByIds(java.util.Arrays.asList(due.getId(), over.getId()));

        RemindJob unset = context.getAutowireCapableBeanFactory().createBean(RemindJob.class);
        unset.setParameter(""); // no parameter configured: the defaults apply
        unset.execute(null);
    }
}
