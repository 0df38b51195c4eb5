/*
 * Drives the shipping details endpoints through MockMvc and checks how each call moves an order
 * line's surplus_num, read directly from the table. An add takes the shipped quantity off the
 * order line, an edit re-takes it, and a delete gives it back. The tests also cover choosing order
 * lines that still have quantity left, submitting lines, and declaration elements linked to
 * shipping lines. The push test first runs with no plan rows, then with token and shipping plan
 * rows pointing at the host from WarehouseErpStandInSupport, and reads the push result from the
 * header row.
 */
package org.jeecg.modules.documents.shippingDetails.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.stubs.senyu.WarehouseErpStandInSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SyShippingDetailsControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Reads an order line's remaining quantity. It is compared with compareTo, so scale
     * differences do not matter.
     */
    private BigDecimal surplus(String orderItemId) {
        return jdbc.queryForObject("SELECT surplus_num FROM sy_order_data_item WHERE id = ?", BigDecimal.class, orderItemId);
    }

    @Test
    void createsShippingDetailsWithTheirLinesAndSubmitsListsAndDeletesThem() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // The header carries the order number and customer name that the shipping list filters on
        // and returns.
        jdbc.update("INSERT INTO sy_order_data (id, order_number, customer_name, salesman, account) VALUES (?,?,?,?,?)",
                "O" + n, "SO-" + n, "客户甲", "张三", "001");
        // Quantity and surplus both start at 100, so each later value shows exactly what the
        // shipments took.
        jdbc.update("INSERT INTO sy_order_data_item (id, sy_order_data_id, item_number, inventory_name, quantity, surplus_num) VALUES (?,?,?,?,?,?)",
                "OI" + n, "O" + n, "K-01", "衬衫", 100, 100);

        String body = "{\"syShippingDetailsItemList\":[{\"syOrderDataItemId\":\"OI" + n + "\",\"account\":\"001\","
                + "\"itemNumber\":\"K-01\",\"inventoryName\":\"衬衫\",\"shipmentQuantity\":30}]}";
        // A new header comes back with state "0"; it is not submitted yet.
        String added = mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.result.state").value("0"))
                .andReturn().getResponse().getContentAsString();
        JSONObject header = JSONObject.parseObject(added).getJSONObject("result");
        String id = header.getString("id");
        String documentNo = header.getString("documentNo");
        // The add stored exactly one line, whose id the submit and delete calls need.
        String itemId = jdbc.queryForObject("SELECT id FROM sy_shipping_details_item WHERE shipping_details_id = ?", String.class, id);
        // the shipped quantity comes off the order line
        assertEquals(0, new BigDecimal("70").compareTo(surplus("OI" + n)));

        // documentNo, orderNumber and flourOrGarment filter together. orderNumber and customerName
        // come from the order header through the line's syOrderDataItemId.
        mockMvc.perform(get("/shippingDetails/syShippingDetails/list").header("X-Access-Token", adminToken())
                        .param("documentNo", documentNo).param("orderNumber", "SO-" + n).param("flourOrGarment", "1"))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].orderNumber").value("SO-" + n))
                .andExpect(jsonPath("$.result.records[0].customerName").value("客户甲"));

        // Submission is per line: submitListId holds shipping line ids, and type "1" submits them.
        String submit = "{\"submitListId\":[\"" + itemId + "\"],\"type\":\"1\"}";
        mockMvc.perform(post("/shippingDetails/syShippingDetails/syShippingDetailsSubmit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(submit))
                .andExpect(jsonPath("$.success").value(true));
        // Sending the same submit again fails once any of the listed lines is already submitted.
        mockMvc.perform(post("/shippingDetails/syShippingDetails/syShippingDetailsSubmit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(submit))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("部分单据已提交，请勿重复提交！"));

        // The delete takes the header id plus the line ids to remove, and this works even though
        // the line was submitted.
        mockMvc.perform(delete("/shippingDetails/syShippingDetails/delete").header("X-Access-Token", adminToken())
                        .param("id", id).param("itemIds", itemId))
                .andExpect(jsonPath("$.success").value(true));
        // deleting gives the quantity back, and the header is flagged deleted with its last line
        assertEquals(0, new BigDecimal("100").compareTo(surplus("OI" + n)));
        assertEquals("1", jdbc.queryForObject("SELECT del_flag FROM sy_shipping_details WHERE id = ?", String.class, id));
    }

    @Test
    void editingAShipmentKeepsWhatOtherShipmentsTookFromTheOrderLine() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // The order line has no header; only its quantities matter here.
        jdbc.update("INSERT INTO sy_order_data_item (id, quantity, surplus_num) VALUES (?,100,100)", "OI" + n);
        // %s puts an optional line id in front of the line, and %d is the shipped quantity. The
        // template supplies the closing braces.
        String lines = "\"syShippingDetailsItemList\":[{%s\"syOrderDataItemId\":\"OI" + n + "\",\"account\":\"001\",\"shipmentQuantity\":%d}]}";
        String[] ids = new String[2];
        // Two separate shipments of 30 and 20 leave 50 on the order line.
        for (int i = 0; i < 2; i++) {
            ids[i] = JSONObject.parseObject(mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                    .contentType(MediaType.APPLICATION_JSON).content("{" + String.format(lines, "", i == 0 ? 30 : 20)))
                    .andReturn().getResponse().getContentAsString()).getJSONObject("result").getString("id");
        }
        String itemId = jdbc.queryForObject("SELECT id FROM sy_shipping_details_item WHERE shipping_details_id = ?", String.class, ids[0]);
        // The same line is resent with its id and quantity 35. The first shipment's 30 is given
        // back and 35 taken, so the other shipment's 20 stays deducted: 100 - 20 - 35 = 45.
        mockMvc.perform(put("/shippingDetails/syShippingDetails/edit").header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + ids[0] + "\",\"account\":\"001\"," + String.format(lines, "\"id\":\"" + itemId + "\",", 35)))
                .andExpect(jsonPath("$.success").value(true));
        // 100 less the other shipment's 20 and the edited 35
        assertEquals(0, new BigDecimal("45").compareTo(surplus("OI" + n)));
    }

    @Test
    void choosesOrderLinesLeftToShipAndShowsTheChosenOnes() throws Exception {
        // The plan's account "901" prefixes the ids, and n is kept to at most 12 digits as in the
        // order pull.
        String n = String.valueOf(System.nanoTime() % 1000000000000L);
        jdbc.update("DELETE FROM dxp_data_plan WHERE code = 'senYu_syOrder'");
        // A plan row with pk_org "one:901" and no last_time.
        jdbc.update("INSERT INTO dxp_data_plan (id, code, pk_org) VALUES (?,?,?)", "S" + n, "senYu_syOrder", "one:901");
        jdbc.update("INSERT INTO sy_order_data (id, order_number, account) VALUES (?,?,?)", "901" + n, "SO-" + n, "901");
        // The line with 5 left is the one expected to be offered.
        jdbc.update("INSERT INTO sy_order_data_item (id, sy_order_data_id, small_po, surplus_num) VALUES (?,?,?,?)", "901" + n, "901" + n, "PO-1", 5);
        // a line shipped in full is not offered
        jdbc.update("INSERT INTO sy_order_data_item (id, sy_order_data_id, surplus_num) VALUES (?,?,0)", "902" + n, "901" + n);
        // Both values of flourOrGarment return the same single line with 5 left.
        for (String flourOrGarment : new String[]{"1", "0"}) {
            mockMvc.perform(get("/shippingDetails/syShippingDetails/queryOrderData").header("X-Access-Token", adminToken())
                            .param("orderNumber", "SO-" + n).param("flourOrGarment", flourOrGarment))
                    .andExpect(jsonPath("$.result.total").value(1))
                    .andExpect(jsonPath("$.result.records[0].syOrderDataItemId").value("901" + n))
                    .andExpect(jsonPath("$.result.records[0].smallPo").value("PO-1"));
        }
        // displayDetails takes a JSON array of order line ids and returns one entry each, with the
        // order number and account of the line's header.
        mockMvc.perform(post("/shippingDetails/syShippingDetails/displayDetails").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("[\"901" + n + "\"]"))
                .andExpect(jsonPath("$.result.length()").value(1))
                .andExpect(jsonPath("$.result[0].orderNumber").value("SO-" + n))
                .andExpect(jsonPath("$.result[0].account").value("901"));
    }

    /**
     * Posts declaration elements for the given shipping line ids with one empty elements line, and
     * returns the new elements id. Passing replacedId sends it as id, so the new elements replace
     * the old ones.
     */
    private String elements(String shippingItemIds, String replacedId) throws Exception {
        String body = "{\"syShippingids\":\"" + shippingItemIds + "\"," + (replacedId == null ? "" : "\"id\":\"" + replacedId + "\",")
                + "\"syDeclarationElementsItemList\":[{}]}";
        String reply = mockMvc.perform(post("/shippingDetails/syShippingDetails/syDeclarationElementsAdd").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(reply).getJSONObject("result").getString("id");
    }

    @Test
    void declarationElementsAreLinkedToTheLinesTheyDescribeAndReplaced() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // A line with no order line, so no surplus is touched. The account and item number are
        // what later let a new line find the elements.
        String body = "{\"syShippingDetailsItemList\":[{\"account\":\"001\",\"ompoAccount\":\"001\",\"itemNumber\":\"E-" + n
                + "\",\"inventoryName\":\"外套\",\"shipmentQuantity\":1}]}";
        String added = mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(added).getJSONObject("result").getString("id");
        String itemId = jdbc.queryForObject("SELECT id FROM sy_shipping_details_item WHERE shipping_details_id = ?", String.class, id);

        // The elements take their item number from the shipping line, and the line's elements_id
        // points back to them.
        String first = elements(itemId, null);
        assertEquals("E-" + n, jdbc.queryForObject("SELECT item_number FROM sy_declaration_elements WHERE id = ?", String.class, first));
        assertEquals(first, jdbc.queryForObject("SELECT elements_id FROM sy_shipping_details_item WHERE id = ?", String.class, itemId));
        // new elements given the old one's id take its lines over
        String second = elements(itemId, first);
        // After the replacement, the line points to the second elements.
        assertEquals(second, jdbc.queryForObject("SELECT elements_id FROM sy_shipping_details_item WHERE id = ?", String.class, itemId));

        // a new line of the same style and account is linked to the newest elements on its own
        String again = mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        // The second shipment's single line got an elements_id without any elements call.
        String id2 = JSONObject.parseObject(again).getJSONObject("result").getString("id");
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sy_shipping_details_item WHERE shipping_details_id = ? AND elements_id IS NOT NULL",
                Integer.class, id2));
    }

    @Test
    void refusesShippingDetailsWithoutLines() throws Exception {
        // An add with an empty line list is refused with the empty-lines message.
        mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"syShippingDetailsItemList\":[]}"))
                .andExpect(jsonPath("$.message").value("表体信息不能为空！"));
    }

    @Test
    void submittedShippingDetailsArePushedWithTheirLinesToTheWarehouseSystem() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String host = WarehouseErpStandInSupport.host();
        // With both plan codes removed, the push has neither a token endpoint nor a shipping
        // endpoint.
        jdbc.update("DELETE FROM dxp_data_plan WHERE code IN ('senYu_syShipping', 'senYu_SH_token')");
        // with nowhere to push to, the push fails
        mockMvc.perform(get("/shippingDetails/syShippingDetails/pushSyShipping").header("X-Access-Token", adminToken()).param("id", "S" + n))
                .andExpect(jsonPath("$.success").value("false"));
        // The token plan and the shipping plan both point at the same host, under different paths.
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES (?,?,?,?)", "T" + n, "senYu_SH_token", host, "/wms/token");
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES (?,?,?,?)", "S" + n, "senYu_syShipping", host, "/wms/shipping");
        // Two lines with the same item number (12 and 8) stay two lines in the push.
        String body = "{\"syShippingDetailsItemList\":[{\"account\":\"001\",\"itemNumber\":\"P-" + n + "\",\"shipmentQuantity\":12},"
                + "{\"account\":\"001\",\"itemNumber\":\"P-" + n + "\",\"shipmentQuantity\":8}]}";
        JSONObject header = JSONObject.parseObject(mockMvc.perform(post("/shippingDetails/syShippingDetails/add").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString()).getJSONObject("result");
        String id = header.getString("id");

        // lines not yet submitted keep the details back
        mockMvc.perform(get("/shippingDetails/syShippingDetails/pushSyShipping").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.message").value("该单据部分未提交，请全部提交再推送！"));
        // Every line of the header is submitted in one call, which the push requires.
        List<String> itemIds = jdbc.queryForList("SELECT id FROM sy_shipping_details_item WHERE shipping_details_id = ?", String.class, id);
        mockMvc.perform(post("/shippingDetails/syShippingDetails/syShippingDetailsSubmit").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON).content("{\"submitListId\":" + JSONArray.toJSONString(itemIds) + ",\"type\":\"1\"}"))
                .andExpect(jsonPath("$.success").value(true));

        // The reply is not checked; the result is read from push_state and push_message on the
        // header row.
        mockMvc.perform(get("/shippingDetails/syShippingDetails/pushSyShipping").header("X-Access-Token", adminToken()).param("id", id));
        // the warehouse system took the details under their number, one entry a line
        assertEquals("1", jdbc.queryForObject("SELECT push_state FROM sy_shipping_details WHERE id = ?", String.class, id));
        // The message pairs the document number with the count of received entries, 2 for the two
        // lines.
        assertEquals(header.getString("documentNo") + " 已接收 2 行", jdbc.queryForObject("SELECT push_message FROM sy_shipping_details WHERE id = ?", String.class, id));
    }
}
