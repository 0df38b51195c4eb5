/*
 * Exercises the scheduled export job routes through MockMvc with the admin token, using a report
 * row inserted by SQL as the export source. The first test walks one job through its life in a
 * fixed order: a refused save, a valid save, a query for its id, a start, a refused delete, an
 * immediate run checked through its log and zip, a stop, and a delete. The second test shows that
 * saving a job already started schedules it, by waiting for the scheduler to stamp last_run_time.
 * Both of these clean up logs, jobs and the report in finally. The third test only checks the
 * message of an expired download.
 */
package org.jeecg.modules.jmreport.automate.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Scheduled report exports (/jmreport/auto/export/job): a job is saved (a cron that is no cron is
 * refused), found by name, started on the scheduler (a started job cannot be deleted), run at once
 * (the report is exported into a zip, recorded in the export log under the job), stopped and deleted.
 */
class JimuReportAutoControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void savesSchedulesRunsAndDeletesAnExportJob() throws Exception {
        // The random hex id serves as both report id and code, and its first eight characters give
        // the job a name unique to this run, which the lookups and the cleanup key on.
        String report = UUID.randomUUID().toString().replace("-", "");
        String name = "job" + report.substring(0, 8);
        // A minimal design with one text cell, enough for the export to produce an Excel file.
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'auto', ?, 0)", report, report,
                "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"}}},\"len\":50},\"cols\":{\"len\":26}}");
        // reportConf is a JSON array sent as a string inside the request JSON, so its quotes are
        // escaped twice: once for Java and once for the outer JSON.
        String conf = "[{\\\"reportId\\\":\\\"" + report + "\\\",\\\"exportType\\\":\\\"excel\\\"}]";
        try {
            // Free text is not a cron expression, so this save must report success false.
            assertFalse(call(post("/jmreport/auto/export/job/save").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + name + "\",\"reportConf\":\"" + conf + "\",\"execInterval\":\"every day\"}")).getBooleanValue("success"));
            // The same job with a six-field cron, seconds first, here 03:00:00 each day, is
            // accepted.
            assertTrue(call(post("/jmreport/auto/export/job/save").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + name + "\",\"reportConf\":\"" + conf + "\",\"execInterval\":\"0 0 3 * * ?\"}")).getBooleanValue("success"));

            JSONArray jobs = call(get("/jmreport/auto/export/job/query").param("name", name)).getJSONObject("result").getJSONArray("records");
            assertEquals(1, jobs.size());
            String id = jobs.getJSONObject(0).getString("id");
            // A saved job starts with status 0, not yet on the scheduler.
            assertEquals(0, jobs.getJSONObject(0).getIntValue("status"));

            assertTrue(call(post("/jmreport/auto/export/job/status/update").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\",\"status\":1}")).getBooleanValue("success"));
            // Status 1 is checked in the table itself, not only in the reply.
            assertEquals(1, jdbcTemplate.queryForObject("SELECT status FROM jimu_report_export_job WHERE id = ?", Integer.class, id));
            // Deleting is refused while the job is started; the reply is still HTTP 200, with
            // success false.
            assertFalse(call(delete("/jmreport/auto/export/job/delete").param("id", id)).getBooleanValue("success"));

            // Runs the job at once; the reply's result is the export batch number that the log row
            // must carry.
            JSONObject run = call(post("/jmreport/auto/export/job/run/" + id));
            assertTrue(run.getBooleanValue("success"), run.toJSONString());
            assertNotNull(jdbcTemplate.queryForObject("SELECT last_run_time FROM jimu_report_export_job WHERE id = ?", java.util.Date.class, id));
            // Logs are found by fromId, which is the job's id.
            JSONArray logs = call(get("/jmreport/auto/export/logs/query").param("fromId", id)).getJSONObject("result").getJSONArray("records");
            assertEquals(1, logs.size());
            assertEquals("job", logs.getJSONObject(0).getString("exportFrom"));
            assertEquals("success", logs.getJSONObject(0).getString("status"));
            assertEquals(run.getString("result"), logs.getJSONObject(0).getString("batchNo"));
            // downloadPath is opened as a local file; the zip must hold at least one .xlsx entry,
            // and on failure the message lists every entry name.
            try (ZipFile zip = new ZipFile(logs.getJSONObject(0).getString("downloadPath"))) {
                assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".xlsx")), zip.stream().map(ZipEntry::getName).collect(Collectors.joining(",")));
            }

            // The job is stopped first, since a started job cannot be deleted.
            assertTrue(call(post("/jmreport/auto/export/job/status/update").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\",\"status\":0}")).getBooleanValue("success"));
            assertTrue(call(delete("/jmreport/auto/export/job/delete").param("id", id)).getBooleanValue("success"));
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM jimu_report_export_job WHERE id = ?", Integer.class, id));
        } finally {
            // Log rows go first because their subquery needs the job rows still present; keying on
            // the name also covers a job whose id was never read.
            jdbcTemplate.update("DELETE FROM jimu_report_export_log WHERE from_id IN (SELECT id FROM jimu_report_export_job WHERE name = ?)", name);
            jdbcTemplate.update("DELETE FROM jimu_report_export_job WHERE name = ?", name);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
    }

    /**
     * A job saved with status 1 and a cron that fires every second must be scheduled by the save
     * itself, with no separate start call.
     */
    @Test
    void schedulesAJobSavedAsStarted() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        String name = "job" + report.substring(0, 8);
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'auto', ?, 0)", report, report,
                "{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"Fruit\"}}},\"len\":50},\"cols\":{\"len\":26}}");
        String conf = "[{\\\"reportId\\\":\\\"" + report + "\\\",\\\"exportType\\\":\\\"excel\\\"}]";
        try {
            assertTrue(call(post("/jmreport/auto/export/job/save").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + name + "\",\"reportConf\":\"" + conf + "\",\"execInterval\":\"* * * * * ?\",\"status\":1}")).getBooleanValue("success"));
            String id = jdbcTemplate.queryForObject("SELECT id FROM jimu_report_export_job WHERE name = ?", String.class, name);
            String lastRun = "SELECT last_run_time FROM jimu_report_export_job WHERE id = ?";
            // Stops polling as soon as last_run_time is set; the worst case is 200 sleeps of 100
            // ms, about 20 seconds.
            for (int i = 0; i < 200 && jdbcTemplate.queryForObject(lastRun, java.util.Date.class, id) == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull(jdbcTemplate.queryForObject(lastRun, java.util.Date.class, id));
            // Stops the job so that it no longer fires each second before the finally block
            // deletes its rows.
            assertTrue(call(post("/jmreport/auto/export/job/status/update").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\",\"status\":0}")).getBooleanValue("success"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_export_log WHERE from_id IN (SELECT id FROM jimu_report_export_job WHERE name = ?)", name);
            jdbcTemplate.update("DELETE FROM jimu_report_export_job WHERE name = ?", name);
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
    }

    /**
     * The download route is given a batch number it treats as expired; the reply must fail with
     * the message JimuI18nUtils gives for the expired-file key, with the Chinese text as the
     * default.
     */
    @Test
    void refusesTheDownloadOfAnExpiredBatch() throws Exception {
        // The body is decoded as UTF-8 so that the non-ASCII message compares equal.
        JSONObject expired = JSONObject.parseObject(mockMvc.perform(get("/jmreport/auto/export/download/20000101000000abcdef")
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertFalse(expired.getBooleanValue("success"));
        assertEquals(JimuI18nUtils.get("jm.api.fileExpiredCleaned", "因超过有效期,该文件已被清理"), expired.getString("message"));
    }

    /**
     * Adds the admin token, requires HTTP 200, and parses the body; the route's own outcome is
     * read from the success flag.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body);
    }
}
