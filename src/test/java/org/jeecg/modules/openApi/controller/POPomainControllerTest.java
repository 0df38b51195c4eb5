package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.jeecg.ServerTestBase;
import org.jeecg.stubs.senyu.WarehouseErpStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The purchase order push: audited orders of the ERP go, with their lines, to the warehouse system
 * named by the data plan rows (a local HTTP server of the test that reads what was pushed, or the
 * stand-in), and a refusal it answers is kept as a fail document.
 */
class POPomainControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void auditedOrdersArePushedAndARefusalIsKept() throws Exception {
        List<JSONObject> pushed = new CopyOnWriteArrayList<>();
        List<String> auth = new CopyOnWriteArrayList<>();
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        HttpServer wms = wms(n, new Timestamp(now.getTime() - 1000), pushed, auth, order -> "{\"payload\":{\"code\":\"E\",\"message\":\"供应商未同步\",\"accId\":\""
                + order.getString("accId") + "\",\"type\":\"STANDARD_PO\",\"poNum\":\"" + order.getString("poNum") + "\",\"date\":\"2026-12-15\"}}");
        try {
            String code = "PO" + n;
            jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode, cState, iverifystateex, cAuditTime) VALUES (?,?,?,1,2,?)",
                    n, code, "V" + n, now);
            jdbc.update("INSERT INTO PO_Podetails (ID, POID, iVouchRowNo, cInvCode, iQuantity, iMoney, iSum) VALUES (?,?,1,?,10,100,113)", n, n, "C" + n);
            jdbc.update("INSERT INTO PO_Podetails (ID, POID, iVouchRowNo, cInvCode, iQuantity, iMoney, iSum) VALUES (?,?,2,?,5,50,56.5)", n + 1, n, "C" + n);

            mockMvc.perform(post("/openApi/poMain/QueryPoMain").header("X-Access-Token", adminToken()).param("time", "2026-12-15 08:00:00"));

            JSONObject order = pushed.stream().filter(o -> code.equals(o.getString("poNum"))).findFirst().orElseThrow();
            assertEquals("Bearer T1", auth.get(0));
            assertEquals("STANDARD_PO", order.getString("poType"));
            // the order's sums are those of its lines
            assertEquals(0, new java.math.BigDecimal("169.5").compareTo(order.getBigDecimal("totalAmount")));
            assertEquals(0, new java.math.BigDecimal("150").compareTo(order.getBigDecimal("exTaxAmount")));
            assertEquals(2, order.getJSONArray("poLineList").size());
            // the refusal is kept, and the next run starts from the time of this one
            assertEquals("供应商未同步", jdbc.queryForObject("SELECT reason FROM sy_fail_document WHERE document_no = ?", String.class, code));
            assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_poMain'", Timestamp.class)
                    .toString().startsWith("2026-12-15 08:00:00"));
        } finally {
            wms.stop(0);
        }
    }

    @Test
    void aLineWithoutSumsIsPushedWithZeroAmounts() throws Exception {
        List<JSONObject> pushed = new CopyOnWriteArrayList<>();
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        HttpServer wms = wms(n, new Timestamp(now.getTime() - 1000), pushed, new CopyOnWriteArrayList<>(),
                order -> "{\"payload\":{\"code\":\"S\",\"accId\":\"" + order.getString("accId") + "\",\"type\":\"STANDARD_PO\"}}");
        try {
            String code = "PO" + n;
            jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode, cState, iverifystateex, cAuditTime) VALUES (?,?,?,1,2,?)",
                    n, code, "V" + n, now);
            jdbc.update("INSERT INTO PO_Podetails (ID, POID, iVouchRowNo, cInvCode, iQuantity) VALUES (?,?,1,?,10)", n, n, "C" + n);

            mockMvc.perform(post("/openApi/poMain/QueryPoMain").header("X-Access-Token", adminToken()).param("time", "2026-12-15 08:00:00"));

            JSONObject order = pushed.stream().filter(o -> code.equals(o.getString("poNum"))).findFirst().orElseThrow();
            assertEquals(0, java.math.BigDecimal.ZERO.compareTo(order.getBigDecimal("totalAmount")));
            assertEquals(1, order.getJSONArray("poLineList").size());
        } finally {
            wms.stop(0);
        }
    }

    @Test
    void anOrderNumberWithAQuoteIsPushedWithItsLines() throws Exception {
        List<JSONObject> pushed = new CopyOnWriteArrayList<>();
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        HttpServer wms = wms(n, new Timestamp(now.getTime() - 1000), pushed, new CopyOnWriteArrayList<>(),
                order -> "{\"payload\":{\"code\":\"S\",\"accId\":\"" + order.getString("accId") + "\",\"type\":\"STANDARD_PO\"}}");
        try {
            String code = "O'" + n;
            jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode, cState, iverifystateex, cAuditTime) VALUES (?,?,?,1,2,?)",
                    n, code, "V" + n, now);
            jdbc.update("INSERT INTO PO_Podetails (ID, POID, iVouchRowNo, cInvCode, iQuantity, iMoney, iSum) VALUES (?,?,1,?,10,100,113)", n, n, "C" + n);

            mockMvc.perform(post("/openApi/poMain/QueryPoMain").header("X-Access-Token", adminToken()).param("time", "2026-12-15 08:00:00"));

            JSONObject order = pushed.stream().filter(o -> code.equals(o.getString("poNum"))).findFirst().orElseThrow();
            assertEquals(code, order.getJSONArray("poLineList").getJSONObject(0).getString("poNum"));
            assertEquals(0, new java.math.BigDecimal("113").compareTo(order.getBigDecimal("totalAmount")));
        } finally {
            wms.stop(0);
        }
    }

    @Test
    void theWarehouseSystemRefusesAnOrderWithoutItsSupplier() throws Exception {
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        OrderPushWarehouse.plans(jdbc, n, "senYu_poMain", WarehouseErpStandInSupport.host(), "/wms/token", "/wms/order", "P" + n, new Timestamp(now.getTime() - 1000));
        String code = "PO" + n;
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cState, iverifystateex, cAuditTime) VALUES (?,?,1,2,?)", n, code, now);
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, iVouchRowNo, cInvCode, iQuantity) VALUES (?,?,1,?,10)", n, n, "C" + n);

        mockMvc.perform(post("/openApi/poMain/QueryPoMain").header("X-Access-Token", adminToken()).param("time", "2026-12-15 09:00:00"));

        assertEquals("缺少供应商编码", jdbc.queryForObject("SELECT reason FROM sy_fail_document WHERE document_no = ? AND document_type = '采购订单'",
                String.class, code));
        assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_poMain'", Timestamp.class)
                .toString().startsWith("2026-12-15 09:00:00"));
    }

    private HttpServer wms(long n, Timestamp lastTime, List<JSONObject> pushed, List<String> auth, Function<JSONObject, String> answer) throws IOException {
        return OrderPushWarehouse.start(jdbc, n, "senYu_poMain", "/po", "P" + n, lastTime, pushed, auth, answer);
    }
}
