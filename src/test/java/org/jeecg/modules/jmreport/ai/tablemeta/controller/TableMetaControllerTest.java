/*
 * Drives the table-metadata routes end to end against the running application with the admin
 * token. One test clears any earlier metadata row for jimu_report_export_job, syncs that table,
 * and pages to the synced row. It then checks the row's column JSON and the service's name lookup,
 * sets a comment, and reads the columns back. The comment call needs the row id taken from the
 * page result, so it must follow the page query. The finally block deletes the row again so that
 * every run starts from the same state.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The report's table metadata (/jmreport/ai/tableMeta): a table of the system database is synced
 * with its columns, found by name, given a comment, and its columns read back.
 */
class TableMetaControllerTest extends ServerTestBase {

    /**
     * A table the application's own schema holds, so the sync finds real columns such as
     * exec_interval and receiver_email.
     */
    private static final String TABLE = "jimu_report_export_job";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IC2bTableMetaService tableMetaService;

    @Test
    void syncsListsCommentsAndReadsATable() throws Exception {
        // Removes a row left by an interrupted run; otherwise the page query could return two rows
        // and the size check of one would fail.
        jdbcTemplate.update("DELETE FROM chat2bi_table_meta WHERE db_source_id = 'default' AND table_name = ?", TABLE);
        try {
            JSONObject synced = call(post("/jmreport/ai/tableMeta/syncOne").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"tableName\":\"" + TABLE + "\"}"));
            assertTrue(synced.getBooleanValue("success"), synced.toJSONString());

            JSONArray rows = call(get("/jmreport/ai/tableMeta/page").param("dbSourceId", "default").param("tableName", TABLE))
                    .getJSONObject("result").getJSONArray("results");
            // Exactly one row, because the page is filtered by both data source id and table name,
            // and the delete above left none.
            assertEquals(1, rows.size());
            JSONObject row = rows.getJSONObject(0);
            assertEquals("system_source", row.getString("dbSourceType"));
            assertTrue(row.getString("columnsJson").contains("exec_interval"), row.getString("columnsJson"));
            // the NOT NULL primary key is not nullable
            assertEquals(false, JSONArray.parseArray(row.getString("columnsJson")).getJSONObject(0).getBoolean("nullable"));
            // the chat assistant finds the synced table by its name, underscores and all
            assertEquals(Collections.singletonList(TABLE), tableMetaService.filterExistingByName("default", Collections.singletonList(TABLE)));

            // The comment route updates by this id, and the direct SQL check below reads the same
            // id back.
            String id = row.getString("id");
            call(post("/jmreport/ai/tableMeta/comment").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\",\"tableComment\":\"export jobs\"}"));
            assertEquals("export jobs", jdbcTemplate.queryForObject("SELECT table_comment FROM chat2bi_table_meta WHERE id = ?", String.class, id));

            // Only the table name is passed here, no data source id; the check looks for a column
            // name anywhere in the reply's JSON text.
            JSONObject columns = call(get("/jmreport/ai/tableMeta/columns").param("tableName", TABLE));
            assertTrue(columns.toJSONString().contains("receiver_email"), columns.toJSONString());
        } finally {
            // Runs even when an assertion fails, so the metadata table is left as the test found
            // it.
            jdbcTemplate.update("DELETE FROM chat2bi_table_meta WHERE db_source_id = 'default' AND table_name = ?", TABLE);
        }
    }

    /**
     * Adds the admin token header, fails unless the HTTP status is 200, and parses the body as
     * JSON; callers then read success or result from it.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body);
    }
}
