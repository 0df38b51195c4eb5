/*
 * Exercises the icon library's HTTP routes through MockMvc against a live database. The add route
 * fails before writing, so the test seeds two icons straight into jimu_report_icon_lib with
 * JdbcTemplate. It then reads them back through list and queryById, edits one and batch-deletes
 * both. Each run marks its rows with an eight-character random tag, and the count helper checks
 * the table directly rather than through a route.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The big screens' icon library (/drag/jimuReportIconLib). */
class JimuReportIconLibControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Runs the request with the base class's mockMvc and parses the body as the JSON envelope
     * whose success, message and result fields the assertions read.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * Counts rows whose name contains the tag anywhere, so it covers both seeded icons and any row
     * the failed add might have written.
     */
    private int count(String tag) {
        return jdbc.queryForObject("SELECT COUNT(1) FROM jimu_report_icon_lib WHERE name LIKE ?", Integer.class, "%" + tag + "%");
    }

    @Test
    void iconsAreListedEditedAndDeletedAndAnUploadStopsAtTheTenantLookup() throws Exception {
        String token = adminToken();
        // Eight hex characters of a random UUID keep this run's names apart from other rows in the
        // shared table.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JSONObject icon = new JSONObject();
        icon.put("name", "added " + tag);
        // the upload reads the tenant through the run-time token helper, which is not part of this code base
        JSONObject added = call(post("/drag/jimuReportIconLib/add").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(icon.toJSONString()));
        // The failed add must report success false, carry the ClassNotFoundException in its
        // message and leave no tagged row behind.
        assertFalse(added.getBooleanValue("success"));
        assertTrue(added.getString("message").contains("ClassNotFoundException"), added.getString("message"));
        assertEquals(0, count(tag));

        // Rows are seeded directly because the add route cannot complete; the ids are the tag plus
        // 1 or 2 so that later calls can address them.
        String sql = "INSERT INTO jimu_report_icon_lib (id, name, type, img_url, create_time) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)";
        jdbc.update(sql, tag + "1", "arrow " + tag, "line", "/icons/arrow.svg");
        jdbc.update(sql, tag + "2", "star " + tag, "fill", "/icons/star.svg");
        // Listing by the full name of the second icon returns only that row, and the img_url
        // column comes back as the imgUrl property.
        JSONArray found = call(get("/drag/jimuReportIconLib/list").header("X-Access-Token", token).param("name", "star " + tag))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, found.size());
        assertEquals("/icons/star.svg", found.getJSONObject(0).getString("imgUrl"));

        JSONObject edit = new JSONObject();
        edit.put("id", tag + "1");
        edit.put("name", "left arrow " + tag);
        // The edit body carries only id and name; the read below shows the unsent type "line" is
        // kept, so the edit leaves fields it is not given unchanged.
        call(post("/drag/jimuReportIconLib/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()));
        JSONObject read = call(get("/drag/jimuReportIconLib/queryById").header("X-Access-Token", token).param("id", tag + "1")).getJSONObject("result");
        assertEquals("left arrow " + tag, read.getString("name"));
        assertEquals("line", read.getString("type"));

        // The ids go as one comma-separated parameter; afterwards both the table count and
        // queryById show the rows gone.
        call(delete("/drag/jimuReportIconLib/deleteBatch").header("X-Access-Token", token).param("ids", tag + "1," + tag + "2"));
        assertEquals(0, count(tag));
        assertFalse(call(get("/drag/jimuReportIconLib/queryById").header("X-Access-Token", token).param("id", tag + "1")).getBooleanValue("success"));
    }
}
