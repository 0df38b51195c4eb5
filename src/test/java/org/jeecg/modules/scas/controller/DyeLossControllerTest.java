/*
 * Checks the dye loss list, the per-supplier summary and the export. The test inserts an
 * outsourcing order with two colour lines and expects the loss rate as the percentage of issued
 * quantity that did not come back.
 */
package org.jeecg.modules.scas.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class DyeLossControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void dyeLossIsTheShareOfIssuedMaterialThatDidNotComeBack() throws Exception {
        long id = System.nanoTime();
        // nanoTime modulo 10^11 plus the prefix keeps the vendor code at most 12 characters and
        // still unique per run.
        String ven = "V" + (id % 100000000000L);
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName, cVCCode) VALUES (?,?,?)", ven, "染厂" + ven, "0105");
        // The inventory code F1 is shared across runs; the MySQL ON DUPLICATE KEY UPDATE form lets
        // the insert succeed when the row already exists.
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cInvCCode, PictureGUID) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE cInvName = VALUES(cInvName)", "F1", "面料", "0201", null);
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode) VALUES (?, ?, ?)", id, "WW" + id, ven);
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, cFree1, iQuantity, iReceivedQTY, iMaterialSendQty) VALUES (?,?,?,?,?,?,?)",
                id, id, "F1", "蓝", 100, 95, 100);
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, cFree1, iQuantity, iReceivedQTY, iMaterialSendQty) VALUES (?,?,?,?,?,?,?)",
                id + 1, id, "F1", "红", 50, 45, 50);

        // Filtering by order code and colour leaves only the first line, so (100 − 95) / 100 gives
        // a rate of 5.0.
        mockMvc.perform(get("/scas/dyeLoss/list").header("X-Access-Token", adminToken()).param("code", "WW" + id).param("color", "蓝"))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].dyeLossRate").value(5.0));
        // by material for one supplier: (150 - 140) / 150
        mockMvc.perform(get("/scas/dyeLoss/vendor").header("X-Access-Token", adminToken()).param("venName", "染厂" + ven))
                .andExpect(jsonPath("$.result[0].cinvCode").value("F1"))
                .andExpect(jsonPath("$.result[0].dyeLossRate").value(6.67));
        // The export is checked only for status 200 and an .xls name in Content-Disposition, not
        // for its contents.
        mockMvc.perform(get("/scas/dyeLoss/excel").header("X-Access-Token", adminToken()))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString(".xls")));
    }
}
