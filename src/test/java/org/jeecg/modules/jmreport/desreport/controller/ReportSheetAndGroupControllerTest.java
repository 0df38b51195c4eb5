/*
 * Covers the sheet and group endpoints against report rows inserted straight into jimu_report.
 * Each test cleans up in a finally block, so a failed assertion still removes its rows. Sheets are
 * added, listed, read and deleted by the report's id. Groups store report ids in a JSON dataValue
 * and are read back with the report names resolved. call only requires HTTP 200 and returns the
 * parsed body, so refusals show up as success false.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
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
 * A report's sheets (/jmreport/sheet) and report groups (/jmreport/group), both reading the report
 * through the report service.
 */
class ReportSheetAndGroupControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void addsReadsAndDeletesASheetOfAReport() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        // id and code are both the random id, and json_str holds the main sheet, whose name the
        // default sheet read returns.
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'sheets', '{\"name\":\"main\"}', 0)", report, report);
        try {
            String add = "{\"reportId\":\"" + report + "\",\"sheetName\":\"Totals\"}";
            assertTrue(call(post("/jmreport/sheet/addSheet").contentType(MediaType.APPLICATION_JSON).content(add)).getBooleanValue("success"));
            JSONArray sheets = call(get("/jmreport/sheet/getSheetList/" + report)).getJSONArray("result");
            // One add gives two sheets because the report's own json counts as the first, so the
            // new sheet sits at index 1.
            assertEquals(2, sheets.size());
            assertEquals("Totals", sheets.getJSONObject(1).getString("name"));
            // the report stores that it has further sheets, so the designer's load lists them
            assertEquals(2, call(get("/jmreport/get/" + report)).getJSONObject("result").getJSONArray("sheets").size());
            String sheet = sheets.getJSONObject(1).getString("id");
            // sheetId 'default' addresses the main sheet kept in the report's own json_str.
            assertEquals("main", call(get("/jmreport/sheet/getSheetData").param("reportId", report).param("sheetId", "default"))
                    .getJSONObject("result").getString("name"));

            // The default sheet cannot be deleted; the added one can, which leaves one sheet in
            // the list.
            assertFalse(call(delete("/jmreport/sheet/deleteSheet").param("reportId", report).param("sheetId", "default")).getBooleanValue("success"));
            assertTrue(call(delete("/jmreport/sheet/deleteSheet").param("reportId", report).param("sheetId", sheet)).getBooleanValue("success"));
            assertEquals(1, call(get("/jmreport/sheet/getSheetList/" + report)).getJSONArray("result").size());
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
        }
    }

    @Test
    void savesListsWithReportNamesAndDeletesAGroup() throws Exception {
        String report = UUID.randomUUID().toString().replace("-", "");
        String name = "group" + report.substring(0, 8);
        jdbcTemplate.update("INSERT INTO jimu_report (id, code, name, json_str, del_flag) VALUES (?, ?, 'Sales', '{}', 0)", report, report);
        try {
            // dataValue is a JSON string listing report ids, and one of them, 'gone', has no
            // report row.
            String group = "{\"name\":\"" + name + "\",\"dataValue\":\"[{\\\"reportId\\\":\\\"" + report + "\\\"},{\\\"reportId\\\":\\\"gone\\\"}]\"}";
            assertTrue(call(post("/jmreport/group/save").contentType(MediaType.APPLICATION_JSON).content(group)).getBooleanValue("success"));
            JSONObject found = call(get("/jmreport/group/query").param("name", name)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
            // Names are joined with ' / ' in list order, and an id with no report shows as the id
            // itself.
            assertEquals("Sales / gone", found.getString("reportNames"));
            String id = found.getString("id");
            // get returns the same ids joined by a comma, in the order they were saved.
            assertEquals(report + ",gone", call(get("/jmreport/group/get").param("id", id)).getJSONObject("result").getString("reportIds"));

            call(delete("/jmreport/group/delete").param("id", id));
            // Groups are kept in jimu_report_ext_data, so the delete is checked there by the group
            // id.
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM jimu_report_ext_data WHERE id = ?", Integer.class, id));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report WHERE id = ?", report);
            // Group cleanup goes by name, because the id is unknown if the save or the query
            // failed.
            jdbcTemplate.update("DELETE FROM jimu_report_ext_data WHERE name = ?", name);
        }
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body);
    }
}
