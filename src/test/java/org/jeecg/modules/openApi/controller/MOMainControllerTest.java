/*
 * Calls the order push endpoint QueryMoMain against seeded order, line and material tables and
 * checks what reached the warehouse side. In the first test, OrderPushWarehouse.start runs a local
 * HTTP server that records each pushed order and each Authorization header into the two lists,
 * then answers with a refusal built from the order. In the second test, OrderPushWarehouse.plans
 * writes plan rows pointing at WarehouseErpStandInSupport's host, and the push is called without a
 * time. Both tests then read sy_fail_document and the plan row's last_time.
 */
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
 * The outsourcing order push: verified orders of the ERP go, with their lines and materials, to the
 * warehouse system named by the data plan rows (a local HTTP server of the test that reads what was
 * pushed, or the stand-in), and a refusal it answers is kept as a fail document.
 */
class MOMainControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void verifiedOrdersArePushedAndARefusalIsKept() throws Exception {
        // Copy-on-write lists are used because the server handles requests on its own threads,
        // while the test thread reads the lists after the call.
        List<JSONObject> pushed = new CopyOnWriteArrayList<>();
        List<String> auth = new CopyOnWriteArrayList<>();
        // The nanosecond clock supplies this run's order id, both line ids (n and n plus 1) and
        // the vendor, inventory and material codes.
        long n = System.nanoTime();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The answer echoes the order's accId and poNum with code 'E' and a message, and the test
        // expects that message as the stored fail reason. The plan's last time is set one second
        // before the order's verify time, so the order comes after it.
        HttpServer wms = wms(n, new Timestamp(now.getTime() - 1000), pushed, auth, order -> "{\"payload\":{\"code\":\"E\",\"message\":\"供应商未同步\",\"accId\":\""
                + order.getString("accId") + "\",\"type\":\"SUBCONTRACTOR_PO\",\"poNum\":\"" + order.getString("poNum") + "\",\"date\":\"2026-12-15\"}}");
        try {
            String code = "MO" + n;
            jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cState, iVerifyStateNew, dVerifyTime, dCreateTime) VALUES (?,?,?,1,2,?,?)",
                    n, code, "V" + n, now, now);
            // Two lines make up the order: 10 items at 100 before tax and 113 with tax, and 5
            // items at 50 and 56.5. The order totals are therefore 169.5 and 150.
            jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, iVouchRowNo, cInvCode, iQuantity, iMoney, iSum) VALUES (?,?,1,?,10,100,113)",
                    n, n, "C" + n);
            jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, iVouchRowNo, cInvCode, iQuantity, iMoney, iSum) VALUES (?,?,2,?,5,50,56.5)",
                    n + 1, n, "C" + n);
            // The material belongs to the first line (MoDetailsID n), so it appears under
            // poLineList[0].
            jdbc.update("INSERT INTO OM_MOMaterials (MOMaterialsID, MoDetailsID, cInvCode, iQuantity) VALUES (?,?,?,20)", n, n, "F" + n);

            mockMvc.perform(post("/openApi/moMain/QueryMoMain").header("X-Access-Token", adminToken()).param("time", "2026-12-15 08:00:00"));

            // orElseThrow fails the test if no pushed order carries this run's code.
            JSONObject order = pushed.stream().filter(o -> code.equals(o.getString("poNum"))).findFirst().orElseThrow();
            assertEquals("Bearer T1", auth.get(0));
            assertEquals("001", order.getString("accId"));
            // the order's sums are those of its lines, each line carries its materials
            assertEquals(0, new java.math.BigDecimal("169.5").compareTo(order.getBigDecimal("totalAmount")));
            assertEquals(0, new java.math.BigDecimal("150").compareTo(order.getBigDecimal("exTaxAmount")));
            assertEquals(2, order.getJSONArray("poLineList").size());
            assertEquals("F" + n, order.getJSONArray("poLineList").getJSONObject(0).getJSONArray("outSourceList").getJSONObject(0).getString("customerItemCode"));
            // the refusal is kept, and the next run starts from the time of this one
            assertEquals("供应商未同步", jdbc.queryForObject("SELECT reason FROM sy_fail_document WHERE document_no = ?", String.class, code));
            // The plan's last_time must equal the time parameter the run was given, not the clock.
            assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_moMain'", Timestamp.class)
                    .toString().startsWith("2026-12-15 08:00:00"));
        } finally {
            // The server is stopped in finally with no delay, so a failed assertion does not leave
            // it running.
            wms.stop(0);
        }
    }

    @Test
    void anOrderPushedWithoutATimeMovesTheLastTime() throws Exception {
        long n = System.nanoTime();
        long start = System.currentTimeMillis();
        // The plan's last time is a minute before the order's verify time, so the order falls
        // after it.
        OrderPushWarehouse.plans(jdbc, n, "senYu_moMain", WarehouseErpStandInSupport.host(), "/wms/token", "/wms/order", "M" + n, new Timestamp(start - 60000));
        String code = "MO" + n;
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cState, iVerifyStateNew, dVerifyTime, dCreateTime) VALUES (?,?,?,1,2,?,?)",
                n, code, "V" + n, new Timestamp(start), new Timestamp(start));
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, iVouchRowNo, cInvCode, iQuantity) VALUES (?,?,1,?,10)", n, n, "C" + n);

        mockMvc.perform(post("/openApi/moMain/QueryMoMain").header("X-Access-Token", adminToken()));

        // the warehouse system took the order, and the next run starts from this one
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sy_fail_document WHERE document_no = ?", Integer.class, code));
        // The plan's last_time must be no earlier than one second before start, which shows the
        // run moved it forward from the minute-old value.
        assertTrue(jdbc.queryForObject("SELECT last_time FROM dxp_data_plan WHERE code = 'senYu_moMain'", Timestamp.class)
                .getTime() >= start - 1000);
    }

    /**
     * Starts the recording server for this class's plan code, with path '/mo' and a code of 'M'
     * plus n.
     */
    private HttpServer wms(long n, Timestamp lastTime, List<JSONObject> pushed, List<String> auth, Function<JSONObject, String> answer) throws IOException {
        return OrderPushWarehouse.start(jdbc, n, "senYu_moMain", "/mo", "M" + n, lastTime, pushed, auth, answer);
    }
}
