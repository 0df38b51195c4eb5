/*
 * Exercises the fabric packing list endpoints against a running server, using JDBC to seed a
 * shipping detail line and to read back what the endpoints change. The main test picks the line,
 * adds a list packing 30 of its 100 pieces, then edits, submits and cancels it, exports it to
 * Excel, feeds that file to importExcel and deletes the original. It checks that packing lowers
 * the line's surplus, that the list copies the line's order data, and that delete only flags the
 * row. The second test checks the reply for an unknown id.
 */
package org.jeecg.modules.splfi.controller;

import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SyPackingListFabricControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /** A shipping detail with one line of 100 pieces still to pack. */
    static String seedShippingLine(JdbcTemplate jdbc, String n) {
        // Returns the line id SI<n>, which the add body cites as syShippingDetailsItemId; shipment
        // and surplus start at 100 and excess_quantity at -100.
        jdbc.update("INSERT INTO sy_shipping_details (id, document_no, del_flag) VALUES (?,?,'0')", "SD" + n, "FY" + n);
        jdbc.update("INSERT INTO sy_shipping_details_item (id, shipping_details_id, sort, item_number, inventory_name, shipment_quantity,"
                        + " surplus_quantity, excess_quantity, order_number, small_po, distribution_point, salesman, group_id, size, del_flag)"
                        + " VALUES (?,?,1,?,?,100,100,-100,?,?,?,?,?,'M',0)",
                "SI" + n, "SD" + n, "K-" + n, "面料", "SO-" + n, "PO-" + n, "DC1", "张三", "G" + n);
        return "SI" + n;
    }

    private BigDecimal detail(String column, String itemId) {
        // The column name goes into the SQL text while the line id is bound as a parameter.
        return jdbc.queryForObject("SELECT " + column + " FROM sy_shipping_details_item WHERE id = ?", BigDecimal.class, itemId);
    }

    /** Whether a cell of the workbook's first sheet holds the text. */
    static boolean sheetHolds(byte[] workbook, String text) throws Exception {
        // Checks each cell's toString against the text across all rows of the first sheet only,
        // returning true on the first match; try-with-resources closes the workbook on every path.
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
            for (Row row : wb.getSheetAt(0)) {
                for (Cell cell : row) {
                    if (text.equals(cell.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    void packsFabricFromShippingDetailsEditsSubmitsExportsImportsAndDeletes() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String line = seedShippingLine(jdbc, n);
        String token = adminToken();

        // getShippingDetails, filtered by document number FY<n>, lists the one seeded line.
        mockMvc.perform(get("/splfi/syPackingListFabric/getShippingDetails").header("X-Access-Token", token).param("documentNo", "FY" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].orderNumber").value("SO-" + n));
        // getShippingDetailId builds a draft from the line and group ids: the order number comes
        // from the line, preparedBy is the logged-in admin and inventoryQuantity is the line's
        // full 100.
        mockMvc.perform(get("/splfi/syPackingListFabric/getShippingDetailId").header("X-Access-Token", token)
                        .param("ids", line).param("groupIds", "G" + n))
                .andExpect(jsonPath("$.result.orderNumber").value("SO-" + n))
                .andExpect(jsonPath("$.result.preparedBy").value("admin"))
                .andExpect(jsonPath("$.result.syPackingListFabricItem[0].inventoryQuantity").value(100));

        // A minimal add body: header order and container number plus one line naming the shipping
        // line and packing 30 pieces.
        String body = "{\"orderNumber\":\"SO-" + n + "\",\"containerNumber\":\"C-" + n + "\",\"syPackingListFabricItem\":[{\"syShippingDetailsItemId\":\""
                + line + "\",\"itemNumber\":\"K-" + n + "\",\"inventoryQuantity\":30}]}";
        String added = mockMvc.perform(post("/splfi/syPackingListFabric/add").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        JSONObject header = JSONObject.parseObject(added).getJSONObject("result");
        String id = header.getString("id");
        // The number starts with ML and the date in yyMMdd form; the header quantity equals the
        // one line's 30.
        assertTrue(header.getString("documentNo").startsWith("ML" + new SimpleDateFormat("yyMMdd").format(new Date())));
        assertEquals(0, new BigDecimal("30").compareTo(header.getBigDecimal("quantity")));
        // the packed 30 come off the line's surplus; the line copies the shipping detail's order data
        assertEquals(0, new BigDecimal("70").compareTo(detail("surplus_quantity", line)));
        // Surplus 100 − 30 = 70 and excess −100 + 30 = −70.
        assertEquals(0, new BigDecimal("-70").compareTo(detail("excess_quantity", line)));
        // small_po reaches the packing line though the body never sent it.
        assertEquals("PO-" + n, jdbc.queryForObject("SELECT small_po FROM sy_packing_list_fabric_item WHERE sy_packing_list_fabric_id = ?", String.class, id));

        mockMvc.perform(get("/splfi/syPackingListFabric/list").header("X-Access-Token", token).param("containerNumber", "C-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].id").value(id));
        String shown = mockMvc.perform(get("/splfi/syPackingListFabric/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.syPackingListFabricItem.length()").value(1))
                .andReturn().getResponse().getContentAsString();
        JSONObject item = JSONObject.parseObject(shown).getJSONObject("result").getJSONArray("syPackingListFabricItem").getJSONObject(0);

        // The edit body is built fresh: id, a new container number and the shown line with 25
        // pieces, so from here the list is found only under C2-<n>.
        item.put("inventoryQuantity", 25);
        item.put("isAdd", 0);
        JSONObject edit = new JSONObject();
        edit.put("id", id);
        edit.put("containerNumber", "C2-" + n);
        edit.put("syPackingListFabricItem", new Object[]{item});
        mockMvc.perform(post("/splfi/syPackingListFabric/edit").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));
        // Only the live line is read, and it holds the new 25.
        assertEquals(0, new BigDecimal("25").compareTo(jdbc.queryForObject(
                "SELECT inventory_quantity FROM sy_packing_list_fabric_item WHERE sy_packing_list_fabric_id = ? AND del_flag = '0'", BigDecimal.class, id)));

        // Submit sets status 1 and cancel sets it back to 0, so the later delete runs on an
        // unsubmitted list.
        mockMvc.perform(get("/splfi/syPackingListFabric/submit").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.status").value("1"));
        mockMvc.perform(get("/splfi/syPackingListFabric/cancelSubmit").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.status").value("0"));

        // The export is filtered by the new container number, and the sheet must show it.
        byte[] xls = mockMvc.perform(get("/splfi/syPackingListFabric/exportXls").header("X-Access-Token", token).param("containerNumber", "C2-" + n))
                .andReturn().getResponse().getContentAsByteArray();
        assertTrue(sheetHolds(xls, "C2-" + n));
        // the exported sheet reads back as a new list
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The exported bytes go back unchanged under an xls filename over real HTTP.
        form.add("file", new ByteArrayResource(xls) {
            @Override
            public String getFilename() {
                return "fabric.xls";
            }
        });
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + "/splfi/syPackingListFabric/importExcel",
                new HttpEntity<>(form, headers), String.class);
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
        // Two lists now share container C2-<n>: the edited one and the imported copy.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM sy_packing_list_fabric WHERE container_number = ?", Integer.class, "C2-" + n));

        // The delete only flags the row: list drops to one, while the row stays with del_flag 1.
        mockMvc.perform(delete("/splfi/syPackingListFabric/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // only the imported copy is still listed
        mockMvc.perform(get("/splfi/syPackingListFabric/list").header("X-Access-Token", token).param("containerNumber", "C2-" + n))
                .andExpect(jsonPath("$.result.total").value(1));
        assertEquals("1", jdbc.queryForObject("SELECT del_flag FROM sy_packing_list_fabric WHERE id = ?", String.class, id));
    }

    @Test
    void refusesToSubmitAnUnknownList() throws Exception {
        // An id that matches no list gives success false and the not-found message.
        mockMvc.perform(get("/splfi/syPackingListFabric/submit").header("X-Access-Token", adminToken()).param("id", "none"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("数据库未找到该信息"));
    }
}
