/*
 * Checks the sales order report in two forms: a paged list of lines for one department within a
 * year-month range, and per-department totals over the same range. The test inserts one order
 * inside the range and one outside it with JdbcTemplate, and expects only the first to count.
 */
package org.jeecg.modules.report.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SoSoDetailsControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void salesOrderReportListsTheLinesOfTheMonthsAndSumsThemByDepartment() throws Exception {
        long id = System.nanoTime();
        // nanoTime modulo 10^11 has at most 11 digits, so the department code stays at most 12
        // characters and still differs between runs.
        String dep = "D" + (id % 100000000000L);
        jdbc.update("INSERT INTO Department (cDepCode, cDepName) VALUES (?, ?)", dep, dep);
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, dDate, cDepCode) VALUES (?,?,?,?)", id, "SO" + id, "2026-04-10", dep);
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, iQuantity, iNatUnitPrice, iNatSum) VALUES (?,?,?,?,?)", id, id, 10, 2.1234567, 21.23456);
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, iQuantity, iNatUnitPrice, iNatSum) VALUES (?,?,?,?,?)", id + 1, id, 5, 2.001, 10.005);
        // a month outside the range
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, dDate, cDepCode) VALUES (?,?,?,?)", id + 1, "SO" + id + 1, "2026-06-01", dep);
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, ID, iQuantity, iNatSum) VALUES (?,?,?,?)", id + 2, id + 1, 7, 70);

        // Only the two April lines count, so total is 2. The first record's money is 21.23456
        // rounded to 21.23, and its unit price is 2.1234567 rounded to 2.12346.
        mockMvc.perform(get("/report/soSoDetails/getSO_SOMainReport").header("X-Access-Token", adminToken())
                        .param("vendorType", "外部").param("department", dep)
                        .param("startYearMonth", "2026-04").param("endYearMonth", "2026-05"))
                .andExpect(jsonPath("$.result.total").value(2))
                .andExpect(jsonPath("$.result.records[0].inatMoney").value(21.23))
                .andExpect(jsonPath("$.result.records[0].inatUnitPrice").value(2.12346));

        // The department row sums the two April lines: quantity 10 + 5 = 15, and money 21.23456 +
        // 10.005 = 31.23956, rounded to 31.24. The June line's 7 and 70 stay out.
        mockMvc.perform(get("/report/soSoDetails/QuerySO_SOMainReportBydepartment").header("X-Access-Token", adminToken())
                        .param("vendorType", "内部").param("department", dep).param("startYearMonth", "2026-04").param("endYearMonth", "2026-05"))
                .andExpect(jsonPath("$.result[0].department").value(dep))
                .andExpect(jsonPath("$.result[0].iquantity").value(15.0))
                .andExpect(jsonPath("$.result[0].inatMoney").value(31.24));
    }
}
