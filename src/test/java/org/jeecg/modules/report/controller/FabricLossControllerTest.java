/*
 * Exercises the fabric loss report routes through MockMvc against rows written straight into the
 * ERP tables with JdbcTemplate. Each test takes one System.nanoTime() value as its key, so its
 * sales order, purchase, outsourcing and stock rows point at each other and not at rows left by
 * earlier runs. The first test checks the report head built for one sales order. The second checks
 * three lookups: the yarn issued to an outsourcing line, the fabric received back from it, and the
 * issue lines of a sales order batch.
 */
package org.jeecg.modules.report.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class FabricLossControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void theReportHeadGathersTheOrdersLinesPeopleAndYarn() throws Exception {
        // One value serves as every primary key and, with a prefix, as every document code, so the
        // joins the report makes line up by construction.
        long id = System.nanoTime();
        String so = "SO" + id;
        jdbc.update("INSERT INTO Person (cPersonCode, cPersonName) VALUES (?,?)", "P" + id, "李四");
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, cPersonCode, cdefine3) VALUES (?,?,?,?)", id, so, "P" + id, "HT-1");
        // Three detail lines carry K-1, K-2 and K-1; the head is expected to name each value once,
        // giving "K-1,K-2".
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id, id, "K-1");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id + 1, id, "K-2");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id + 2, id, "K-1");
        // The purchase order's maker is expected back as planner, and the outsourcing order's
        // maker as makingPeople; both orders reach the sales order through the csocode on their
        // lines.
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cMaker) VALUES (?,?,?)", id, "PO" + id, "王五");
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, csocode, iQuantity) VALUES (?,?,?,300)", id, id, so);
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cMaker) VALUES (?,?,?)", id, "WW" + id, "赵六");
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, csocode) VALUES (?,?,?)", id, id, so);
        jdbc.update("INSERT INTO rdrecords11 (AutoID, ID, csocode, iPrice) VALUES (?,?,?,1200)", id, id, so);

        // number comes from the purchase line's iQuantity of 300, and outboundNumber from the
        // issue line's iPrice of 1200; both come back as strings with six decimals.
        mockMvc.perform(get("/report/FabricLoss/getFabricLossDatas").header("X-Access-Token", adminToken()).param("csocode", so))
                .andExpect(jsonPath("$.result.contractNo").value("HT-1"))
                .andExpect(jsonPath("$.result.cdefine22").value("K-1,K-2"))
                .andExpect(jsonPath("$.result.cpersonName").value("李四"))
                .andExpect(jsonPath("$.result.planner").value("王五"))
                .andExpect(jsonPath("$.result.makingPeople").value("赵六"))
                .andExpect(jsonPath("$.result.number").value("300.000000"))
                .andExpect(jsonPath("$.result.outboundNumber").value("1200.000000"));
    }

    @Test
    void theYarnIssuedToAndReceivedFromAnOutsourcingLineIsListed() throws Exception {
        long id = System.nanoTime();
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName, cVenAbbName) VALUES (?,?,?)", "V" + id, "染厂", "染" + id);
        jdbc.update("INSERT INTO rdrecord11 (ID, cCode, cVenCode) VALUES (?,?,?)", id, "CK" + id, "V" + id);
        // The issue line points at the outsourcing line through iOMoDID, at the sales order
        // through csocode and at the outsourcing order through comcode, so all three lookups below
        // can reach it.
        jdbc.update("INSERT INTO rdrecords11 (AutoID, ID, irowno, cInvCode, cBatch, iQuantity, iPrice, iOMoDID, csocode, comcode) VALUES (?,?,1,'Y1','B1',40,800,?,?,?)",
                id, id, id, "SO" + id, "WW" + id);
        jdbc.update("INSERT INTO RdRecord01 (ID, cCode, cVenCode, cOrderCode) VALUES (?,?,?,?)", id, "RK" + id, "V" + id, "WW" + id);
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, irowno, cInvCode, cBatch, iQuantity, iOMoDID) VALUES (?,?,1,'F1','B1',36,?)", id, id, id);

        // The issue (CK) lookup filters by line id and vendor abbreviation; iunitcost 20 matches
        // the line's iPrice of 800 divided by its iQuantity of 40.
        mockMvc.perform(get("/report/FabricLoss/getFabricOMOrderDataCK").header("X-Access-Token", adminToken())
                        .param("iOMoDID", String.valueOf(id)).param("cVenAbbName", "染" + id))
                .andExpect(jsonPath("$.result[0].ccode").value("CK" + id))
                .andExpect(jsonPath("$.result[0].iunitcost").value(20.0));
        // The receipt (RK) lookup filters by line id and the order code held in cOrderCode, and
        // returns the 36 received.
        mockMvc.perform(get("/report/FabricLoss/getFabricOMOrderDataRK").header("X-Access-Token", adminToken())
                        .param("iOMoDID", String.valueOf(id)).param("cordercode", "WW" + id))
                .andExpect(jsonPath("$.result[0].iquantity").value(36.0));
        // A sales order plus batch B1 finds the issue line and reports its outsourcing order code
        // and the 40 issued.
        mockMvc.perform(get("/report/FabricLoss/getFabricGetPoOrderQTData").header("X-Access-Token", adminToken())
                        .param("csocode", "SO" + id).param("cBatch", "B1"))
                .andExpect(jsonPath("$.result[0].comcode").value("WW" + id))
                .andExpect(jsonPath("$.result[0].iquantity").value(40.0));
        // without the line's id nothing is read
        mockMvc.perform(get("/report/FabricLoss/getFabricOMOrderDataRK").header("X-Access-Token", adminToken()))
                .andExpect(jsonPath("$.result").isEmpty());
    }
}
