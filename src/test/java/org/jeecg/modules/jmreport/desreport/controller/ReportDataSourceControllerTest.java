/*
 * Checks the shared data set endpoints against rows the test writes and reads itself through
 * JdbcTemplate, so each HTTP step is verified in the table behind it. The shared row is inserted
 * directly, then the steps run in a fixed order: find, link, link again, delete while linked,
 * unlink, delete. Here call does not assert success; it only requires HTTP 200, which lets the
 * test assert refusals through the success flag.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Shared data sets (/jmreport/source): found by name, linked into a report as a data set of its
 * own under the shared one's code, refused a second time, not deletable while a report uses it,
 * unlinked, then deleted.
 */
class ReportDataSourceControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void linksAndDeletesASharedDataSet() throws Exception {
        String shared = UUID.randomUUID().toString().replace("-", "");
        String report = UUID.randomUUID().toString().replace("-", "");
        // The name takes the id's first eight characters so the name filter finds just this row.
        String name = "orders" + shared.substring(0, 8);
        // The row is inserted with iz_shared_source 1 and db_code 'orders'; the link below is
        // expected to copy that code into the report's own row.
        jdbcTemplate.update("INSERT INTO jimu_report_db (id, db_code, db_ch_name, db_type, db_dyn_sql, is_list, is_page, iz_shared_source, create_time)"
                + " VALUES (?, 'orders', ?, '0', 'select id, name from jimu_report', '1', '0', 1, NOW())", shared, name);
        try {
            JSONArray found = call(get("/jmreport/source/getJmReportSharedDbPageList").param("name", name))
                    .getJSONObject("result").getJSONArray("records");
            assertEquals(1, found.size());
            assertEquals(shared, found.getJSONObject(0).getString("id"));

            String link = "{\"jimuReportId\":\"" + report + "\",\"jimuSharedSourceId\":\"" + shared + "\"}";
            assertTrue(call(post("/jmreport/source/linkJmReportShareDb").contentType(MediaType.APPLICATION_JSON).content(link)).getBooleanValue("success"));
            assertEquals("orders", jdbcTemplate.queryForObject("SELECT db_code FROM jimu_report_db WHERE jimu_report_id = ? AND jimu_shared_source_id = ?",
                    String.class, report, shared));
            // Sending the same link body again returns success false with HTTP 200 rather than an
            // error status, which call would reject.
            assertFalse(call(post("/jmreport/source/linkJmReportShareDb").contentType(MediaType.APPLICATION_JSON).content(link)).getBooleanValue("success"));

            String del = "{\"id\":\"" + shared + "\"}";
            // Deleting is refused here because the linked row exists; the same request succeeds
            // once the unlink removes that row.
            assertFalse(call(post("/jmreport/source/delShareDbByDbId").contentType(MediaType.APPLICATION_JSON).content(del)).getBooleanValue("success"));

            call(post("/jmreport/source/unlinkDbByReportIdAndDbId").contentType(MediaType.APPLICATION_JSON).content(link));
            // A count of zero by report id shows the unlink left no row for the report.
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM jimu_report_db WHERE jimu_report_id = ?", Integer.class, report));
            assertTrue(call(post("/jmreport/source/delShareDbByDbId").contentType(MediaType.APPLICATION_JSON).content(del)).getBooleanValue("success"));
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM jimu_report_db WHERE id = ?", Integer.class, shared));
        } finally {
            // Removes both the shared row and any linked copy even when an assertion fails, so a
            // failed run leaves no rows for the next one.
            jdbcTemplate.update("DELETE FROM jimu_report_db WHERE id = ? OR jimu_report_id = ?", shared, report);
        }
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body);
    }
}
