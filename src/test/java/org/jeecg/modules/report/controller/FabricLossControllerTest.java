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
        long id = System.nanoTime();
        String so = "SO" + id;
        jdbc.update("INSERT INTO Person (cPersonCode, cPersonName) VALUES (?,?)", "P" + id, "李四");
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, cPersonCode, cdefine3) VALUES (?,?,?,?)", id, so, "P" + id, "HT-1");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id, id, "K-1");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id + 1, id, "K-2");
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, cDefine22) VALUES (?,?,?)", id + 2, id, "K-1");
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cMaker) VALUES (?,?,?)", id, "PO" + id, "王五");
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, csocode, iQuantity) VALUES (?,?,?,300)", id, id, so);
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cMaker) VALUES (?,?,?)", id, "WW" + id, "赵六");
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, csocode) VALUES (?,?,?)", id, id, so);
        jdbc.update("INSERT INTO rdrecords11 (AutoID, ID, csocode, iPrice) VALUES (?,?,?,1200)", id, id, so);

        mockMvc.perform(get("/report/FabricLoss/getFabricLossDatas").header("X-Access-Token", adminToken()).param("csocode", so))
                .andExpect(jsonPath("$.result.contractNo").value("HT-1"))
                .andExpect(jsonPath("$.result.cdefine22").value("K-1,K-2"))
                .andExpect(jsonPath("$.result.cpersonName").value("李四"))
                .andExpect(jsonPath("$.result.planner").value("王五"))
                .andExpect(jsonPath("$.result.makingPeople").value("赵六"))
                .andExpect(jsonPath("$.result.number").value("300.000000"))
                .andExpect(jsonPath("$.result.outboundNumber").value("1200.000000"));
    }
}
