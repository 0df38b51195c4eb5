/*
 * Walks one cost allocation summary through add, list, audit, edit, export and delete. The record
 * is found by a plan number built from nanoTime, and the list response supplies the generated id
 * that every later call uses. checkState is expected to change only auditState. edit changes the
 * plan number, and the export and final listing filter on the new value.
 */
package org.jeecg.modules.scas.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SyCostAllocationSummaryControllerTest extends ServerTestBase {

    @Test
    void summariesAreAddedListedAuditedExportedAndDeleted() throws Exception {
        String plan = "JH" + System.nanoTime();
        mockMvc.perform(post("/scas/syCostAllocationSummary/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"planNum\":\"" + plan + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // A new summary is expected to start with auditState "0".
        String listed = mockMvc.perform(get("/scas/syCostAllocationSummary/list").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].auditState").value("0"))
                .andReturn().getResponse().getContentAsString();
        // The id is read from the first list record with fastjson; the total of 1 asserted above
        // makes sure that record exists.
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");

        // only the audit state changes
        mockMvc.perform(put("/scas/syCostAllocationSummary/checkState").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"auditState\":\"1\",\"planNum\":\"X\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // planNum still holds the original value, so the X sent along with checkState did not take
        // effect.
        mockMvc.perform(get("/scas/syCostAllocationSummary/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.auditState").value("1"))
                .andExpect(jsonPath("$.result.planNum").value(plan));
        // edit appends B to the plan number; the export and the last list search for that new
        // value.
        mockMvc.perform(put("/scas/syCostAllocationSummary/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"planNum\":\"" + plan + "B\"}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/scas/syCostAllocationSummary/exportXls").header("X-Access-Token", adminToken()).param("planNum", plan + "B"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")));

        mockMvc.perform(delete("/scas/syCostAllocationSummary/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete, the renamed plan number matches nothing.
        mockMvc.perform(get("/scas/syCostAllocationSummary/list").header("X-Access-Token", adminToken()).param("planNum", plan + "B"))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
