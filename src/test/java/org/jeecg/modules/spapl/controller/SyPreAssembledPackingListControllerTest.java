package org.jeecg.modules.spapl.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jeecg.ServerTestBase;
import org.jeecg.stubs.senyu.WarehouseErpStandInSupport;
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

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * mockMvc, port and adminToken come from ServerTestBase; each test works on rows keyed by its own
 * suffix, apart from the dxp_data_plan rows the push test swaps in and removes.
 */
class SyPreAssembledPackingListControllerTest extends ServerTestBase {

    private static final String ROUTE = "/spapl/syPreAssembledPackingList";

    @Autowired
    JdbcTemplate jdbc;

    /** A shipping detail with one style (group) in two sizes, 50 pieces each. */
    private void seedShippingDetail(String n) {
        // Header SD<n> carries document number FY<n>; both size lines hang off it with the same
        // style K-<n>, order SO-<n> and group G<n>, which is how add later fetches both sizes in
        // one call by groupId.
        jdbc.update("INSERT INTO sy_shipping_details (id, document_no, del_flag) VALUES (?,?,'0')", "SD" + n, "FY" + n);
        String line = "INSERT INTO sy_shipping_details_item (id, shipping_details_id, sort, item_number, shipment_quantity, surplus_quantity,"
                + " excess_quantity, order_number, customer_abbreviation, group_id, size, del_flag) VALUES (?,?,?,?,50,50,0,?,?,?,?,0)";
        // Shipment and surplus both start at 50 with no excess; packing lowers surplus_quantity,
        // which the tests read back per line id (S1<n> for S, S2<n> for M).
        jdbc.update(line, "S1" + n, "SD" + n, 1, "K-" + n, "SO-" + n, "ACME", "G" + n, "S");
        jdbc.update(line, "S2" + n, "SD" + n, 2, "K-" + n, "SO-" + n, "ACME", "G" + n, "M");
    }

    /** Packs 10 boxes of the seeded style, 2 S and 3 M a box, as the form sends it; the form offers the sizes left. */
    private String add(String n, String token, String sizesLeft) throws Exception {
        // queryShippingDetails builds an unsaved list for one group; its planSize must show what
        // is still unpacked, e.g. S:50+M:50 on a fresh detail or S:30+M:20 once a list took 20 S
        // and 30 M.
        String reply = mockMvc.perform(get(ROUTE + "/queryShippingDetails").header("X-Access-Token", token)
                        .param("id", "SD" + n).param("groupId", "G" + n))
                .andExpect(jsonPath("$.result.orderNumber").value("SO-" + n))
                .andExpect(jsonPath("$.result.syPreAssembledPackingListItemList[0].planSize").value(sizesLeft))
                .andReturn().getResponse().getContentAsString();
        JSONObject list = JSONObject.parseObject(reply).getJSONObject("result");
        JSONObject item = list.getJSONArray("syPreAssembledPackingListItemList").getJSONObject(0);
        JSONArray sizes = item.getJSONArray("sizeTables");
        // Proportions are pieces of each size per box, S first then M; with 5 pieces a box, S gets
        // 2/5 and M 3/5 of every box-level figure below.
        sizes.getJSONObject(0).put("proportion", 2);
        sizes.getJSONObject(1).put("proportion", 3);
        // Box-level values: a price of 2 per piece, 1 net and 1.5 gross weight, and outer sizes in
        // cm, 60 × 40 × 50 = 120000 cm³ = 0.12 m³ a box.
        item.put("boxNumber", 10);
        item.put("piecesBox", 5);
        item.put("unitPrice", 2);
        item.put("netWeight", 1);
        item.put("grossWeight", 1.5);
        item.put("outerBoxLength", 60);
        item.put("outerBoxWidth", 40);
        item.put("outerBoxHeight", 50);
        // The whole form goes back as edited; the reply's result holds the new list's id, which
        // callers use for every later query and call.
        String added = mockMvc.perform(post(ROUTE + "/add").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(list.toJSONString()))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(added).getJSONObject("result").getString("id");
    }

    /**
     * Callers compare the result with compareTo, so a scale difference such as 20 against 20.00
     * doesn't fail a check.
     */
    private BigDecimal number(String sql, Object... args) {
        return jdbc.queryForObject(sql, BigDecimal.class, args);
    }

    @Test
    void packsAStyleOfAShippingDetailByBoxesEditsSubmitsImportsAndDeletes() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String token = adminToken();
        seedShippingDetail(n);

        // list3, filtered by the detail's document number and status n, finds exactly the one
        // seeded group.
        mockMvc.perform(get(ROUTE + "/list3").header("X-Access-Token", token).param("documentNo", "FY" + n).param("status", "n"))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].groupId").value("G" + n));
        String id = add(n, token, "S:50+M:50");

        JSONObject header = JSONObject.parseObject(JSONObject.toJSONString(jdbc.queryForMap(
                "SELECT document_no, total_boxes, status FROM sy_pre_assembled_packing_list WHERE id = ?", id)));
        // The saved document number starts with YCY and today's date in yyyyMMdd form.
        assertTrue(header.getString("document_no").startsWith("YCY" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertEquals(0, BigDecimal.TEN.compareTo(header.getBigDecimal("total_boxes")));
        // one row a size: boxes times the size's share, its price, weight and volume (cm³ to m³)
        String size = "SELECT %s FROM sy_pre_assembled_packing_list_item WHERE sy_pre_assembled_packing_list_id = ? AND size = 'S'";
        // Size S: 10 boxes × 2 = 20 pieces; 20 × 2 = 40 price; 10 × 1 × 2/5 = 4 net weight; 10 ×
        // 0.12 m³ × 2/5 = 0.48 m³.
        assertEquals(0, new BigDecimal("20").compareTo(number(String.format(size, "total"), id)));
        assertEquals(0, new BigDecimal("40").compareTo(number(String.format(size, "total_price"), id)));
        assertEquals(0, new BigDecimal("4").compareTo(number(String.format(size, "total_net_weight"), id)));
        assertEquals(0, new BigDecimal("0.48").compareTo(number(String.format(size, "total_volume"), id)));
        // the packed pieces come off the shipping detail line of that size
        assertEquals(0, new BigDecimal("30").compareTo(number("SELECT surplus_quantity FROM sy_shipping_details_item WHERE id = ?", "S1" + n)));
        assertEquals(0, new BigDecimal("20").compareTo(number("SELECT surplus_quantity FROM sy_shipping_details_item WHERE id = ?", "S2" + n)));

        // list2 finds the saved list by its generated number; remainingQuantity 50 equals the 20 S
        // plus 30 M packed.
        mockMvc.perform(get(ROUTE + "/list2").header("X-Access-Token", token).param("documentNo", header.getString("document_no")))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].remainingQuantity").value(50));
        // After saving, planSize shows the amounts packed per size instead of what was left on the
        // detail.
        String shown = mockMvc.perform(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.sizeTables.length()").value(2))
                .andExpect(jsonPath("$.result.syPreAssembledPackingListItemList[0].planSize").value("S:20+M:30"))
                .andReturn().getResponse().getContentAsString();

        JSONObject edit = JSONObject.parseObject(shown).getJSONObject("result");
        JSONObject item = edit.getJSONArray("syPreAssembledPackingListItemList").getJSONObject(0);
        // Only the box count of the first line changes, from 10 to 4; the rest of the shown list
        // is sent back as is.
        item.put("boxNumber", 4);
        item.put("isAdd", 0);
        mockMvc.perform(post(ROUTE + "/edit").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));
        // 4 boxes × 3 M = 12 pieces; the query keeps to del_flag 0 rows, so only live rows count.
        assertEquals(0, new BigDecimal("12").compareTo(number(
                "SELECT total FROM sy_pre_assembled_packing_list_item WHERE sy_pre_assembled_packing_list_id = ? AND size = 'M' AND del_flag = '0'", id)));
        // The header's total_boxes follows the line's new 4.
        assertEquals(0, new BigDecimal("4").compareTo(number("SELECT total_boxes FROM sy_pre_assembled_packing_list WHERE id = ?", id)));
        // the edit gives the old 20 S back to the line and takes the new 8: 50 - 8
        assertEquals(0, new BigDecimal("42").compareTo(number("SELECT surplus_quantity FROM sy_shipping_details_item WHERE id = ?", "S1" + n)));

        // a submitted list can't be deleted until its submission is taken back
        mockMvc.perform(get(ROUTE + "/submit").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.status").value("1"));
        // While status is 1 the delete is refused with the submitted-list message.
        mockMvc.perform(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("该单据已提交,不能删除！"));
        // Setting status back to 0 is what lets the final delete go through.
        mockMvc.perform(get(ROUTE + "/cancelSubmit").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.status").value("0"));

        // A minimal import sheet: a title row, a second row, a header row in the third row and one
        // data row; the final query shows the first data cell stored as item_number and the second
        // as order_number.
        HSSFWorkbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("预装箱单");
        sheet.createRow(1).createCell(0).setCellValue("import");
        Row head = sheet.createRow(2);
        head.createCell(0).setCellValue("款号");
        head.createCell(1).setCellValue("订单号");
        Row row = sheet.createRow(3);
        row.createCell(0).setCellValue("IMP-" + n);
        row.createCell(1).setCellValue("SO-" + n);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        workbook.write(xls);
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A ByteArrayResource has no filename by default; overriding getFilename makes the part go
        // out as a file upload.
        form.add("file", new ByteArrayResource(xls.toByteArray()) {
            @Override
            public String getFilename() {
                return "lists.xls";
            }
        });
        // The upload goes over real HTTP to the server on port; the raw reply is passed to the
        // assert so a failure shows the server's message.
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + ROUTE + "/importExcel", new HttpEntity<>(form, headers), String.class);
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
        assertEquals("SO-" + n, jdbc.queryForObject("SELECT order_number FROM sy_pre_assembled_packing_list WHERE item_number = ?", String.class, "IMP-" + n));

        // Now unsubmitted, the list deletes, and list2 no longer finds its number.
        mockMvc.perform(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get(ROUTE + "/list2").header("X-Access-Token", token).param("documentNo", header.getString("document_no")))
                .andExpect(jsonPath("$.result.total").value(0));
    }

    @Test
    void aListThePackingServiceAcceptedCanNoLongerBeEdited() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String token = adminToken();
        seedShippingDetail(n);
        String id = add(n, token, "S:50+M:50");

        String address = WarehouseErpStandInSupport.host();
        jdbc.update("DELETE FROM dxp_data_plan WHERE code IN ('senYu_YCY_local', 'senYu_YCY_token')");
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES ('spapl-1', 'senYu_YCY_local', ?, '/wms/packing'), ('spapl-2', 'senYu_YCY_token', ?, '/wms/token')",
                address, address);
        try {
            // The push reply isn't checked; the result is read from push_status below, and the
            // finally block removes the two entries even if the call throws.
            mockMvc.perform(get(ROUTE + "/push").header("X-Access-Token", token).param("id", id));
        } finally {
            jdbc.update("DELETE FROM dxp_data_plan WHERE id IN ('spapl-1', 'spapl-2')");
        }
        // the service took the list with its lines
        assertEquals("1", jdbc.queryForObject("SELECT push_status FROM sy_pre_assembled_packing_list WHERE id = ?", String.class, id));

        // A body with just the id is enough to reach the refusal for a pushed list.
        mockMvc.perform(post(ROUTE + "/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\"}"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("该单据已推送,不能修改!"));
        // Taking back the submission is refused for a pushed list as well.
        mockMvc.perform(get(ROUTE + "/cancelSubmit").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.message").value("已推送云工厂或已被下游参照!"));
    }

    @Test
    void batchesAreRefusedWholeNumbersRunByDayAndChangesReachTheLettersOfDeposit() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String token = adminToken();
        seedShippingDetail(n);
        // This list takes 20 S and 30 M, so the next add must offer 30 S and 20 M.
        String submitted = add(n, token, "S:50+M:50");
        // what is left of each size is offered to the next list
        String open = add(n, token, "S:30+M:20");

        // submitBatch with a single id submits that one list.
        mockMvc.perform(get(ROUTE + "/submitBatch").header("X-Access-Token", token).param("id", submitted))
                .andExpect(jsonPath("$.success").value(true));
        // one submitted list in a batch keeps the whole batch
        mockMvc.perform(delete(ROUTE + "/deleteBatch").header("X-Access-Token", token).param("ids", open + "," + submitted))
                .andExpect(jsonPath("$.message").value("已提交过的单据,不能删除！"));
        // The open list keeps del_flag 0, so the refused batch deleted nothing.
        assertEquals("0", jdbc.queryForObject("SELECT del_flag FROM sy_pre_assembled_packing_list WHERE id = ?", String.class, open));

        // The reply body is the bare running number: YCY, the date in yyMMdd form and six digits,
        // a shorter date than the yyyyMMdd seen in a saved list's document number.
        String number = mockMvc.perform(get(ROUTE + "/liushuihao").header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsString();
        assertTrue(number.matches("YCY" + new SimpleDateFormat("yyMMdd").format(new Date()) + "\\d{6}"), number);

        // the customer's short name comes back from the shipping detail a list was packed from
        jdbc.update("UPDATE sy_pre_assembled_packing_list SET customer_abbreviation = NULL WHERE id = ?", open);
        // The reply is ignored; the effect is read from the row that was cleared.
        mockMvc.perform(get(ROUTE + "/updateShipping").header("X-Access-Token", token));
        assertEquals("ACME", jdbc.queryForObject("SELECT customer_abbreviation FROM sy_pre_assembled_packing_list WHERE id = ?", String.class, open));

        // A letter-of-deposit line with total 20 points at the open list's S row; typeConversion,
        // given that row's id and a total of 16, rewrites the letter line and replies with it.
        String line = jdbc.queryForObject("SELECT id FROM sy_pre_assembled_packing_list_item WHERE sy_pre_assembled_packing_list_id = ? AND size = 'S'",
                String.class, open);
        jdbc.update("INSERT INTO sy_letter_deposit_item (id, sy_pre_assembled_packing_list_item_id, total, del_flag) VALUES (?,?,20,'0')", "LD" + n, line);
        mockMvc.perform(post(ROUTE + "/typeConversion").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + line + "\",\"total\":16}"))
                .andExpect(jsonPath("$.id").value("LD" + n));
        assertEquals(0, new BigDecimal("16").compareTo(number("SELECT total FROM sy_letter_deposit_item WHERE id = ?", "LD" + n)));
    }
}
