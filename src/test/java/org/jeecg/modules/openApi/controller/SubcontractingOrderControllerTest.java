package org.jeecg.modules.openApi.controller;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SubcontractingOrderControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    private String examine(long id, String bar) throws Exception {
        return mockMvc.perform(post("/openApi/subcontractingOrder/toExamine").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"cbSysBarCode\":\"" + bar + "\",\"cHandler\":\"李四\"}"))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void scanningEveryLineOfAReceiptExaminesIt() throws Exception {
        long id = System.nanoTime();
        jdbc.update("INSERT INTO RdRecord01 (ID, cCode, cVenCode) VALUES (?,?,?)", id, "RK" + id, "V1");
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, cInvCode, iQuantity, cbSysBarCode) VALUES (?,?,?,?,?)", id, id, "F1", 10, "B1-" + id);
        jdbc.update("INSERT INTO rdrecords01 (AutoID, ID, cInvCode, iQuantity, cbSysBarCode) VALUES (?,?,?,?,?)", id + 1, id, "F2", 5, "B2-" + id);

        mockMvc.perform(post("/openApi/subcontractingOrder/selectRdAllByBar").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"cbSysBarCode\":\"B2-" + id + "\"}"))
                .andExpect(jsonPath("$.data.cCode").value("RK" + id))
                .andExpect(jsonPath("$.data.cInvCode").value("F2"));

        // one line of two scanned: the receipt is not examined yet
        assertEquals("0", com.alibaba.fastjson.JSONObject.parseObject(examine(id, "B1-" + id)).getString("data"));
        assertNull(jdbc.queryForObject("SELECT cHandler FROM RdRecord01 WHERE ID = ?", String.class, id));
        // the last line: the receipt is examined by the handler
        assertEquals("1", com.alibaba.fastjson.JSONObject.parseObject(examine(id, "B2-" + id)).getString("data"));
        assertEquals("李四", jdbc.queryForObject("SELECT cHandler FROM RdRecord01 WHERE ID = ?", String.class, id));
    }

    @Test
    void examiningWithoutAHandlerIsRefused() throws Exception {
        mockMvc.perform(post("/openApi/subcontractingOrder/toExamine").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"1\",\"cbSysBarCode\":\"B\"}"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.msg").value("审核人姓名不能为空"));
    }

    private String receipt(String order, String line) throws Exception {
        return mockMvc.perform(post("/openApi/subcontractingOrder/saveWarehousing").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("[{\"cOrderCode\":\"" + order + "\",\"item\":[" + line + "]}]"))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    void aReceiptAndItsLinesAreCreatedForAnOutsourcingOrder() throws Exception {
        long n = System.nanoTime();
        String order = "WW" + n;
        jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cDepCode, cPersonCode) VALUES (?,?,?,?,?)", n, order, "V" + n, "D1", "P1");
        jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, cFree1) VALUES (?,?,?,?)", n, n, "INV" + n, "红");
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName, cVenDefine2) VALUES (?,?,?)", "V" + n, "织造厂", "W09");
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName, cComUnitCode) VALUES (?,?,?)", "INV" + n, "坯布", "M");

        mockMvc.perform(get("/openApi/subcontractingOrder/getSubcontractingOrderByCode").header("X-Access-Token", adminToken())
                        .param("code", order).param("MoDetailsID", String.valueOf(n)))
                .andExpect(jsonPath("$.data[0].cinvName").value("坯布"))
                .andExpect(jsonPath("$.data[0].cvcName").value("织造厂"))
                .andExpect(jsonPath("$.data[0].color").value("红"));

        String line = "{\"cInvCode\":\"INV" + n + "\",\"iQuantity\":12,\"cBatch\":\"B1\",\"color\":\"红\",\"num\":2}";
        assertEquals("执行成功", com.alibaba.fastjson.JSONObject.parseObject(receipt(order, line + "," + line)).getString("msg"));
        java.util.Map<String, Object> head = jdbc.queryForMap("SELECT ID, cCode, cWhCode, cVenCode, cDepCode, cSysBarCode FROM RdRecord01 WHERE cOrderCode = ?", order);
        assertEquals("W09", head.get("cWhCode"));
        assertEquals("D1", head.get("cDepCode"));
        assertEquals("||st01|" + head.get("cCode"), head.get("cSysBarCode"));
        java.util.List<java.util.Map<String, Object>> lines = jdbc.queryForList(
                "SELECT irowno, cAssUnit, comcode, cbSysBarCode FROM rdrecords01 WHERE ID = ? ORDER BY irowno", head.get("ID"));
        assertEquals(2, lines.size());
        assertEquals("M", lines.get(1).get("cAssUnit"));
        assertEquals(order, lines.get(1).get("comcode"));
        assertEquals("||st01|" + head.get("cCode") + "|2", lines.get(1).get("cbSysBarCode"));

        // a line without its batch undoes the whole receipt
        String noBatch = "{\"cInvCode\":\"INV" + n + "\",\"iQuantity\":1,\"color\":\"红\",\"num\":1}";
        assertEquals("cBatch为空", com.alibaba.fastjson.JSONObject.parseObject(receipt(order, noBatch)).getString("msg"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM RdRecord01 WHERE cOrderCode = ?", Integer.class, order));
        assertEquals("未查询到该委外订单号:X" + n, com.alibaba.fastjson.JSONObject.parseObject(receipt("X" + n, line)).getString("msg"));
    }
}
