package org.jeecg.modules.cost.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SyCostAllocationControllerTest extends ServerTestBase {

    @Test
    void costAllocationsAreAddedWithTheirLinesListedEditedApprovedExportedAndDeleted() throws Exception {
        String plan = "JH" + System.nanoTime();
        String body = "{\"planNum\":\"" + plan + "\",\"processUnit\":\"一厂\",\"syCostAllocationAccidentList\":[{}],"
                + "\"syCostAllocationCostpayList\":[],\"syCostAllocationFabricList\":[{\"processUnit\":\"一厂\",\"goodsName\":\"棉布\",\"usageQuantity\":12.5}],"
                + "\"syCostAllocationIngredientList\":[],\"syCostAllocationShipdetailList\":[]}";
        mockMvc.perform(post("/cost/syCostAllocation/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true));
        String listed = mockMvc.perform(get("/cost/syCostAllocation/list").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].billstatus").value(1))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationFabricByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(1))
                .andExpect(jsonPath("$.result[0].goodsName").value("棉布"));

        // editing replaces the lines
        String edit = "{\"id\":\"" + id + "\",\"planNum\":\"" + plan + "\",\"processUnit\":\"二厂\",\"syCostAllocationAccidentList\":[],"
                + "\"syCostAllocationCostpayList\":[{}],\"syCostAllocationFabricList\":[],\"syCostAllocationIngredientList\":[{\"goodsName\":\"纽扣\"}],"
                + "\"syCostAllocationShipdetailList\":[]}";
        mockMvc.perform(put("/cost/syCostAllocation/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(edit))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationFabricByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationIngredientByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result[0].goodsName").value("纽扣"));
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationAccidentByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));

        // approving twice is refused, withdrawing brings it back to saved
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已经是审批状态！"));
        mockMvc.perform(get("/cost/syCostAllocation/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.billstatus").value(2))
                .andExpect(jsonPath("$.result.processUnit").value("二厂"));
        mockMvc.perform(get("/cost/syCostAllocation/dApproveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已弃审！"));
        mockMvc.perform(get("/cost/syCostAllocation/dApproveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已经是保存状态！"));

        mockMvc.perform(get("/cost/syCostAllocation/exportXls").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")));

        mockMvc.perform(delete("/cost/syCostAllocation/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/cost/syCostAllocation/list").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(jsonPath("$.result.total").value(0));
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationIngredientByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));
        // a plan that was never saved cannot be approved
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("数据未保存,不能操作！"));
    }
}
