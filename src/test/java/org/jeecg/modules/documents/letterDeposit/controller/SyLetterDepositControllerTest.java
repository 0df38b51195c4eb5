/*
 * Drives the letter of deposit endpoints through MockMvc with the admin token and checks each step
 * twice: in the JSON reply, and directly in the tables through JdbcTemplate. Every test seeds its
 * own rows under a System.nanoTime suffix, which keeps ids, customers and receipt numbers apart
 * between runs. The first test is one ordered chain: add, refused duplicate, list, queryById,
 * submit, refused edit and deletes, cancel, edit, export, delete. Each step relies on the state
 * the step before it left. The second test covers an edit that drops a packing list, and the third
 * covers the letter line endpoints on their own.
 */
package org.jeecg.modules.documents.letterDeposit.controller;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Letters of deposit (预托书) over submitted pre-assembled packing lists: a chosen list's lines are
 * copied in one group, the list is marked taken, a submitted letter is closed, and deleting it frees the list.
 */
class SyLetterDepositControllerTest extends ServerTestBase {

    /**
     * Used to seed rows and read results back without going through the controllers, so the
     * assertions see what was actually stored.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Sends the body as JSON under the admin token and returns the whole reply object, so callers
     * can read either message or result. The reply is decoded as UTF-8 explicitly so that the
     * Chinese messages compare equal whatever charset the mock response defaults to.
     */
    private JSONObject send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Reads the packing list's is_reference flag, which the test expects to be 1 while a letter
     * holds the list and 0 once it is freed. queryForObject throws if no row has the id, so only
     * ids seeded by the test are passed.
     */
    private Integer taken(String listId) {
        return jdbc.queryForObject("SELECT is_reference FROM sy_pre_assembled_packing_list WHERE id = ?", Integer.class, listId);
    }

    @Test
    void lettersAreMadeFromPackingListsSubmittedEditedAndDeleted() throws Exception {
        // The suffix makes the customer abbreviation unique, so filtering the list query by
        // customer can only ever find this run's packing list.
        String n = String.valueOf(System.nanoTime());
        String customer = "客户" + n;
        // Status '1' is what lets the list be offered for a letter. It starts with no is_reference
        // and no receipt number, so the later assertions show the add set both.
        jdbc.update("INSERT INTO sy_pre_assembled_packing_list (id, document_no, customer_abbreviation, status) VALUES (?,?,?,'1')", "P" + n, "PD" + n, customer);
        // The shipping line starts unreferenced (0). It is tied to the first packing line through
        // sy_declaration_elements_item_id, so the later value of 1 can only come from the add
        // following that link.
        jdbc.update("INSERT INTO sy_shipping_details_item (id, is_reference) VALUES (?, 0)", "SD" + n);
        // Two packing lines of 10 and 5 boxes. The query therefore reports 15 for the list, and
        // queryById reports 15 for the merged letter line.
        jdbc.update("INSERT INTO sy_pre_assembled_packing_list_item (id, sy_pre_assembled_packing_list_id, sy_declaration_elements_item_id, small_po, box_number, total) "
                + "VALUES (?,?,?,?,10,120)", "PI1" + n, "P" + n, "SD" + n, "PO-1");
        jdbc.update("INSERT INTO sy_pre_assembled_packing_list_item (id, sy_pre_assembled_packing_list_id, small_po, box_number, total) VALUES (?,?,?,5,60)",
                "PI2" + n, "P" + n, "PO-2");

        // The customer filter makes the total exactly 1, and boxNumber 15 is the sum of the two
        // seeded lines (10 + 5).
        String listed = mockMvc.perform(get("/letterDeposit/syLetterDeposit/querySyPreAssembledPackingList").header("X-Access-Token", adminToken())
                        .param("customerAbbreviation", customer))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].boxNumber").value(15))
                .andReturn().getResponse().getContentAsString();
        // itemId carries the list's line ids as the query returns them. Sending it as the letter
        // line's syPreAssembledPackingListItemId turns one request line into one stored line per
        // packing line.
        String lines = JSONObject.parseObject(listed).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("itemId");

        String receipt = "YT" + n;
        // One request line referring to both packing lines, with a container number unique to this
        // run so the list can be filtered by it.
        String letter = "{\"depositaryReceiptNo\":\"" + receipt + "\",\"shippingOrderDate\":\"2026-12-20\",\"syLetterDepositItemList\":[{"
                + "\"syPreAssembledPackingListItemId\":\"" + lines + "\",\"syPreAssembledPackingListId\":\"P" + n + "\",\"containerNumber\":\"C1-" + n
                + "\",\"orderNumber\":\"SO-1\"}]}";
        String id = send(post("/letterDeposit/syLetterDeposit/add"), letter).getJSONObject("result").getString("id");
        // Posting the same body again must fail, because the receipt number is already used; no
        // second letter is created.
        assertEquals("预托书号已存在，请重新维护！", send(post("/letterDeposit/syLetterDeposit/add"), letter).getString("message"));
        // one line a packing list line, all in one group; the list is taken and stamped, its shipping lines referenced
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(DISTINCT letter_groupid) FROM sy_letter_deposit_item WHERE sy_letter_deposit_id = ? AND del_flag = '0'",
                Integer.class, id));
        // This count has no del_flag filter, so it counts every stored line: 2, one for each
        // packing list line.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM sy_letter_deposit_item WHERE sy_letter_deposit_id = ?", Integer.class, id));
        assertEquals(1, taken("P" + n));
        // The packing list is stamped with the letter's receipt number.
        assertEquals(receipt, jdbc.queryForObject("SELECT depositary_receipt_no FROM sy_pre_assembled_packing_list WHERE id = ?", String.class, "P" + n));
        // The shipping line linked through the first packing line is now referenced.
        assertEquals(1, jdbc.queryForObject("SELECT is_reference FROM sy_shipping_details_item WHERE id = ?", Integer.class, "SD" + n));
        // The listing can be filtered by a line field (container number) and still returns the
        // letter header with its receipt number.
        mockMvc.perform(get("/letterDeposit/syLetterDeposit/list").header("X-Access-Token", adminToken()).param("containerNumber", "C1-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andExpect(jsonPath("$.result.records[0].depositaryReceiptNo").value(receipt));
        // the lines come back merged into the line they were made from
        JSONObject stored = JSONObject.parseObject(mockMvc.perform(get("/letterDeposit/syLetterDeposit/queryById").header("X-Access-Token", adminToken())
                        .param("id", id))
                .andExpect(jsonPath("$.result.syLetterDepositItemList.length()").value(1))
                .andExpect(jsonPath("$.result.syLetterDepositItemList[0].boxNumber").value(15))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONObject("result");

        // Submit body template: type "1" submits the letter and type "2" cancels the submission,
        // both sent to the same endpoint.
        String submit = "{\"id\":\"" + id + "\",\"type\":\"%s\"}";
        assertEquals("提交成功", send(post("/letterDeposit/syLetterDeposit/syShippingDetailsSubmit"), String.format(submit, "1")).getString("message"));
        // Only the copy held in the test changes, to container C2. That lets the later list by C2
        // tell the letter made by the successful edit from the original.
        stored.getJSONArray("syLetterDepositItemList").getJSONObject(0).put("containerNumber", "C2-" + n);
        // While the letter is submitted the edit is refused, and stored is left for the later edit
        // to resend unchanged.
        assertEquals("编辑失败，该单据已提交，不能修改！", send(put("/letterDeposit/syLetterDeposit/edit"), stored.toJSONString()).getString("message"));
        // Single delete and batch delete each check the submitted state on their own, so both are
        // tried.
        mockMvc.perform(delete("/letterDeposit/syLetterDeposit/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.message").value("该单据已提交，删除失败！"));
        mockMvc.perform(delete("/letterDeposit/syLetterDeposit/deleteBatch").header("X-Access-Token", adminToken()).param("ids", id))
                .andExpect(jsonPath("$.message").value("该单据已提交，删除失败！"));
        // Cancelling makes the letter editable and deletable again, which the following edit and
        // delete need.
        assertEquals("取消提交成功", send(post("/letterDeposit/syLetterDeposit/syShippingDetailsSubmit"), String.format(submit, "2")).getString("message"));

        // an edit replaces the letter by a new one made again from the same lines
        String newId = send(put("/letterDeposit/syLetterDeposit/edit"), stored.toJSONString()).getJSONObject("result").getString("id");
        // The old letter is only flagged deleted (del_flag "1"); the row stays.
        assertEquals("1", jdbc.queryForObject("SELECT del_flag FROM sy_letter_deposit WHERE id = ?", String.class, id));
        // Only the new letter carries container C2, so the first record found by C2 must be newId.
        mockMvc.perform(get("/letterDeposit/syLetterDeposit/list").header("X-Access-Token", adminToken()).param("containerNumber", "C2-" + n))
                .andExpect(jsonPath("$.result.records[0].id").value(newId));
        // The packing list stays taken across the swap, because the new letter was made from the
        // same lines.
        assertEquals(1, taken("P" + n));

        // Export is filtered by the receipt number the new letter keeps; only the .xls file name
        // in Content-Disposition is checked.
        mockMvc.perform(get("/letterDeposit/syLetterDeposit/exportXls").header("X-Access-Token", adminToken()).param("depositaryReceiptNo", receipt))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.header()
                        .string("Content-Disposition", org.hamcrest.Matchers.containsString(".xls")));
        // Deleting the unsubmitted new letter succeeds, and that deletion is what frees the list.
        mockMvc.perform(delete("/letterDeposit/syLetterDeposit/delete").header("X-Access-Token", adminToken()).param("id", newId))
                .andExpect(jsonPath("$.success").value(true));
        // The delete reset the list's is_reference flag to 0.
        assertEquals(0, taken("P" + n));
        // The deleted letter no longer appears in the listing.
        mockMvc.perform(get("/letterDeposit/syLetterDeposit/list").header("X-Access-Token", adminToken()).param("containerNumber", "C2-" + n))
                .andExpect(jsonPath("$.result.total").value(0));
    }

    @Test
    void aPackingListDroppedByAnEditIsFreed() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // %1$s is the list letter and %2$s the suffix, giving line id "AI<n>" under list "A<n>"
        // (the same for B). preIds repeats the line id.
        String line = "{\"syPreAssembledPackingListItemId\":\"%1$sI%2$s\",\"preIds\":\"%1$sI%2$s\",\"syPreAssembledPackingListId\":\"%1$s%2$s\"}";
        // Two lists, each with one line and status '1', so both can be taken by one letter.
        for (String list : new String[]{"A", "B"}) {
            jdbc.update("INSERT INTO sy_pre_assembled_packing_list (id, status) VALUES (?, '1')", list + n);
            jdbc.update("INSERT INTO sy_pre_assembled_packing_list_item (id, sy_pre_assembled_packing_list_id) VALUES (?,?)", list + "I" + n, list + n);
        }
        // The body is left open after A's line. The add appends B's line and closes it, while the
        // edit closes it with A's line only.
        String letter = "{\"depositaryReceiptNo\":\"YT" + n + "\",\"syLetterDepositItemList\":[" + String.format(line, "A", n);
        // The letter takes both lists, so both are marked taken.
        String id = send(post("/letterDeposit/syLetterDeposit/add"), letter + "," + String.format(line, "B", n) + "]}").getJSONObject("result").getString("id");
        assertEquals(1, taken("B" + n));
        // substring(1) drops the opening brace so the id can be put in front. The edited letter
        // keeps only list A.
        send(put("/letterDeposit/syLetterDeposit/edit"), "{\"id\":\"" + id + "\"," + letter.substring(1) + "]}");
        // A stays taken, while B, dropped by the edit, is freed.
        assertEquals(1, taken("A" + n));
        assertEquals(0, taken("B" + n));
    }

    @Test
    void letterLinesAreAddedListedEditedAndDeleted() throws Exception {
        String n = String.valueOf(System.nanoTime());
        // No letter row with id "L"+n is created; the line is added through its own endpoint, and
        // the unique item number is used to find it again.
        send(post("/letterDeposit/syLetterDepositItem/add"), "{\"syLetterDepositId\":\"L" + n + "\",\"itemNumber\":\"K-" + n + "\",\"smallPo\":\"PO-1\"}");
        // The item number filter finds exactly the one line, whose generated id is read from the
        // first record.
        String id = JSONObject.parseObject(mockMvc.perform(get("/letterDeposit/syLetterDepositItem/list").header("X-Access-Token", adminToken())
                        .param("itemNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(1))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // The edit sends only id and smallPo, and the queryById that follows shows smallPo changed
        // to PO-2.
        send(put("/letterDeposit/syLetterDepositItem/edit"), "{\"id\":\"" + id + "\",\"smallPo\":\"PO-2\"}");
        mockMvc.perform(get("/letterDeposit/syLetterDepositItem/queryById").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.result.smallPo").value("PO-2"));
        mockMvc.perform(delete("/letterDeposit/syLetterDepositItem/delete").header("X-Access-Token", adminToken()).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/letterDeposit/syLetterDepositItem/list").header("X-Access-Token", adminToken()).param("itemNumber", "K-" + n))
                .andExpect(jsonPath("$.result.total").value(0));
    }
}
