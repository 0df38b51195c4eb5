package org.jeecg.modules.online.lowextend.report.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Date;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class AppReportControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void theMonthsProcessRunsOfTheUserAreCounted() throws Exception {
        String token = adminToken();
        // a tenant of this test's own: one run of the admin this month, one of another user
        int tenant = 700_000 + (int) (System.nanoTime() % 100_000);
        for (String user : new String[] {ADMIN, "someone"}) {
            jdbcTemplate.update("insert into ACT_HI_PROCINST (ID_, PROC_INST_ID_, PROC_DEF_ID_, START_TIME_, START_USER_ID_, TENANT_ID_) values (?, ?, 'p:1:1', ?, ?, ?)",
                    user + tenant, user + tenant, new Date(), user, String.valueOf(tenant));
        }
        mockMvc.perform(get("/low/lowapp/report/getExecuteNumber").header("X-Access-Token", token).header("X-Tenant-Id", String.valueOf(tenant)))
                .andExpect(jsonPath("$.result").value(1));
        // no process of the tenant waits for a start signal, so no queue is asked
        mockMvc.perform(get("/low/lowapp/report/getRabbitMqFlowCount").header("X-Access-Token", token).header("X-Tenant-Id", String.valueOf(tenant)))
                .andExpect(jsonPath("$.result").value(0));
    }
}
