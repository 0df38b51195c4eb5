/*
 * Seeds three maps with a run-specific tag and checks that the list route matches a part of the
 * label or of the code (name) column and leaves out the one with del_flag "1".
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The dashboards' maps (/drag/jimuDragMap). */
class JimuDragMapControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Queries the map list by one parameter as the admin and returns that page's records.
     */
    private JSONArray list(String param, String value) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(get("/drag/jimuDragMap/list").header("X-Access-Token", adminToken()).param(param, value))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void theMapsAreFoundByAPartOfTheirLabelOrCodeAndDeletedOnesAreLeftOut() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String sql = "INSERT INTO jimu_report_map (id, label, name, data, del_flag) VALUES (?, ?, ?, '{}', ?)";
        // Codes are the tag followed by six digits, so "tag14" matches only the second map.
        jdbc.update(sql, tag + "1", "Hebei " + tag, tag + "130000", "0");
        jdbc.update(sql, tag + "2", "Shanxi " + tag, tag + "140000", "0");
        jdbc.update(sql, tag + "3", "Old " + tag, tag + "150000", "1");

        // Three labels contain the tag, but the deleted one is not counted: two remain.
        assertEquals(2, list("label", tag).size());
        JSONArray found = list("name", tag + "14");
        assertEquals(1, found.size());
        assertEquals("Shanxi " + tag, found.getJSONObject(0).getString("label"));
    }
}
