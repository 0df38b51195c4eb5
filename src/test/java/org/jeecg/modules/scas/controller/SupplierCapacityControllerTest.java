/*
 * Checks the supplier capacity list and its three exports. The test inserts one purchase order
 * line and one outsourcing order line for the same vendor code, due in March and April. It then
 * queries the list with filters for order type and date range.
 */
package org.jeecg.modules.scas.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

class SupplierCapacityControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void purchaseAndOutsourcingLinesOfASupplierAreListedByMonthAndExported() throws Exception {
        long id = System.nanoTime();
        String ven = "V" + (id % 100000000000L);
        // Both orders share vendor and department, and each of their lines is listed as its own
        // record.
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode, cDepCode) VALUES (?,?,?,?)", id, "PO" + id, ven, "D1");
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, cInvCode, PlanCode, iQuantity, iReceivedQTY, dArriveDate) VALUES (?,?,?,?,?,?,?)",
                id, id, "F1", "PL" + id, 100, 40, "2026-03-10");
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cDepCode) VALUES (?,?,?,?)", id, "WW" + id, ven, "D1");
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, PlanCode, iQuantity, iReceivedQTY, dArriveDate) VALUES (?,?,?,?,?,?,?)",
                id, id, "F1", "PL" + id, 30, 30, "2026-04-02");

        // With no other filters both lines are listed.
        mockMvc.perform(get("/scas/supplierCapacity/list").header("X-Access-Token", adminToken()).param("venName", ven))
                .andExpect(jsonPath("$.result.total").value(2));
        // orderType 2 with a start date of April 1 leaves only the outsourcing line due April 2.
        // That line is reported with its order code and arriveMonth 4.
        mockMvc.perform(get("/scas/supplierCapacity/list").header("X-Access-Token", adminToken()).param("venName", ven)
                        .param("orderType", "2").param("startDate", "2026-04-01"))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].csrccode").value("WW" + id))
                .andExpect(jsonPath("$.result.records[0].arriveMonth").value(4));
        // An end date of March 1 falls before both arrival dates (March 10 and April 2), so
        // nothing is listed.
        mockMvc.perform(get("/scas/supplierCapacity/list").header("X-Access-Token", adminToken()).param("venName", ven)
                        .param("endDate", "2026-03-01"))
                .andExpect(jsonPath("$.result.total").value(0));
        // Each of the three exports is checked for status 200 and an .xls attachment name only.
        for (String export : new String[]{"excel1", "excel2", "excel3"}) {
            mockMvc.perform(get("/scas/supplierCapacity/" + export).header("X-Access-Token", adminToken()))
                    .andExpect(status().isOk())
                    .andExpect(header().string("Content-Disposition", containsString(".xls")));
        }
    }
}
