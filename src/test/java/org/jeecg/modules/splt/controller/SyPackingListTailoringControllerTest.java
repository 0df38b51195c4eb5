/*
 * Exercises the garment packing list endpoints, which pack from a pre-assembled list rather than
 * from a shipping detail. It also covers the size split of the pre-assembled item service and the
 * exchanges with a cloud factory. seedPreAssembledList writes a submitted, referenced
 * pre-assembled list of one style in two sizes; the main test packs part of it, edits, submits,
 * exports, imports and deletes. Along the way it traces how totals, volume and the pre-assembled
 * remaining quantity follow the box count. The last test feeds saveBath a list in the cloud
 * factory's form, reads it back through pushSplt, and checks typeConversion, getPreData and the
 * user, token and batch push endpoints.
 */
package org.jeecg.modules.splt.controller;

import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListItemService;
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
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SyPackingListTailoringControllerTest extends ServerTestBase {

    private static final String ROUTE = "/splt/syPackingListTailoring";

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Injected so selectSize can be called directly, without an HTTP round trip.
     */
    @Autowired
    ISyPreAssembledPackingListItemService preAssembledItemService;

    /** A submitted pre-assembled list in a letter of deposit: one style, 10 boxes of 2 S and 3 M. */
    private String seedPreAssembledList(String n) {
        // Header P<n> has status 1 and is_reference 1; both rows have 10 boxes of 5 pieces, S with
        // total and remaining 20 and M with 30, i.e. 2 S and 3 M a box, priced and sized like the
        // boxes of the pre-assembled test.
        jdbc.update("INSERT INTO sy_pre_assembled_packing_list (id, document_no, order_number, item_number, status, is_reference, del_flag)"
                + " VALUES (?,?,?,?,'1',1,'0')", "P" + n, "YCY" + n, "SO-" + n, "K-" + n);
        String line = "INSERT INTO sy_pre_assembled_packing_list_item (id, sy_pre_assembled_packing_list_id, group_id, size, sort, item_number,"
                + " box_number, pieces_box, total, remaining_quantity, unit_price, net_weight, gross_weight, outer_box_length, outer_box_width,"
                + " outer_box_height, del_flag) VALUES (?,?,?,?,?,?,10,5,?,?,2,1,1.5,60,40,50,'0')";
        jdbc.update(line, "PS" + n, "P" + n, "G" + n, "S", 1, "K-" + n, 20, 20);
        jdbc.update(line, "PM" + n, "P" + n, "G" + n, "M", 2, "K-" + n, 30, 30);
        return "P" + n;
    }

    private BigDecimal number(String sql, Object... args) {
        return jdbc.queryForObject(sql, BigDecimal.class, args);
    }

    @Test
    void packsGarmentsFromAPreAssembledListEditsSubmitsExportsImportsAndDeletes() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String token = adminToken();
        String spapl = seedPreAssembledList(n);

        // getSpaplData finds the seeded list by its order number.
        mockMvc.perform(get(ROUTE + "/getSpaplData").header("X-Access-Token", token).param("orderNumber", "SO-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].id").value(spapl));
        // querySpaplId turns the list into an unsaved form; M's proportion 3 matches its 30 pieces
        // over 10 boxes.
        String filled = mockMvc.perform(get(ROUTE + "/querySpaplId").header("X-Access-Token", token).param("id", spapl))
                .andExpect(jsonPath("$.result.syPackingListTailoringItemList[0].sizeTables[1].proportion").value(3))
                .andReturn().getResponse().getContentAsString();
        JSONObject list = JSONObject.parseObject(filled).getJSONObject("result");
        // Only the box count changes, to 4; everything else is posted as filled in.
        list.getJSONArray("syPackingListTailoringItemList").getJSONObject(0).put("boxNumber", 4);
        String added = mockMvc.perform(post(ROUTE + "/add").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(list.toJSONString()))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        JSONObject header = JSONObject.parseObject(added).getJSONObject("result");
        String id = header.getString("id");
        String documentNo = header.getString("documentNo");
        // The number starts with CY and today's date in yyyyMMdd form.
        assertTrue(documentNo.startsWith("CY" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertEquals(0, new BigDecimal("4").compareTo(header.getBigDecimal("totalBoxes")));
        // 4 boxes of 3 M: 12 pieces, taken off what is left of the pre-assembled M row, which is now referenced
        String size = "SELECT %s FROM sy_packing_list_tailoring_item WHERE sy_packing_list_tailoring_id = ? AND size = 'M'";
        assertEquals(0, new BigDecimal("12").compareTo(number(String.format(size, "total"), id)));
        // Volume 4 × 0.12 m³ × 3/5 = 0.288 m³; M remaining 30 − 12 = 18; is_reference moves from 1
        // to 2.
        assertEquals(0, new BigDecimal("0.288").compareTo(number(String.format(size, "total_volume"), id)));
        assertEquals(0, new BigDecimal("18").compareTo(number("SELECT remaining_quantity FROM sy_pre_assembled_packing_list_item WHERE id = ?", "PM" + n)));
        assertEquals(2, jdbc.queryForObject("SELECT is_reference FROM sy_pre_assembled_packing_list WHERE id = ?", Integer.class, spapl));

        // The list total of 20 is 4 boxes × 5 pieces, 8 S plus 12 M.
        mockMvc.perform(get(ROUTE + "/list").header("X-Access-Token", token).param("documentNo", documentNo))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].total").value(20));
        String shown = mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.sizeTables.length()").value(2))
                .andReturn().getResponse().getContentAsString();
        JSONObject edit = JSONObject.parseObject(shown).getJSONObject("result");
        JSONObject item = edit.getJSONArray("syPackingListTailoringItemList").getJSONObject(0);
        // Three boxes of 3 M leave the live M row at 9.
        item.put("boxNumber", 3);
        item.put("isAdd", 0);
        mockMvc.perform(post(ROUTE + "/edit").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(0, new BigDecimal("9").compareTo(number(String.format(size, "total") + " AND del_flag = '0'", id)));

        // The replies aren't checked; status is read from the row after each call.
        mockMvc.perform(get(ROUTE + "/submit").header("X-Access-Token", token).param("id", id));
        assertEquals("1", jdbc.queryForObject("SELECT status FROM sy_packing_list_tailoring WHERE id = ?", String.class, id));
        mockMvc.perform(get(ROUTE + "/cancelSubmit").header("X-Access-Token", token).param("id", id));
        assertEquals("0", jdbc.queryForObject("SELECT status FROM sy_packing_list_tailoring WHERE id = ?", String.class, id));

        // The export is filtered by document number and must show it.
        byte[] exported = mockMvc.perform(get(ROUTE + "/exportXls").header("X-Access-Token", token).param("documentNo", documentNo))
                .andReturn().getResponse().getContentAsByteArray();
        assertTrue(sheetHolds(exported, documentNo));
        // Import sheet: a title row, a second row, a header row with one column and one data row
        // that becomes the item_number IMP-<n>.
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("装箱单");
        sheet.createRow(1).createCell(0).setCellValue("import");
        sheet.createRow(2).createCell(0).setCellValue("款号");
        sheet.createRow(3).createCell(0).setCellValue("IMP-" + n);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        workbook.write(xls);
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(xls.toByteArray()) {
            @Override
            public String getFilename() {
                return "lists.xls";
            }
        });
        // Sent over real HTTP to the server on port; the raw reply goes to the assert so a failure
        // shows the message.
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + ROUTE + "/importExcel", new HttpEntity<>(form, headers), String.class);
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sy_packing_list_tailoring WHERE item_number = ?", Integer.class, "IMP-" + n));

        // two shipping order lines were made from the list's lines: deleting the list takes both off
        jdbc.update("INSERT INTO sy_shipping_order_item (id, sy_shipping_order_item_id, tailoring_fabric_id, del_flag) VALUES (?,?,?,'0'), (?,?,?,'0')",
                "O1" + n, "SO" + n, id, "O2" + n, "SO" + n, id);
        // After the delete no live shipping order line keeps the list's id, and list no longer
        // finds the document number.
        mockMvc.perform(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM sy_shipping_order_item WHERE tailoring_fabric_id = ? AND del_flag = '0'", Integer.class, id));
        mockMvc.perform(get(ROUTE + "/list").header("X-Access-Token", token).param("documentNo", documentNo))
                .andExpect(jsonPath("$.result.total").value(0));
    }

    @Test
    void aLineOfOneSizeWithoutRatioTakesItsWholeTotal() {
        // the sizes the export gives a line whose size code is a single size and nothing else
        List<SizeTable> sizes = preAssembledItemService.selectSize("M", new BigDecimal("12"));
        // Size code M with total 12 yields one entry, size M and quantity 12.
        assertEquals(1, sizes.size());
        assertEquals("M", sizes.get(0).getSize());
        assertEquals(0, new BigDecimal("12").compareTo(sizes.get(0).getQuantity()));
    }

    @Test
    void exchangesListsWithTheCloudFactoryAndItsShippingOrders() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String token = adminToken();

        // a list the cloud factory sends is stored with a number of its own and marked as received
        String sent = "[{\"splt\":\"[{\\\"itemNumber\\\":\\\"CF-" + n + "\\\",\\\"syPackingListTailoringItemList\\\":[{\\\"size\\\":\\\"S\\\"}]}]\"}]";
        // saveBath takes an array whose elements carry the lists under splt as a JSON string, so
        // the inner array is escaped inside the outer one; here one list of style CF-<n> with one
        // S line.
        mockMvc.perform(post(ROUTE + "/saveBath").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(sent))
                .andExpect(jsonPath("$.success").value(true));
        // The stored list is found by its style and cloud flag y, and it has exactly the one line
        // sent.
        String id = jdbc.queryForObject("SELECT id FROM sy_packing_list_tailoring WHERE item_number = ? AND whether_cloud_factory_push = 'y'",
                String.class, "CF-" + n);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM sy_packing_list_tailoring_item WHERE sy_packing_list_tailoring_id = ?", Integer.class, id));
        // pushSplt replies with an object whose splt field is again a JSON string, parsed here to
        // reach the line's size.
        String pushed = mockMvc.perform(get(ROUTE + "/pushSplt").header("X-Access-Token", token).param("id", id))
                .andReturn().getResponse().getContentAsString();
        assertEquals("S", JsonPath.read(JSONObject.parseObject(pushed).getString("splt"), "$[0].syPackingListTailoringItemList[0].size"));

        // a changed packing line is copied onto the shipping order line made from it
        jdbc.update("INSERT INTO sy_shipping_order_item (id, tailoring_fabric_item_id, del_flag) VALUES (?,?,'0')", "OI" + n, "L" + n);
        // The shipping order line OI<n> refers to packing line L<n>; typeConversion replies with
        // number 12 and the readyFabric label, and hod lands in pre_shipment_date.
        mockMvc.perform(post(ROUTE + "/typeConversion").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"L" + n + "\",\"total\":12,\"boxNumber\":3,\"hod\":\"2026-12-01\"}"))
                .andExpect(jsonPath("$.number").value(12))
                .andExpect(jsonPath("$.readyFabric").value("成衣"));
        assertEquals("2026-12-01", jdbc.queryForObject("SELECT pre_shipment_date FROM sy_shipping_order_item WHERE id = ?", String.class, "OI" + n));

        // the old order numbers move to the document numbers, the order number comes from the pre-assembled list
        String spapl = seedPreAssembledList(n);
        // Row T<n> starts with order number CY-<n> and a link to the seeded list; getPreData moves
        // CY-<n> into document_no and sets order_number to that list's SO-<n>.
        jdbc.update("INSERT INTO sy_packing_list_tailoring (id, order_number, sy_pre_assembled_packing_list_id, del_flag) VALUES (?,?,?,'0')",
                "T" + n, "CY-" + n, spapl);
        mockMvc.perform(get(ROUTE + "/getPreData").header("X-Access-Token", token)).andExpect(jsonPath("$.success").value(true));
        assertEquals("CY-" + n, jdbc.queryForObject("SELECT document_no FROM sy_packing_list_tailoring WHERE id = ?", String.class, "T" + n));
        assertEquals("SO-" + n, jdbc.queryForObject("SELECT order_number FROM sy_packing_list_tailoring WHERE id = ?", String.class, "T" + n));

        // getUser replies with the logged-in name as its message, and getToken with username and
        // syspassword returns a non-empty result.
        mockMvc.perform(get(ROUTE + "/getUser").header("X-Access-Token", token)).andExpect(jsonPath("$.message").value(ADMIN));
        mockMvc.perform(get(ROUTE + "/getToken").header("X-Access-Token", token).param("username", ADMIN).param("syspassword", "x"))
                .andExpect(jsonPath("$.result").isNotEmpty());
        // With nothing to push, pushBatch replies with its no-data message.
        mockMvc.perform(get(ROUTE + "/pushBatch").header("X-Access-Token", token))
                .andExpect(jsonPath("$.message").value("没有数据"));
    }

    /**
     * Checks each cell's toString in the first sheet against the text and returns true on the
     * first match; the workbook is closed either way.
     */
    private static boolean sheetHolds(byte[] workbook, String text) throws Exception {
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
}
