/*
 * Exercises the order line endpoints in order: add, paged search by item number (lists), lookup of
 * one order's lines by order number (list), edit, queryById and delete. The order header is seeded
 * by JDBC so that the line can point to it and be found by its order number. Each step uses the
 * line id read back after the add.
 */
package org.jeecg.modules.documents.orderData.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SyOrderDataItemControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void orderLinesAreAddedListedByOrderNumberEditedAndDeleted() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // The header supplies the order number that the list endpoint is filtered by, so the line
        // added next must refer to this id.
        jdbc.update("INSERT INTO sy_order_data (id, order_number) VALUES (?, ?)", "O" + n, "SO-" + n);
        mockMvc.perform(post("/orderData/syOrderDataItem/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"syOrderDataId\":\"O" + n + "\",\"itemNumber\":\"K-" + n + "\",\"quantity\":12,\"surplusNum\":12}"))
                .andExpect(jsonPath("$.success").value(true));

        // lists is paged and filtered by item number, so the reply has result.total and
        // result.records; the unique item number makes the total 1.
        String listed = mockMvc.perform(get("/orderData/syOrderDataItem/lists").header("X-Access-Token", adminToken())
                        .param("itemNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // the lines of one order, found by its order number
        mockMvc.perform(get("/orderData/syOrderDataItem/list").header("X-Access-Token", adminToken()).param("orderNumber", "SO-" + n))
                .andExpect(jsonPath("$.result[0].itemNumber").value("K-" + n));

        // A partial edit that sends only surplusNum, changing it from 12 to 5.
        mockMvc.perform(put("/orderData/syOrderDataItem/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"surplusNum\":5}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/orderData/syOrderDataItem/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.surplusNum").value(5));
        mockMvc.perform(delete("/orderData/syOrderDataItem/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete, the same search finds nothing.
        mockMvc.perform(get("/orderData/syOrderDataItem/lists").header("X-Access-Token", adminToken()).param("itemNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
