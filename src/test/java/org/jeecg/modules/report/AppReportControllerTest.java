/*
 * Inserts workflow rows straight into the engine's ACT_ history and runtime tables under a random
 * tenant, then reads them back through the report endpoint and AppReportMapper. The run helper
 * writes one started process instance per call.
 */
package org.jeecg.modules.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.report.mapper.AppReportMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The app figures: the user's runs (process instances it started) of this month in its tenant,
 * and the signals that start the tenant's processes.
 */
class AppReportControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private AppReportMapper appReportMapper;

    /**
     * Writes one instance started by the admin in the given tenant; the same random UUID serves as
     * both ID_ and PROC_INST_ID_.
     */
    private void run(String tenant, LocalDateTime start) {
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO ACT_HI_PROCINST (ID_, REV_, PROC_INST_ID_, PROC_DEF_ID_, START_TIME_, START_USER_ID_, TENANT_ID_)"
                + " VALUES (?, 1, ?, 'app:1:1', ?, ?, ?)", id, id, start, ADMIN, tenant);
    }

    @Test
    void runsOfThisMonthAreCounted() throws Exception {
        // The random tenant falls between 300000 and 899999, which keeps rows of other tests out
        // of the count.
        String tenant = String.valueOf(300000 + (int) (Math.random() * 600000));
        // 00:00:01 on the first day is the earliest run that counts. The run a day earlier falls
        // in last month, and the tenant with an extra 0 appended, e.g. 4567890 for 456789, is a
        // different tenant, so 2 of the 4 runs count.
        LocalDateTime firstOfMonth = LocalDate.now().withDayOfMonth(1).atTime(0, 0, 1);
        run(tenant, firstOfMonth);
        run(tenant, LocalDateTime.now());
        run(tenant, firstOfMonth.minusDays(1));
        run(tenant + "0", LocalDateTime.now());

        // The tenant is chosen by the X-Tenant-Id header, not by the user.
        String body = mockMvc.perform(get("/report/getExecuteNumber").header("X-Access-Token", adminToken()).header("X-Tenant-Id", tenant))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals(2L, JSON.parseObject(body).getLongValue("result"));
    }

    @Test
    void theTenantsStartSignalsAreFound() {
        int tenant = 300000 + (int) (Math.random() * 600000);
        String signal = "form_" + tenant + ":add";
        jdbcTemplate.update("INSERT INTO ACT_RU_EVENT_SUBSCR (ID_, REV_, EVENT_TYPE_, EVENT_NAME_, PROC_DEF_ID_, ACTIVITY_ID_, CREATED_, TENANT_ID_)"
                + " VALUES (?, 1, 'signal', ?, 'app:1:1', 'start', NOW(), ?)", UUID.randomUUID().toString(), signal, String.valueOf(tenant));
        // The mapper takes the tenant as an int, while the row stores it as text.
        assertEquals(List.of(signal), appReportMapper.getStartSignalName(tenant));
    }
}
