/*
 * Inserts three file-log rows under an operation type unique to this run, dated today, 2 days ago
 * and 10 days ago. Today's stats are compared with a snapshot taken before the inserts, because
 * other rows share the day. The 7-day stats for the unique type must count the rows from today and
 * 2 days ago (2), leaving out the 10-day-old one.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.jeecg.modules.lehuo.entity.CbaFileLog;
import org.jeecg.modules.lehuo.mapper.CbaFileLogMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The file log's figures: the last N days by operation type, and today's results. */
class FileLogStatsTest extends LehuoTestSupport {

    @Autowired
    private CbaFileLogMapper cbaFileLogMapper;

    @Test
    void statsCountOnlyTheRowsOfTheWindowAndOfToday() throws Exception {
        String type = tag();
        // The snapshot taken before inserting lets the checks compare deltas rather than absolute
        // totals.
        JSONObject before = ok(call(get("/lehuo/file/log/today-stats"))).getJSONObject("result");
        log(type, "SUCCESS", 0);
        log(type, "FAILED", 2);
        log(type, "SUCCESS", 10);

        JSONObject after = ok(call(get("/lehuo/file/log/today-stats"))).getJSONObject("result");
        assertEquals(before.getIntValue("total") + 1, after.getIntValue("total"));
        assertEquals(before.getIntValue("success") + 1, after.getIntValue("success"));
        // The FAILED row is dated 2 days ago, so today's failed count must not change.
        assertEquals(before.getIntValue("failed"), after.getIntValue("failed"));

        JSONObject week = ok(call(get("/lehuo/file/log/stats").param("days", "7"))).getJSONArray("result").stream()
                .map(JSONObject.class::cast).filter(row -> type.equals(row.getString("operation_type"))).findFirst().orElseThrow();
        assertEquals(2, week.getIntValue("count"));
    }

    /**
     * Inserts one log row through the mapper, with its create time moved back by daysAgo whole
     * days from now.
     */
    private void log(String type, String result, int daysAgo) {
        CbaFileLog row = new CbaFileLog();
        row.setOperationType(type);
        row.setOperationResult(result);
        row.setCreateTime(DateUtils.addDays(new Date(), -daysAgo));
        cbaFileLogMapper.insert(row);
    }
}
