/*
 * Runs one failed-document record through add, list by document number, partial edit, read by id,
 * Excel export and delete, all with the admin token. The nanoTime document number keeps each list
 * to this run's record, and the id taken from the list is what edit, read and delete use.
 */
package org.jeecg.modules.documents.failDocument.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SyFailDocumentControllerTest extends ServerTestBase {

    @Test
    void failedDocumentRecordsAreAddedListedEditedExportedAndDeleted() throws Exception {
        // A document number unique to this run.
        String code = "FD" + System.nanoTime();
        mockMvc.perform(post("/failDocument/syFailDocument/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"documentNo\":\"" + code + "\",\"documentType\":\"委外订单\",\"reason\":\"ERP refused\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // Listing by documentNo finds exactly the added record, with its reason.
        String listed = mockMvc.perform(get("/failDocument/syFailDocument/list").header("X-Access-Token", adminToken()).param("documentNo", code))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].reason").value("ERP refused"))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");

        // The edit sends only id and documentStatus.
        mockMvc.perform(put("/failDocument/syFailDocument/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"documentStatus\":\"1\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // The new status is read back by id.
        mockMvc.perform(get("/failDocument/syFailDocument/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.documentStatus").value("1"));
        // The export filtered by document number answers 200 with a file name containing .xls.
        mockMvc.perform(get("/failDocument/syFailDocument/exportXls").header("X-Access-Token", adminToken()).param("documentNo", code))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")));

        // After deleting by id, the list by document number is empty.
        mockMvc.perform(delete("/failDocument/syFailDocument/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/failDocument/syFailDocument/list").header("X-Access-Token", adminToken()).param("documentNo", code))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
