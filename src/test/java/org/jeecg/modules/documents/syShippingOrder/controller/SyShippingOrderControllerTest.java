/*
 * Drives the shipping-order routes through MockMvc as the admin and checks their effects directly
 * in the database with JdbcTemplate. The first test seeds one fabric and one garment packing list
 * and reads their line ids back from the chooser query. It then adds an order over them and
 * submits, takes back, edits, exports and deletes it, checking the lines, the remaining quantity,
 * the copied invoice and the charge rows along the way. The second test runs the line routes on
 * their own. Each test tags its rows with a nanosecond suffix, so a rerun on the same database
 * finds only its own rows.
 */
package org.jeecg.modules.documents.syShippingOrder.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Shipping orders (托书) over submitted fabric and garment packing lists: the lines come from the
 * packing lists' lines, a fabric list gives up the shipped number, and a submitted order is closed to edits.
 */
class SyShippingOrderControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Sends a JSON body as the admin and returns the raw response body. It decodes the body as
     * UTF-8 so that the Chinese messages compare equal in the assertions.
     */
    private String send(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request, String body) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Reads the fabric packing list's remaining quantity. It is the number that shipping orders
     * draw down.
     */
    private BigDecimal remaining(String fabricId) {
        return jdbc.queryForObject("SELECT remaining_quantity FROM sy_packing_list_fabric WHERE id = ?", BigDecimal.class, fabricId);
    }

    @Test
    void shippingOrdersAreMadeFromPackingListsSubmittedEditedAndDeleted() throws Exception {
        // The suffix makes every id, document number and order number unique to this run, so
        // filters that expect exactly one row are not confused by rows left over from earlier
        // runs.
        String n = String.valueOf(System.nanoTime());
        // A submitted (status '1') fabric list with 60 of its 100 still remaining. The later
        // checks measure the shipped number against that 60.
        jdbc.update("INSERT INTO sy_packing_list_fabric (id, document_no, quantity, remaining_quantity, status) VALUES (?,?,100,60,'1')", "F" + n, "FD" + n);
        // Two fabric lines (K-1 and K-2) under the same list. Together with the one garment line
        // they make the three order lines counted later.
        jdbc.update("INSERT INTO sy_packing_list_fabric_item (id, sy_packing_list_fabric_id, item_number, inventory_quantity) VALUES (?,?,?,30)",
                "FI1" + n, "F" + n, "K-1");
        jdbc.update("INSERT INTO sy_packing_list_fabric_item (id, sy_packing_list_fabric_id, item_number, inventory_quantity) VALUES (?,?,?,20)",
                "FI2" + n, "F" + n, "K-2");
        // A submitted garment packing list with one line carrying small PO "PO-9" and box number
        // 8.
        jdbc.update("INSERT INTO sy_packing_list_tailoring (id, document_no, status) VALUES (?,?,'1')", "T" + n, "TD" + n);
        jdbc.update("INSERT INTO sy_packing_list_tailoring_item (id, sy_packing_list_tailoring_id, small_po, box_number) VALUES (?,?,?,8)",
                "TI" + n, "T" + n, "PO-9");

        // the packing lists to choose from, one row a list with its line ids
        mockMvc.perform(get("/syShippingOrder/syShippingOrder/queryTailoring").header("X-Access-Token", adminToken())
                        .param("tailoringOrFabric", "1").param("documentNo", "FD" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].readyFabric").value("面料"));
        // Repeats the chooser query to read the row's itemId. This carries the fabric list's line
        // ids, which go back unchanged as the order line's tailoringFabricItemId.
        String fabricLines = JSONObject.parseObject(mockMvc.perform(get("/syShippingOrder/syShippingOrder/queryTailoring")
                        .header("X-Access-Token", adminToken()).param("tailoringOrFabric", "1").param("documentNo", "FD" + n))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("itemId");
        // For tailoringOrFabric "0" the chooser lists garment lists, and its itemId is the single
        // garment line's id.
        mockMvc.perform(get("/syShippingOrder/syShippingOrder/queryTailoring").header("X-Access-Token", adminToken())
                        .param("tailoringOrFabric", "0").param("documentNo", "TD" + n))
                .andExpect(jsonPath("$.result.records[0].itemId").value("TI" + n));

        String number = "TS" + n;
        // The fabric line ships 5. The garment line sends no number.
        String lines = "[{\"readyFabric\":\"面料\",\"tailoringFabricId\":\"F" + n + "\",\"tailoringFabricItemId\":\"" + fabricLines + "\",\"number\":5},"
                + "{\"readyFabric\":\"成衣\",\"tailoringFabricId\":\"T" + n + "\",\"tailoringFabricItemId\":\"TI" + n + "\"}]";
        // One empty entry in rmbList should become one RMB charge row. The empty usdList should
        // make none.
        String order = "{\"shippingOrderNumber\":\"" + number + "\",\"exportInvoiceNo\":\"INV" + n + "\",\"syShippingOrderItemList\":" + lines
                + ",\"rmbList\":[{}],\"usdList\":[]}";
        // The same body is sent twice: the first add succeeds and the second is refused because
        // the order number already exists. After that, an order with an empty line list is
        // refused.
        assertEquals("添加成功！", JSONObject.parseObject(send(post("/syShippingOrder/syShippingOrder/add"), order)).getString("message"));
        assertEquals("托书号已存在，请重新维护！", JSONObject.parseObject(send(post("/syShippingOrder/syShippingOrder/add"), order)).getString("message"));
        assertEquals("表体数据不能为空！", JSONObject.parseObject(send(post("/syShippingOrder/syShippingOrder/add"),
                "{\"shippingOrderNumber\":\"X" + n + "\",\"syShippingOrderItemList\":[]}")).getString("message"));

        // The order's id links its lines (sy_shipping_order_item_id) and its charges
        // (sy_letter_deposit_id). That is why every later count filters on it.
        String id = JSONObject.parseObject(mockMvc.perform(get("/syShippingOrder/syShippingOrder/list").header("X-Access-Token", adminToken())
                        .param("shippingOrderNumber", number))
                .andExpect(jsonPath("$.result.total").value(1))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // a line for each packing list line; the fabric list gives up the shipped number, both lists get the invoice
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM sy_shipping_order_item WHERE sy_shipping_order_item_id = ?", Integer.class, id));
        // The garment line's small PO is stored in the smail_po column. Box number 8 picks out
        // that line among the three.
        assertEquals("PO-9", jdbc.queryForObject("SELECT smail_po FROM sy_shipping_order_item WHERE sy_shipping_order_item_id = ? AND box_number = 8",
                String.class, id));
        // The shipped 5 comes off the fabric list: 60 − 5 = 55.
        assertEquals(0, new BigDecimal("55").compareTo(remaining("F" + n)));
        // The order's invoice number is written onto the garment packing list.
        assertEquals("INV" + n, jdbc.queryForObject("SELECT export_invoice_no FROM sy_packing_list_tailoring WHERE id = ?", String.class, "T" + n));
        // One row for the one empty rmbList entry.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sy_rmb WHERE sy_letter_deposit_id = ?", Integer.class, id));

        // submitted, it cannot be edited; taken back, it can, and the charges are replaced
        String submit = "{\"id\":\"" + id + "\",\"type\":\"%s\"}";
        // Type "1" submits the order. Type "2" (used below) takes the submission back.
        assertEquals("提交成功", JSONObject.parseObject(send(post("/syShippingOrder/syShippingOrder/syShippingDetailsSubmit"), String.format(submit, "1"))).getString("message"));
        // The K-1 line's id goes into the edit, so the edit updates that line instead of adding a
        // new one.
        String itemId = jdbc.queryForObject("SELECT id FROM sy_shipping_order_item WHERE sy_shipping_order_item_id = ? AND style_number = 'K-1'", String.class, id);
        // The edit changes the invoice, sends the K-1 line with number 30, clears the RMB charges
        // and sends two USD entries.
        String edit = "{\"id\":\"" + id + "\",\"exportInvoiceNo\":\"INV2\",\"syShippingOrderItemList\":[{\"id\":\"" + itemId
                + "\",\"readyFabric\":\"面料\",\"tailoringFabricId\":\"F" + n + "\",\"number\":30}],\"rmbList\":[],\"usdList\":[{},{}]}";
        // While the order is submitted, the edit is refused and nothing in it is saved.
        assertEquals("单据已提交，不允许修改！", JSONObject.parseObject(send(put("/syShippingOrder/syShippingOrder/edit"), edit)).getString("message"));
        assertEquals("取消提交成功", JSONObject.parseObject(send(post("/syShippingOrder/syShippingOrder/syShippingDetailsSubmit"), String.format(submit, "2"))).getString("message"));
        assertEquals("编辑成功!", JSONObject.parseObject(send(put("/syShippingOrder/syShippingOrder/edit"), edit)).getString("message"));
        // the line keeps its saved number (30), so the edit takes nothing more off
        assertEquals(0, new BigDecimal("55").compareTo(remaining("F" + n)));
        // The edit's empty rmbList removes the earlier RMB row, and its two usdList entries become
        // two USD rows.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sy_rmb WHERE sy_letter_deposit_id = ?", Integer.class, id));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM sy_usd WHERE sy_letter_deposit_id = ?", Integer.class, id));
        // The header's invoice number is updated by the edit.
        mockMvc.perform(get("/syShippingOrder/syShippingOrder/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.exportInvoiceNo").value("INV2"));

        // The export filtered by order number answers with a spreadsheet attachment whose name
        // contains ".xls".
        mockMvc.perform(get("/syShippingOrder/syShippingOrder/exportXls").header("X-Access-Token", adminToken()).param("shippingOrderNumber", number))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.header()
                        .string("Content-Disposition", org.hamcrest.Matchers.containsString(".xls")));
        // Deleting the order removes it from the list and removes its lines as well.
        mockMvc.perform(delete("/syShippingOrder/syShippingOrder/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/syShippingOrder/syShippingOrder/list").header("X-Access-Token", adminToken()).param("shippingOrderNumber", number))
                .andExpect(jsonPath("$.result.total").value(0));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sy_shipping_order_item WHERE sy_shipping_order_item_id = ?", Integer.class, id));
    }

    /**
     * Runs the line routes on their own, without an order header.
     */
    @Test
    void shippingOrderLinesAreAddedListedEditedAndDeleted() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // The parent id names no order. The style number is unique to this run and is used to find
        // the line again.
        send(post("/syShippingOrderItem/syShippingOrderItem/add"), "{\"syShippingOrderItemId\":\"S" + n + "\",\"styleNumber\":\"K-" + n + "\",\"number\":3}");
        String id = JSONObject.parseObject(mockMvc.perform(get("/syShippingOrderItem/syShippingOrderItem/list").header("X-Access-Token", adminToken())
                        .param("styleNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // The edit sends only the id and the new number, and the query below reads back 4.
        send(put("/syShippingOrderItem/syShippingOrderItem/edit"), "{\"id\":\"" + id + "\",\"number\":4}");
        mockMvc.perform(get("/syShippingOrderItem/syShippingOrderItem/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.number").value(4));
        // After the delete, the list filtered by the same style number is empty.
        mockMvc.perform(delete("/syShippingOrderItem/syShippingOrderItem/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/syShippingOrderItem/syShippingOrderItem/list").header("X-Access-Token", adminToken()).param("styleNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
