/*
 * Exercises the mahjong desk flow and its records through the shop's endpoints. It covers plain
 * add, list, edit and delete for desks, desk records, bills and prices. It also opens a desk, pays
 * for it in two bills and checks it out into one record, then checks the shop's income figures.
 * Status 10 and 20 serve as idle and busy for desks, and as going and checked-out for records.
 * Rows are found by ids from newId or by a random type.
 */
package org.jeecg.modules.mahjong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Desks: records kept, a desk opened, paid for in parts and checked out; its record's bill; the
 * price table.
 */
class MahjongDeskTest extends MahjongMallTestSupport {

    @Test
    void deskRecordsAreAddedListedEditedAndDeleted() throws Exception {
        String id = newId();
        postOk("/mahjong/desk/add", map("id", id));
        JsonNode page = getOk("/mahjong/desk/list?id=" + id);
        assertEquals(1, page.path("records").size());
        assertEquals(10, page.path("records").get(0).path("status").asInt(), "a new desk is idle");

        putOk("/mahjong/desk/edit", map("id", id, "status", 20));
        assertEquals(20, getOk("/mahjong/desk/queryById?id=" + id).path("status").asInt());

        deleteOk("/mahjong/desk/delete?id=" + id);
        // call is used instead of getOk because the lookup of a deleted desk is expected to fail.
        assertFalse(call(get("/mahjong/desk/queryById?id=" + id), null).path("success").asBoolean());
    }

    @Test
    void openedDeskIsPaidInPartsAndCheckedOut() throws Exception {
        String deskId = newId();
        postOk("/mahjong/desk/add", map("id", deskId));
        // Starting makes the desk busy (20), and starting it again while busy is refused.
        postOk("/mahjong/desk/start", map("id", deskId, "startTime", "2026-03-05 13:00:00"));
        assertEquals(20, getOk("/mahjong/desk/queryById?id=" + deskId).path("status").asInt());
        refused(post("/mahjong/desk/start"), map("id", deskId, "startTime", "2026-03-05 13:10:00"), "牌局进行中，不可重复开牌！");

        // First part: 120 minutes for 100, paid in cash (type 40) as a single amount.
        postOk("/mahjong/desk/pay", map("deskId", deskId, "endTime", "2026-03-05 15:00:00", "minutes", 120,
                "money", 100, "payType", "40", "payMoney", "100"));
        // Second part: 60 minutes for 50, split over pay types 20 and 30 with amounts 30 and 20 in
        // the same order.
        postOk("/mahjong/desk/pay", map("deskId", deskId, "endTime", "2026-03-05 16:00:00", "minutes", 60,
                "money", 50, "payType", "20,30", "payMoney", "30,20"));

        JsonNode bills = getOk("/mahjong/deskRecordBill/listGoing?deskId=" + deskId).path("records");
        assertEquals(2, bills.size());
        // The test does not rely on the order of the bills, so they are keyed by their payType
        // text.
        Map<String, JsonNode> byType = new HashMap<>();
        bills.forEach(bill -> byType.put(bill.path("payType").asText(), bill));
        assertEquals("现金支付", byType.get("40").path("payTypeName").asText());
        assertEquals("微信支付,支付宝支付", byType.get("20,30").path("payTypeName").asText());
        assertEquals("未注册用户", byType.get("40").path("user").path("nickname").asText());
        // happenMonth 3 comes from the March end time.
        assertEquals(3, byType.get("40").path("happenMonth").asInt());
        // Both bills belong to the desk record opened by start, and its id is taken from the cash
        // bill.
        String recordId = byType.get("40").path("deskRecordId").asText();

        // The checkout totals match the two parts: 180 = 120 + 60 minutes and 150 = 100 + 50.
        postOk("/mahjong/desk/checkout", map("deskId", deskId, "endTime", "2026-03-05 16:00:00", "minutes", 180,
                "money", 150, "personCount", 4));
        assertEquals(10, getOk("/mahjong/desk/queryById?id=" + deskId).path("status").asInt());
        JsonNode record = getOk("/mahjong/deskRecord/queryById?id=" + recordId);
        assertEquals(20, record.path("status").asInt(), "checked out");
        assertEquals(150, record.path("money").asInt());
        assertEquals(4, record.path("personCount").asInt());
        assertEquals(2026, record.path("happenYear").asInt());
        assertEquals(3, record.path("happenMonth").asInt());
        String payType = record.path("payType").asText();
        String payMoney = record.path("payMoney").asText();
        // The joined pay types may start with either bill, so both orders are accepted, and the
        // amounts must follow the same order.
        assertEquals(payType.startsWith("40") ? "40,20,30" : "20,30,40", payType, "the bills' pay types joined");
        // Amounts may come back with decimals such as 100.00, so .00 is removed before comparing.
        assertEquals(payType.startsWith("40") ? "100,30,20" : "30,20,100", payMoney.replace(".00", ""));
        assertEquals(0, getOk("/mahjong/deskRecordBill/listGoing?deskId=" + deskId).path("total").asInt(),
                "no going record after checkout");

        // Deleting the cash bill by its id makes its lookup fail afterwards.
        deleteOk("/mahjong/desk/deletePay?id=" + byType.get("40").path("id").asText());
        assertFalse(call(get("/mahjong/deskRecordBill/queryById?id=" + byType.get("40").path("id").asText()), null)
                .path("success").asBoolean());
    }

    @Test
    void deskStepsRefuseMissingFields() throws Exception {
        // Each request leaves out exactly one required field, giving a refusal for each of start
        // time, minutes, pay type and money.
        refused(post("/mahjong/desk/start"), map("id", newId()), "请填写开牌时间！");
        refused(post("/mahjong/desk/pay"), map("endTime", "2026-03-05 15:00:00", "money", 1, "payType", "40"), "请填写用时！");
        refused(post("/mahjong/desk/pay"), map("endTime", "2026-03-05 15:00:00", "minutes", 1, "money", 1), "请填写支付类型！");
        refused(post("/mahjong/desk/checkout"), map("endTime", "2026-03-05 15:00:00", "minutes", 1), "请填写费用！");
    }

    @Test
    void deskRecordAndBillRecordsAreKept() throws Exception {
        String recordId = newId();
        postOk("/mahjong/deskRecord/add", map("id", recordId, "deskId", "d1", "status", 10, "money", 80));
        // The list filters by both id and status 10, so the status filter is checked as well.
        assertEquals(1, getOk("/mahjong/deskRecord/list?id=" + recordId + "&status=10").path("total").asInt());
        putOk("/mahjong/deskRecord/edit", map("id", recordId, "money", 90));
        assertEquals(90, getOk("/mahjong/deskRecord/queryById?id=" + recordId).path("money").asInt());
        deleteOk("/mahjong/deskRecord/deleteBatch?ids=" + recordId);
        assertEquals(0, getOk("/mahjong/deskRecord/list?id=" + recordId).path("total").asInt());

        String billId = newId();
        // The record was deleted above, yet a bill naming its id is still stored and found by
        // deskRecordId.
        postOk("/mahjong/deskRecordBill/add", map("id", billId, "deskRecordId", recordId, "payType", "10", "payMoney", "5"));
        assertEquals(1, getOk("/mahjong/deskRecordBill/list?deskRecordId=" + recordId).path("total").asInt());
        putOk("/mahjong/deskRecordBill/edit", map("id", billId, "payMoney", "6"));
        assertEquals("6", getOk("/mahjong/deskRecordBill/queryById?id=" + billId).path("payMoney").asText());
        deleteOk("/mahjong/deskRecordBill/delete?id=" + billId);
        assertEquals(0, getOk("/mahjong/deskRecordBill/list?deskRecordId=" + recordId).path("total").asInt());
    }

    @Test
    void pricesAreCheckedAndListedAsTimes() throws Exception {
        refused(post("/mahjong/price/add"), map("beginHour", "08:00", "endHour", "12:00", "price", 20), "请选择类型！");
        refused(post("/mahjong/price/add"), map("type", 1, "beginHour", "08:00", "endHour", "12:00"), "请填写收费标准！");

        String id = newId();
        // A random type below one billion groups this test's price rows, so a list by type sees
        // only them.
        int type = new java.util.Random().nextInt(1_000_000_000);
        postOk("/mahjong/price/add", map("id", id, "type", 1, "beginHour", "08:30", "endHour", "11:30", "price", 0));
        JsonNode price = getOk("/mahjong/price/list?id=" + id).path("records").get(0);
        // The list shows hours as times on 2000-01-01 and widens the end hour to the last second
        // of its minute, so 11:30 becomes 11:30:59.
        assertEquals("2000-01-01 08:30:00", price.path("beginHour").asText());
        assertEquals("2000-01-01 11:30:59", price.path("endHour").asText());
        assertEquals("08:30", getOk("/mahjong/price/queryById?id=" + id).path("beginHour").asText(), "the row keeps its hour");

        // The edit also moves the row to the random type used later to find it and its copy.
        putOk("/mahjong/price/edit", map("id", id, "price", 25, "type", type));
        assertEquals(25, getOk("/mahjong/price/queryById?id=" + id).path("price").asInt());
        // Exporting the rows of this type and importing them back adds a copy. That gives two rows
        // of the type, and one left after the original is deleted.
        exportAndImport("/mahjong/price", "type=" + type);
        JsonNode prices = getOk("/mahjong/price/list?type=" + type).path("records");
        assertEquals(2, prices.size());
        assertEquals(25, prices.get(1).path("price").asInt());
        deleteOk("/mahjong/price/delete?id=" + id);
        assertEquals(1, getOk("/mahjong/price/list?type=" + type).path("total").asInt());
    }

    @Test
    void shopFiguresCountTodaysCheckedOutRecords() throws Exception {
        String payer = logInAsNewUser();
        JsonNode incomeBefore = getOk("/mahjong/analysis/todayIncome");
        int ordersBefore = getOk("/mahjong/analysis/todayOrder").path("countOrder").asInt();
        // thisMonth counts from 0, so 1 is added to get the calendar month, e.g. 2 for February.
        int month = DateUtil.thisMonth() + 1;

        // The checked-out record (status 20) of 70, paid with type 10 by the payer, counts toward
        // the figures. The going record of 1000 below must add nothing.
        postOk("/mahjong/deskRecord/add", map("id", newId(), "status", 20, "money", 70, "payType", "10",
                "payUserId", payer, "happenMonth", month));
        postOk("/mahjong/deskRecord/add", map("id", newId(), "status", 10, "money", 1000, "happenMonth", month));

        JsonNode income = getOk("/mahjong/analysis/todayIncome");
        // Figures are compared as differences from the earlier readings, since other rows from the
        // same day also count.
        assertEquals(70, income.path("totalIncome").decimalValue().subtract(incomeBefore.path("totalIncome").decimalValue()).intValue());
        assertEquals(70, income.path("vipIncome").decimalValue().subtract(incomeBefore.path("vipIncome").decimalValue()).intValue(),
                "paid by VIP card alone");
        // listDailyIncome must hold 11 entries; monthIncome below must hold 12, the last being the
        // current month.
        assertEquals(11, income.path("listDailyIncome").size());
        assertEquals(ordersBefore + 1, getOk("/mahjong/analysis/todayOrder").path("countOrder").asInt());
        JsonNode months = getOk("/mahjong/analysis/monthIncome");
        assertEquals(12, months.size());
        assertEquals(String.valueOf(month), months.get(11).path("x").asText());
        JsonNode ranked = null;
        // The new payer has no other records, so the ranking must show exactly 70 for them.
        for (JsonNode user : getOk("/mahjong/analysis/rankUserCost")) {
            if (payer.equals(user.path("id").asText())) {
                ranked = user;
            }
        }
        assertEquals(70, ranked.path("money").asInt());
    }
}
