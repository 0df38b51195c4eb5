/*
 * Seeds two tenant-1 VIP members: one whose membership ends at noon three days from today, and one
 * four days out. It then triggers the pay expiry job in the server's scheduler and watches
 * captured standard output. The first member's phone must appear in the job's SMS log line within
 * 30 seconds; the second member's phone must not appear anywhere.
 */
package org.jeecg.modules.pay.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The expiry reminder: VIP members whose membership ends in three days get an SMS (the SMS
 * stand-in logs it); others do not.
 */
@ExtendWith(OutputCaptureExtension.class)
class PayExpireJobTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts a user with the given phone and a normal_vip membership ending at noon on end,
     * reusing the user id as the membership id. Returns the phone so the test can match it in the
     * log.
     */
    private String member(String phone, LocalDate end) {
        String user = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("INSERT INTO sys_user (id, username, realname, password, salt, phone, org_code, status, del_flag)"
                + " VALUES (?, ?, '会员', 'x', 'x', ?, 'A01', 1, 0)", user, "vip" + user.substring(0, 12), phone);
        jdbcTemplate.update("INSERT INTO sys_vip_membership (id, tenant_id, user_id, member_type, end_time) VALUES (?, 1, ?, 'normal_vip', ?)",
                user, user, end.atTime(12, 0));
        return phone;
    }

    @Test
    void membersEndingInThreeDaysAreReminded(CapturedOutput output) throws Exception {
        // 139 followed by a number from 10000000 to 99999998, always eight digits, giving an
        // eleven-digit phone that is unlikely to match other output.
        String due = member("139" + (10000000 + (int) (Math.random() * 89999999)), LocalDate.now().plusDays(3));
        String later = member("138" + (10000000 + (int) (Math.random() * 89999999)), LocalDate.now().plusDays(4));

        // the server's scheduler holds the job (it runs daily); run it now
        runScheduledJob(JobKey.jobKey("payExpireJob", "pay"));
        // The job is triggered but not awaited, so the log is polled every 200 ms for up to 30
        // seconds.
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until && !output.getOut().contains("SMS not sent (stand-in): " + due)) {
            Thread.sleep(200);
        }

        assertTrue(output.getOut().contains("SMS not sent (stand-in): " + due));
        // Checked only after the due member's line appeared or the wait ran out.
        assertFalse(output.getOut().contains(later));
    }
}
