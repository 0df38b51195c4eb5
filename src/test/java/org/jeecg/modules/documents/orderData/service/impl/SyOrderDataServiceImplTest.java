/*
 * Calls doQuerySyOrder directly after seeding the data plan row and the ERP tables SO_SOMain,
 * SO_SODetails and Customer, then reads the results from sy_order_data and sy_order_data_item. The
 * plan's pk_org "one:901" gives the account "901". Both the order id and the line id come out as
 * "901" followed by the ERP row number. The first test checks that an order verified after the
 * plan's last_time comes in with its customer name and line. The second checks that one verified
 * an hour before last_time, on the same day, is not pulled.
 */
package org.jeecg.modules.documents.orderData.service.impl;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.documents.orderData.service.ISyOrderDataService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The scheduled sales order pull: the ERP's orders verified since the data plan's last time come in
 * as order data with their lines, under ids prefixed by the account.
 */
class SyOrderDataServiceImplTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ISyOrderDataService orderDataService;

    @Test
    void verifiedSalesOrdersComeInWithTheirLines() {
        // n is kept to at most 12 digits and used both as the numeric ERP id and, after "901", as
        // the expected local id.
        long n = System.nanoTime() % 1000000000000L;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Removes any earlier plan, so the one inserted next is the only plan the pull can read.
        jdbc.update("DELETE FROM dxp_data_plan WHERE code = 'senYu_syOrder'");
        // the pull takes every order verified after the plan's last time, so orders of earlier runs are closed
        jdbc.update("UPDATE SO_SOMain SET iStatus = 0 WHERE iStatus = 1");
        // last_time is 86400000 ms (24 hours) before now, so the order verified at now falls after
        // it.
        jdbc.update("INSERT INTO dxp_data_plan (id, code, pk_org, last_time) VALUES (?,?,?,?)",
                "S" + n, "senYu_syOrder", "one:901", new Timestamp(now.getTime() - 86400000L));
        // The customer code links the order to a full name, which the pull copies into
        // customer_name rather than the abbreviation.
        jdbc.update("INSERT INTO Customer (cCusCode, cCusName, cCusAbbName) VALUES (?,?,?)", "C" + n, "客户甲有限公司", "客户甲");
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, cCusCode, iStatus, dverifysystime) VALUES (?,?,?,1,?)", n, "SO" + n, "C" + n, now);
        // AutoID, iSOsID and ID are all n, so the line's local id is also "901"+n. cDefine22
        // becomes item_number, cInvCode becomes inventory_code, and iQuantity 120 becomes
        // surplus_num.
        jdbc.update("INSERT INTO SO_SODetails (iSOsID, AutoID, ID, cInvCode, cDefine22, iQuantity) VALUES (?,?,?,?,?,?)",
                n, n, n, "G" + n, "K-01", 120);

        orderDataService.doQuerySyOrder();

        Map<String, Object> order = jdbc.queryForMap("SELECT order_number, account, customer_name FROM sy_order_data WHERE id = ?", "901" + n);
        assertEquals("SO" + n, order.get("order_number"));
        assertEquals("901", order.get("account"));
        assertEquals("客户甲有限公司", order.get("customer_name"));
        Map<String, Object> line = jdbc.queryForMap("SELECT sy_order_data_id, item_number, inventory_code, surplus_num FROM sy_order_data_item WHERE id = ?", "901" + n);
        assertEquals("901" + n, line.get("sy_order_data_id"));
        assertEquals("K-01", line.get("item_number"));
        assertEquals("G" + n, line.get("inventory_code"));
        // compareTo ignores scale, so 120 and 120.00 both pass.
        assertEquals(0, new java.math.BigDecimal("120").compareTo((java.math.BigDecimal) line.get("surplus_num")));
    }

    @Test
    void anOrderVerifiedEarlierOnTheLastRunsDayStaysOut() {
        long n = System.nanoTime() % 1000000000000L;
        // Yesterday at 12:00. The order below is verified at 11:00 on that same day, so only a
        // comparison of the full time, not just the date, excludes it.
        LocalDateTime lastTime = LocalDate.now().minusDays(1).atTime(12, 0);
        jdbc.update("DELETE FROM dxp_data_plan WHERE code = 'senYu_syOrder'");
        jdbc.update("UPDATE SO_SOMain SET iStatus = 0 WHERE iStatus = 1");
        jdbc.update("INSERT INTO dxp_data_plan (id, code, pk_org, last_time) VALUES (?,?,?,?)", "S" + n, "senYu_syOrder", "one:901", Timestamp.valueOf(lastTime));
        // Only the header is seeded; no customer or lines are needed to show the order is skipped.
        jdbc.update("INSERT INTO SO_SOMain (ID, cSOCode, iStatus, dverifysystime) VALUES (?,?,1,?)", n, "SO" + n, Timestamp.valueOf(lastTime.minusHours(1)));

        orderDataService.doQuerySyOrder();

        // No order was written under the prefixed id.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sy_order_data WHERE id = ?", Integer.class, "901" + n));
    }
}
