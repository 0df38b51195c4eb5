/*
 * Seeds a sales order in the ERP tables with a garment line and a fabric line, a production plan
 * for the order, and a purchase order for the fabric under that plan. It then queries the
 * production schedule endpoints. The list should show only the garment line, with its department
 * and plan code, and the view should show the salesperson and the fabric purchase's outstanding
 * quantity. Further tests look up a stored picture by id, receiving its bytes in Base64, and check
 * that the view refuses a request missing the inventory code.
 */
package org.jeecg.modules.productionScheduleReport.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ProductionScheduleControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /** A sales order with a garment line (category code of six characters) and a fabric line (four). */
    private String seed() {
        // One nanoTime value keys the order, both detail lines (id and id + 1), and the purchase
        // order; prefixed with PL, it also forms the plan code.
        long id = System.nanoTime();
        String so = "SO" + id;
        // The reference rows have fixed codes shared by every seed, so ON DUPLICATE KEY UPDATE
        // lets them be inserted again without a key error.
        jdbc.update("INSERT INTO Department (cDepCode, cDepName) VALUES (?, ?) ON DUPLICATE KEY UPDATE cDepName = VALUES(cDepName)", "D1", "外贸一部");
        jdbc.update("INSERT INTO Person (cPersonCode, cPersonName) VALUES (?, ?) ON DUPLICATE KEY UPDATE cPersonName = VALUES(cPersonName)", "P1", "张三");
        jdbc.update("INSERT INTO Customer (cCusCode, cCusName) VALUES (?, ?) ON DUPLICATE KEY UPDATE cCusName = VALUES(cCusName)", "C1", "客户甲");
        // G1 has a six-character category code and a picture; F1 below has a four-character code
        // and no picture.
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cInvCCode, PictureGUID) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE cInvCCode = VALUES(cInvCCode)", "G1", "衬衫", "010101", "PIC1");
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cInvCCode, PictureGUID) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE cInvCCode = VALUES(cInvCCode)", "F1", "面料", "0201", null);
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, dDate, dPreDateBT, cDepCode, cPersonCode, cCusCode, cDefine12) VALUES (?,?,?,?,?,?,?,?)",
                id, so, "2026-03-01", "2026-05-01", "D1", "P1", "C1", "工厂乙");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cSOCode, cInvCode, cFree1, cDefine22, iQuantity, iNatSum) VALUES (?,?,?,?,?,?,?,?)",
                id, id, so, "G1", "红", "K-01", 100, 2500);
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cSOCode, cInvCode, cFree1, cDefine22, iQuantity, iNatSum) VALUES (?,?,?,?,?,?,?,?)",
                id + 1, id, so, "F1", "红", "K-01", 300, 900);
        // The insert relies on mps_plan's column order: plan code first, then the order's ID.
        jdbc.update("INSERT INTO mps_plan VALUES (?, ?)", "PL" + id, id);
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName) VALUES (?, ?) ON DUPLICATE KEY UPDATE cVenName = VALUES(cVenName)", "V1", "布厂丙");
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode) VALUES (?, ?, ?)", id, "PO" + id, "V1");
        // 300 ordered and 280 received leaves 20, the surplus the view test expects.
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, cInvCode, PlanCode, iQuantity, iReceivedQTY) VALUES (?,?,?,?,?,?)",
                id, id, "F1", "PL" + id, 300, 280);
        return so;
    }

    @Test
    void listsTheGarmentLinesOfAnOrderAndShowsTheirPlanWithItsPurchases() throws Exception {
        String so = seed();
        // Rebuilds the seeded plan code by swapping the SO prefix for PL.
        String planCode = "PL" + so.substring(2);
        mockMvc.perform(get("/productionScheduleReport/productionSchedule/list").header("X-Access-Token", adminToken())
                        .param("cSOCode", so))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].cinvName").value("衬衫"))
                .andExpect(jsonPath("$.result.records[0].cdepName").value("外贸一部"))
                .andExpect(jsonPath("$.result.records[0].planCode").value(planCode));

        mockMvc.perform(get("/productionScheduleReport/productionSchedule/getView").header("X-Access-Token", adminToken())
                        .param("soCode", so).param("marCode", "G1").param("itemNumber", "K-01").param("color", "红")
                        .param("planCode", planCode))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.result.cpersonName").value("张三"))
                .andExpect(jsonPath("$.result.productionScheduleCaiGou[0].surplusQty").value(startsWith("20")));
    }

    @Test
    void picturesAreLookedUpByTheirId() throws Exception {
        String guid = "PIC" + System.nanoTime();
        // The bytes 1, 2, 3 encode in Base64 as AQID, which is what the endpoint is expected to
        // return.
        jdbc.update("INSERT INTO AA_Picture VALUES (?, ?)", guid, new byte[]{1, 2, 3});
        mockMvc.perform(get("/productionScheduleReport/productionSchedule/selectPicture").header("X-Access-Token", adminToken())
                        .param("pictureId", guid))
                .andExpect(jsonPath("$[0].pictureId").value(guid))
                .andExpect(jsonPath("$[0].picture").value("AQID"));
    }

    @Test
    void viewRefusesAMissingKey() throws Exception {
        // Only soCode is given, and the first missing key reported is the inventory code.
        mockMvc.perform(get("/productionScheduleReport/productionSchedule/getView").header("X-Access-Token", adminToken())
                        .param("soCode", "SO1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("存货编码不能为空"));
    }
}
