/*
 * Runs a data plan record through add, list by code, edit, queryById, Excel export and delete as
 * the admin. A code of 'plan_' plus the nanosecond clock keeps this run's list to one record. The
 * record's id is read from that list, because add's reply is checked only for success.
 */
package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class DxpDataPlanControllerTest extends ServerTestBase {

    @Test
    void dataPlanRecordsAreAddedListedEditedExportedAndDeleted() throws Exception {
        String code = "plan_" + System.nanoTime();
        mockMvc.perform(post("/openApi/dxpDataPlan/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"code\":\"" + code + "\",\"itemIp\":\"http://127.0.0.1:1\",\"itemUrl\":\"/token\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // The item URL is checked so that the edit below can be seen as a real change of it.
        String listed = mockMvc.perform(get("/openApi/dxpDataPlan/list").header("X-Access-Token", adminToken()).param("code", code))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].itemUrl").value("/token"))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");

        mockMvc.perform(put("/openApi/dxpDataPlan/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"itemUrl\":\"/token2\"}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/openApi/dxpDataPlan/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.itemUrl").value("/token2"));
        // Only the OK status and a Content-Disposition header naming an .xls file are checked, not
        // the file's contents.
        mockMvc.perform(get("/openApi/dxpDataPlan/exportXls").header("X-Access-Token", adminToken()).param("code", code))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")));

        mockMvc.perform(delete("/openApi/dxpDataPlan/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete, the same code lists a total of 0.
        mockMvc.perform(get("/openApi/dxpDataPlan/list").header("X-Access-Token", adminToken()).param("code", code))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
