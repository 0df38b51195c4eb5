/*
 * Builds a scratch table, a registered data source pointing at the master database, and two
 * reports: one whose design carries an SQL submit handler with a bound fill-in field, and a bare
 * one without a handler. Submits go through `submit`, which requires HTTP 200 and returns the
 * parsed reply. Repeat checks go through `repeatFree`. The scratch rows in the database are
 * checked directly with `JdbcTemplate`, and `finally` removes the reports, the data source and the
 * table.
 */
package org.jeecg.modules.jmreport.form.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A report form's submit (/jmreport/form/submit): the values of its fill-in cells are written, through
 * the report's SQL submit setting, as a new row of a table of a registered data source, under a
 * generated id; a report without a submit setting is refused. The repeat check of a field reads the same binding.
 */
class FormControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private Environment environment;

    @Test
    void writesTheFormIntoTheBoundTable() throws Exception {
        // 12 random hex characters shared by the table, data source and report names of this run.
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String table = "jm_form_" + key;
        String dataSource = "ds" + key;
        String report = "rp" + key;
        String bare = "rb" + key;
        // The `id` column is 32 characters wide and is the primary key the handler fills.
        jdbcTemplate.execute("CREATE TABLE " + table + " (id varchar(32) NOT NULL PRIMARY KEY, name varchar(50))");
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_driver, db_url, db_username, db_password, connect_times)"
                + " VALUES (?, ?, ?, 'MYSQL', ?, ?, ?, ?, 0)", dataSource, "test", dataSource,
                environment.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.url"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.username"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.password"));
        // The main SQL handler writes to the scratch table with `ASSIGN_UUID` ids in the `id`
        // field. The fill-in cell's field `userName` is bound to the `name` column.
        String json = "{\"submitHandlers\":[{\"type\":\"sql\",\"isMain\":true,\"dbSource\":\"" + dataSource + "\",\"dbTable\":\"" + table
                + "\",\"idField\":\"id\",\"idStrategy\":\"ASSIGN_UUID\"}],\"rows\":{\"1\":{\"cells\":{\"1\":{\"text\":\"\","
                + "\"fillForm\":{\"field\":\"userName\",\"dbFieldBind\":[{\"dbTable\":\"" + table + "\",\"dbField\":\"name\"}]}}}}}}";
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'form', ?, 0)", report, report, json);
        // `rows` is empty and there are no `submitHandlers`, which is why this report's submit is
        // refused.
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'bare', '{\"rows\":{}}', 0)", bare, bare);
        try {
            // `singleData` maps the form field `userName` to the value written.
            JSONObject saved = submit("{\"reportId\":\"" + report + "\",\"datas\":{\"singleData\":{\"userName\":\"Alice\"}}}");
            // The generated id of the new row is the first entry of `result`.
            String id = saved.getJSONArray("result").getString(0);
            // 32 characters, the width of the table's `id` column.
            assertEquals(32, id.length());
            assertEquals("Alice", jdbcTemplate.queryForObject("SELECT name FROM " + table + " WHERE id = ?", String.class, id));
            // the written name repeats, another does not, nor does the name of the row itself when it is edited
            assertFalse(repeatFree(report, "Alice", ""));
            assertTrue(repeatFree(report, "Bob", ""));
            assertTrue(repeatFree(report, "Alice", id));

            JSONObject refused = submit("{\"reportId\":\"" + bare + "\",\"datas\":{\"singleData\":{\"userName\":\"Bob\"}}}");
            assertFalse(refused.getBooleanValue("success"));
            // The refused submit added no row, so only Alice's row remains.
            assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id IN (?, ?)", report, bare);
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", dataSource);
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }

    /**
     * Asks whether `value` is free for the field `userName`; `dataId` names the row being edited
     * and is an empty string for a new row.
     */
    private boolean repeatFree(String report, String value, String dataId) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(get("/jmreport/form/repeat/check/" + report + "/userName/" + value).param("dataId", dataId)
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString()).getBooleanValue("result");
    }

    /**
     * The refused submit still answers HTTP 200; the outcome is in the `success` flag.
     */
    private JSONObject submit(String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(post("/jmreport/form/submit").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }
}
