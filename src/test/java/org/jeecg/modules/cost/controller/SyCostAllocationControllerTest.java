/*
 * Drives the cost allocation routes with the admin token. The first test takes one allocation
 * through its whole life by plan number and id: add with child line lists, list, an edit that
 * replaces the lines, approve and withdraw, export and reimport, then delete. The second seeds ERP
 * tables with one linked chain of rows and checks the figures the plan query assembles for a
 * processing unit. Both build plan numbers from System.nanoTime so runs do not see each other's
 * rows.
 */
package org.jeecg.modules.cost.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SyCostAllocationControllerTest extends ServerTestBase {

    /**
     * Used to seed ERP rows and to count and delete allocation rows directly.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void costAllocationsAreAddedWithTheirLinesListedEditedApprovedExportedAndDeleted() throws Exception {
        // A fresh plan number, so listing by planNum finds only this allocation.
        String plan = "JH" + System.nanoTime();
        // One fabric line plus one empty accident line; the other line lists are empty.
        String body = "{\"planNum\":\"" + plan + "\",\"processUnit\":\"一厂\",\"syCostAllocationAccidentList\":[{}],"
                + "\"syCostAllocationCostpayList\":[],\"syCostAllocationFabricList\":[{\"processUnit\":\"一厂\",\"goodsName\":\"棉布\",\"usageQuantity\":12.5}],"
                + "\"syCostAllocationIngredientList\":[],\"syCostAllocationShipdetailList\":[]}";
        mockMvc.perform(post("/cost/syCostAllocation/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true));
        // A new allocation lists with billstatus 1.
        String listed = mockMvc.perform(get("/cost/syCostAllocation/list").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].billstatus").value(1))
                .andReturn().getResponse().getContentAsString();
        // The id assigned on add is read back from the list result.
        String id = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // The fabric line is stored under the allocation's id.
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationFabricByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(1))
                .andExpect(jsonPath("$.result[0].goodsName").value("棉布"));

        // editing replaces the lines
        String edit = "{\"id\":\"" + id + "\",\"planNum\":\"" + plan + "\",\"processUnit\":\"二厂\",\"syCostAllocationAccidentList\":[],"
                + "\"syCostAllocationCostpayList\":[{}],\"syCostAllocationFabricList\":[],\"syCostAllocationIngredientList\":[{\"goodsName\":\"纽扣\"}],"
                + "\"syCostAllocationShipdetailList\":[]}";
        // The edit sends a new processing unit and different line lists.
        mockMvc.perform(put("/cost/syCostAllocation/edit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(edit))
                .andExpect(jsonPath("$.success").value(true));
        // The fabric line is gone because the edit sent an empty fabric list.
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationFabricByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));
        // The ingredient line sent in the edit is now stored.
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationIngredientByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result[0].goodsName").value("纽扣"));
        // The empty accident line from add was removed as well.
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationAccidentByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));

        // approving twice is refused, withdrawing brings it back to saved
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.success").value(true));
        // A second approve is refused with the already-approved message.
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已经是审批状态！"));
        // Approving sets billstatus 2 and keeps the edited processing unit.
        mockMvc.perform(get("/cost/syCostAllocation/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.billstatus").value(2))
                .andExpect(jsonPath("$.result.processUnit").value("二厂"));
        // The first withdraw answers 单据已弃审！; the second reports that the document is already
        // saved.
        mockMvc.perform(get("/cost/syCostAllocation/dApproveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已弃审！"));
        mockMvc.perform(get("/cost/syCostAllocation/dApproveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("单据已经是保存状态！"));

        // The export by plan number is an attachment whose file name contains .xls; its bytes are
        // sent back as the import file.
        byte[] workbook = mockMvc.perform(get("/cost/syCostAllocation/exportXls").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")))
                .andReturn().getResponse().getContentAsByteArray();
        // the exported allocation comes in again as a new one
        HttpHeaders headers = new HttpHeaders();
        // The import is a multipart form carrying the admin token.
        headers.set("X-Access-Token", adminToken());
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Giving the resource a file name makes the part go out as a file named cost.xls.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "cost.xls";
            }
        });
        // The import goes over real HTTP to the server on the test's port.
        String imported = new RestTemplate().postForObject("http://127.0.0.1:" + port + "/cost/syCostAllocation/importExcel",
                new HttpEntity<>(form, headers), String.class);
        // The response body is the assertion message, so a failed import shows what the server
        // said.
        assertEquals("文件导入成功！数据行数:1", JSONObject.parseObject(imported).getString("message"), imported);
        // The import adds a second allocation with the same plan number instead of updating the
        // first.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM sy_cost_allocation WHERE plan_num = ?", Integer.class, plan));
        // The imported copy is removed so that only the original, known by id, is left for delete.
        jdbc.update("DELETE FROM sy_cost_allocation WHERE plan_num = ? AND id <> ?", plan, id);

        mockMvc.perform(delete("/cost/syCostAllocation/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After delete the plan lists nothing.
        mockMvc.perform(get("/cost/syCostAllocation/list").header("X-Access-Token", adminToken()).param("planNum", plan))
                .andExpect(jsonPath("$.result.total").value(0));
        // Delete also removed the allocation's ingredient line.
        mockMvc.perform(get("/cost/syCostAllocation/querySyCostAllocationIngredientByMainId").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.length()").value(0));
        // a plan that was never saved cannot be approved
        mockMvc.perform(get("/cost/syCostAllocation/approveByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan))
                .andExpect(jsonPath("$.message").value("数据未保存,不能操作！"));
    }

    @Test
    void aPlansFiguresAreReadFromTheErpByProcessingUnit() throws Exception {
        // The remainder keeps n to at most twelve digits; the same n is the numeric key of every
        // seeded row and the suffix of every code, so the rows join one another and not other
        // runs' rows.
        long n = System.nanoTime() % 1000000000000L;
        String plan = "JH" + n;
        // The person's name reaches exportSales through the sales order's person code.
        jdbc.update("INSERT INTO Person (cPersonCode, cPersonName) VALUES (?,?)", "P" + n, "外销甲");
        // The vendor name, made unique with n, is what processUnit returns.
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName) VALUES (?,?)", "V" + n, "一厂" + n);
        // The ordered goods' name becomes poStyleNum.
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cInvCCode) VALUES (?,?,?)", "G" + n, "衬衫", "1901");
        // The fabric has a different class code from the goods; the result expects it among fabric
        // lines and not among ingredients.
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cInvCCode) VALUES (?,?,?)", "F" + n, "棉布" + n, "0301");
        // The sales order code becomes garmentContractno.
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, cPersonCode) VALUES (?,?,?)", n, "SO" + n, "P" + n);
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cInvCode) VALUES (?,?,?)", n, n, "G" + n);
        // The outsourcing order is found by the plan number with "-1" appended and names the
        // vendor.
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cState) VALUES (?,?,?,1)", n, plan + "-1", "V" + n);
        // isosid ties the outsourcing line to the sales order detail.
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, isosid) VALUES (?,?,?,?)", n, n, "G" + n, n);
        // fabric issued to the outsourcing line (90) out of a purchased batch (100)
        jdbc.update("INSERT INTO rdrecords11 (AutoID, ID, cInvCode, cBatch, iQuantity, iOMoDID) VALUES (?,?,?,?,90,?)", n, n, "F" + n, "B" + n, n);
        // The receipt's source is a purchase order.
        jdbc.update("INSERT INTO RdRecord01 (ID, cCode, cSource) VALUES (?,?,?)", n, "RK" + n, "采购订单");
        // The same batch was received in quantity 100, which becomes planQuantity.
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, cInvCode, cBatch, cPOID, iQuantity) VALUES (?,?,?,?,?,100)", n, n, "F" + n, "B" + n, "PO" + n);

        // The 90 issued to the outsourcing line becomes usageQuantity of the unit's first fabric
        // line.
        mockMvc.perform(get("/cost/syCostAllocation/queryByPlanNum").header("X-Access-Token", adminToken()).param("plannum", plan).param("type", "query"))
                .andExpect(jsonPath("$.result.poStyleNum").value("衬衫"))
                .andExpect(jsonPath("$.result.exportSales").value("外销甲"))
                .andExpect(jsonPath("$.result.garmentContractno").value("SO" + n))
                .andExpect(jsonPath("$.result.processUnit").value("一厂" + n))
                .andExpect(jsonPath("$.result.processUnitList[0].syCostAllocationFabricList[0].goodsName").value("棉布" + n))
                .andExpect(jsonPath("$.result.processUnitList[0].syCostAllocationFabricList[0].usageQuantity").value(90.0))
                .andExpect(jsonPath("$.result.processUnitList[0].syCostAllocationFabricList[0].planQuantity").value(100.0))
                // the fabric is no ingredient
                .andExpect(jsonPath("$.result.processUnitList[0].syCostAllocationIngredientList.length()").value(0));
    }
}
