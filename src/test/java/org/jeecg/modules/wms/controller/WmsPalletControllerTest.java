/*
 * Seeds one stock row for a random box and posts takeOutOne twice as admin. The first post gives a
 * source location that is not the box's, the second gives the right one. After each post the test
 * checks the stock row's location, and after the second it also checks the recorded task.
 */
package org.jeecg.modules.wms.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.jeecg.ServerTestBase;
import org.jeecg.stubs.wms.WmsStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** 取货: an out task through the control server stand-in moves the container's stock to the station. */
class WmsPalletControllerTest extends ServerTestBase {

    @Autowired
    private DataSource dataSource;

    @Test
    void takeOutMovesTheStockAndRecordsTheTask() throws Exception {
        // Called before any request, with the same DataSource the test queries afterwards.
        WmsStandInSupport.ensureStarted(dataSource);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String box = "B" + UUID.randomUUID().toString().substring(0, 8);
        // The box code doubles as the row id; the box starts at LOC-S holding 4 of one SKU.
        jdbc.update("INSERT INTO wms_stock_loc_sku (id, loc_code, box_code, sku, qty) VALUES (?, 'LOC-S', ?, 'SKU-9', 4)", box, box);
        String token = adminToken();

        // LOC-X differs from the box's stored location, so the request must be refused.
        mockMvc.perform(post("/wms/wmsPallet/takeOutOne").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"palletCode\":\"" + box + "\",\"locCode\":\"LOC-X\",\"toLocCode\":\"ST-1\"}"))
                .andExpect(jsonPath("$.success", is(false)));
        // The refusal leaves the stock row at its original location.
        assertEquals("LOC-S", jdbc.queryForObject("SELECT loc_code FROM wms_stock_loc_sku WHERE box_code = ?", String.class, box));

        mockMvc.perform(post("/wms/wmsPallet/takeOutOne").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"palletCode\":\"" + box + "\",\"locCode\":\"LOC-S\",\"toLocCode\":\"ST-1\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        // After the accepted request, the stock row's location is the target station.
        assertEquals("ST-1", jdbc.queryForObject("SELECT loc_code FROM wms_stock_loc_sku WHERE box_code = ?", String.class, box));
        // queryForMap requires exactly one task row for this container, so the refused request
        // must not have recorded a task.
        Map<String, Object> task = jdbc.queryForMap("SELECT task_type, from_loc, user_name FROM wms_task_item WHERE container_code = ?", box);
        assertEquals("OUT", task.get("task_type"));
        assertEquals("LOC-S", task.get("from_loc"));
        // The task records the user of the token that made the request.
        assertEquals(ADMIN, task.get("user_name"));
    }
}
