package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.system.util.InterfaceConnUtils;
import org.jeecg.stubs.senyu.WarehouseErpStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * A purchase receipt of the warehouse system is completed from the ERP's purchase order and sent to
 * the ERP's API (u8server.url: a local HTTP server of the test that reads what was sent, or the
 * stand-in), which answers T or F.
 */
class PurchaseWarehousingControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Value("${u8server.url}")
    String u8Url;

    @Test
    void aPurchaseReceiptIsCompletedFromItsOrderAndSentToTheErp() throws Exception {
        List<JSONArray> sent = new CopyOnWriteArrayList<>();
        String[] answer = {"[{\"Result\":\"T\"}]"};
        HttpServer u8 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        u8.createContext("/api/U8Server/purchasein_import", ex -> {
            sent.add(JSONArray.parseArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] bytes = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        u8.start();
        InterfaceConnUtils urls = new InterfaceConnUtils();
        urls.setServerUrl("http://127.0.0.1:" + u8.getAddress().getPort() + "/api/U8Server/");
        try {
            long n = System.nanoTime();
            String body = receipt(n, "", "");

            mockMvc.perform(post("/openApi/purchaseWarehousing/saveBath").header("X-Access-Token", adminToken())
                            .contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(jsonPath("$.success").value(true));
            JSONObject receipt = sent.get(0).getJSONObject(0);
            assertEquals("903", receipt.getString("CACCID"));
            assertEquals("W01", receipt.getString("CWHCODE"));
            assertEquals("11", receipt.getString("CRDCODE"));
            assertEquals(jdbc.queryForObject("SELECT DATE_FORMAT(NOW(), '%y%m%d')", String.class) + "001", receipt.getString("CVOUCHCODE"));
            JSONObject line = receipt.getJSONArray("DETAILList").getJSONObject(0);
            assertEquals("B1", line.getString("CBATCH"));
            assertEquals("ID", line.getString("POAUTOIDCOL"));
            assertEquals("蓝", line.getString("CFREE1"));
            assertEquals(0, new java.math.BigDecimal("100").compareTo(line.getBigDecimal("INQUANTITY")));

            // the ERP's refusal comes back to the caller
            answer[0] = "[{\"Result\":\"F\",\"Description\":\"仓库已关账\"}]";
            mockMvc.perform(post("/openApi/purchaseWarehousing/saveBath").header("X-Access-Token", adminToken())
                            .contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(jsonPath("$.success").value(false))
                    .andExpect(jsonPath("$.message").value("操作失败：仓库已关账"));
            // a receipt without its maker is refused before anything is sent
            mockMvc.perform(post("/openApi/purchaseWarehousing/saveBath").header("X-Access-Token", adminToken())
                            .contentType(MediaType.APPLICATION_JSON).content(body.replace("\"cMaker\":\"张三\",", "")))
                    .andExpect(jsonPath("$.message").value("操作失败：缺少制单人字段"));
            assertEquals(2, sent.size());
        } finally {
            urls.setServerUrl(u8Url);
            u8.stop(0);
        }
    }

    @Test
    void aReceiptForAVendorThatReceivesInAnotherWarehouseGoesOnToTheTransfer() throws Exception {
        InterfaceConnUtils urls = new InterfaceConnUtils();
        urls.setServerUrl(WarehouseErpStandInSupport.host() + "/api/U8Server/");
        try {
            long n = System.nanoTime();
            // the receiver takes the goods into its raw material warehouse for its own outsourcing order
            jdbc.update("INSERT INTO Vendor (cVenCode, cVenName, cVenAbbName, cVenDefine1) VALUES (?,?,?,?)", "R" + n, "染整厂", "染整", "R01");
            jdbc.update("INSERT INTO OM_MOMain (MOID, cCode, cVenCode, cDepCode, cPersonCode) VALUES (?,?,?,?,?)", n, "MO" + n, "R" + n, "D8", "P" + n);
            jdbc.update("INSERT INTO OM_MODetails (MODetailsID, MOID, cInvCode, iQuantity) VALUES (?,?,?,10)", n, n, "F" + n);
            jdbc.update("INSERT INTO OM_MOMaterials (MOMaterialsID, MoDetailsID, cInvCode, iQuantity) VALUES (?,?,?,10)", n, n, "I" + n);
            String body = receipt(n, "\"cVenCodeReceiver\":\"R" + n + "\",", ",\"downstreamOrderNumber\":\"MO" + n + "\",\"downstreamRowId\":\"" + n + "\"");

            mockMvc.perform(post("/openApi/purchaseWarehousing/saveBath").header("X-Access-Token", adminToken())
                            .contentType(MediaType.APPLICATION_JSON).content(body))
                    .andExpect(jsonPath("$.success").value(true));
        } finally {
            urls.setServerUrl(u8Url);
        }
    }

    /** A purchase order of vendor Vn with one line, and its receipt (account 903, batch B1, 10 of 100) as the warehouse system sends it. */
    private String receipt(long n, String header, String line) {
        jdbc.update("INSERT IGNORE INTO sys_dict (id, dict_name, dict_code) VALUES ('cAccIDdict', '账套', 'cAccID')");
        jdbc.update("INSERT IGNORE INTO sys_dict_item (id, dict_id, item_text, item_value) VALUES ('cAccID3', 'cAccIDdict', '903', '3')");
        jdbc.update("INSERT INTO PO_Pomain (POID, cPOID, cVenCode, cexch_name, nflat) VALUES (?,?,?,?,1)", n, "PO" + n, "V" + n, "人民币");
        jdbc.update("INSERT INTO PO_Podetails (ID, POID, cInvCode, iQuantity, iReceivedQTY, iUnitPrice, cFree1) VALUES (?,?,?,100,0,5,?)",
                n, n, "I" + n, "蓝");
        jdbc.update("INSERT INTO Person (cPersonCode, cPersonName, cDepCode) VALUES (?,?,?)", "P" + n, "张三", "D7");
        jdbc.update("INSERT INTO Vendor (cVenCode, cVenName, cVenAbbName, cVenDefine2) VALUES (?,?,?,?)", "V" + n, "织造厂", "织造", "W01");
        jdbc.update("INSERT INTO Inventory (cInvCode, cInvName) VALUES (?,?)", "I" + n, "坯布");
        return "[{\"cAccId\":\"903\",\"dDate\":\"" + System.currentTimeMillis() + "\",\"cVouchType\":\"1\",\"cRdCode\":\"采购入库\"," + header
                + "\"cOrderCode\":\"PO" + n + "\",\"cPersonCode\":\"P" + n + "\",\"cVenCode\":\"V" + n + "\",\"cMaker\":\"张三\","
                + "\"item\":[{\"cBatch\":\"B1\",\"cInvCode\":\"I" + n + "\",\"iQuantity\":10,\"moDetailId\":\"" + n + "\"" + line + "}]}]";
    }
}
