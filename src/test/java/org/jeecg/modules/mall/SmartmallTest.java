/*
 * Exercises the mall's CRUD endpoints for carts, goods, products, orders, order lines and users,
 * and checks the derived views built on them. Rows are told apart by names that include newId, or
 * by random int ids, so that list filters find only this test's rows. addNamed adds a row and
 * reads its id back by filtering on that name. The salary tests build a seller, orders in several
 * statuses and one order line each. They then check how the salary list splits the line salaries
 * by order status and month.
 */
package org.jeecg.modules.mall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.modules.mahjong.MahjongMallTestSupport;
import org.junit.jupiter.api.Test;

/**
 * The mall: goods and their products, carts, orders and their lines, mall users and the
 * sellers' salary.
 */
class SmartmallTest extends MahjongMallTestSupport {

    /**
     * Gives explicit ids for goods and orders; the range starts at 1, so an id is always positive.
     */
    private static int newIntId() {
        return ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    }

    /** Adds a row whose name field holds a value of its own, and answers its id. */
    private int addNamed(String base, String nameField, String name, Object... fields) throws Exception {
        // fields are key, value pairs as in map; the name is put in afterwards, so it replaces any
        // name field among them.
        java.util.Map<String, Object> body = map(fields);
        body.put(nameField, name);
        postOk(base + "/add", body);
        // Filtering by the unique name finds exactly the new row, and the id is taken from the
        // list rather than from add's reply.
        JsonNode records = getOk(base + "/list?" + nameField + "=" + name).path("records");
        assertEquals(1, records.size());
        return records.get(0).path("id").asInt();
    }

    @Test
    void cartRecordsAreAddedListedEditedAndDeleted() throws Exception {
        String name = "cart" + newId();
        int id = addNamed("/mall/smartmallCart", "goodsName", name, "userId", 7, "price", 9.5, "number", 2);
        putOk("/mall/smartmallCart/edit", map("id", id, "number", 3));
        JsonNode cart = getOk("/mall/smartmallCart/queryById?id=" + id);
        assertEquals(3, cart.path("number").asInt());
        assertEquals(9.5, cart.path("price").asDouble());
        // The export filters by the unique name, so the import adds exactly one copy of the edited
        // row.
        exportAndImport("/mall/smartmallCart", "goodsName=" + name);
        JsonNode carts = getOk("/mall/smartmallCart/list?goodsName=" + name).path("records");
        assertEquals(2, carts.size());
        // The imported copy keeps the edited number 3, not the 2 the cart was added with.
        assertEquals(3, carts.get(1).path("number").asInt());
        deleteOk("/mall/smartmallCart/delete?id=" + id);
        // After delete, queryById answers success false rather than an empty result.
        assertFalse(call(get("/mall/smartmallCart/queryById?id=" + id), null).path("success").asBoolean());
    }

    @Test
    void sharableGoodsAreOnSaleWithCommissionedProducts() throws Exception {
        String name = "goods" + newId();
        int onSale = newIntId();
        int offSale = newIntId();
        // Both goods share one name so that pageCanShare's name filter sees only these two;
        // gallery goes in as a list and comes back as two entries.
        postOk("/mall/goods/add", map("id", onSale, "name", name, "isOnSale", 1, "deleted", 0, "gallery", java.util.List.of("a.png", "b.png")));
        postOk("/mall/goods/add", map("id", offSale, "name", name, "isOnSale", 0, "deleted", 0));
        // Of the five products only dear and cheap are expected to qualify; the one with salary
        // -1, the deleted one and the one on the goods that is off sale are left out.
        int dear = addNamed("/mall/smartmallGoodsProduct", "specifications", "dear" + newId(), "goodsId", onSale, "salary", 8);
        addNamed("/mall/smartmallGoodsProduct", "specifications", "cheap" + newId(), "goodsId", onSale, "salary", 3);
        addNamed("/mall/smartmallGoodsProduct", "specifications", "none" + newId(), "goodsId", onSale, "salary", -1);
        addNamed("/mall/smartmallGoodsProduct", "specifications", "gone" + newId(), "goodsId", onSale, "salary", 9, "deleted", 1);
        addNamed("/mall/smartmallGoodsProduct", "specifications", "off" + newId(), "goodsId", offSale, "salary", 5);

        JsonNode shared = getOk("/mall/goods/pageCanShare?name=" + name).path("records");
        assertEquals(1, shared.size());
        assertEquals(onSale, shared.get(0).path("id").asInt());
        assertEquals(2, shared.get(0).path("gallery").size());
        JsonNode products = shared.get(0).path("products");
        // Products come ordered by salary ascending, 3 before 8.
        assertEquals(2, products.size());
        assertEquals(3, products.get(0).path("salary").asInt(), "cheapest commission first");
        assertEquals(dear, products.get(1).path("id").asInt());

        // Putting the second goods on sale adds it to the shareable page, which raises the total
        // to 2.
        putOk("/mall/goods/edit", map("id", offSale, "isOnSale", 1));
        assertEquals(2, getOk("/mall/goods/pageCanShare?name=" + name).path("total").asInt());
        putOk("/mall/smartmallGoodsProduct/edit", map("id", dear, "salary", 1));
        assertEquals(1, getOk("/mall/smartmallGoodsProduct/queryById?id=" + dear).path("salary").asInt());
        deleteOk("/mall/smartmallGoodsProduct/deleteBatch?ids=" + dear);
        deleteOk("/mall/goods/deleteBatch?ids=" + onSale + "," + offSale);
        assertEquals(0, getOk("/mall/goods/list?name=" + name).path("total").asInt());
    }

    @Test
    void sellersEarnTheSalaryOfTheirOrderLines() throws Exception {
        String seller = "seller" + newId();
        // salerFlag 1 makes this user a seller whose salary the list reports; the buyer is added
        // without it.
        int sellerId = addNamed("/mall/user", "username", seller, "salerFlag", 1);
        int buyerId = addNamed("/mall/user", "username", "buyer" + newId());
        int waiting = newIntId();
        int done = newIntId();
        int cancelled = newIntId();
        // Order statuses 101, 401 and 102 each get one line for the seller in month 3; the 401
        // line is timed late on the month's last day and must still count in that month.
        postOk("/mall/smartmallOrder/add", map("id", waiting, "userId", buyerId, "orderStatus", 101, "actualPrice", 20));
        postOk("/mall/smartmallOrder/add", map("id", done, "userId", buyerId, "orderStatus", 401));
        postOk("/mall/smartmallOrder/add", map("id", cancelled, "userId", buyerId, "orderStatus", 102));
        String line = "line" + newId();
        int lineId = addNamed("/mall/smartmallOrderGoods", "goodsName", line, "orderId", waiting, "salerId", sellerId,
                "salary", 5, "number", 2, "addTime", "2026-03-10 10:00:00");
        addNamed("/mall/smartmallOrderGoods", "goodsName", "line" + newId(), "orderId", done, "salerId", sellerId,
                "salary", 3, "number", 1, "addTime", "2026-03-31 23:00:00");
        addNamed("/mall/smartmallOrderGoods", "goodsName", "line" + newId(), "orderId", cancelled, "salerId", sellerId,
                "salary", 7, "number", 1, "addTime", "2026-03-11 10:00:00");

        JsonNode salary = getOk("/mall/salary/list?username=" + seller + "&year=2026&month=3").path("records").get(0);
        // salaryGoing sums salary times number over the 101 order, 5 x 2; salaryOver takes the 401
        // line, 3 x 1; the 102 line's 7 counts in neither sum, yet all three lines list.
        assertEquals(10, salary.path("salaryGoing").asInt(), "5 x 2 of the order not paid yet");
        assertEquals(3, salary.path("salaryOver").asInt(), "the completed order");
        assertEquals(3, salary.path("orderGoods").size());
        JsonNode april = getOk("/mall/salary/list?username=" + seller + "&year=2026&month=4").path("records").get(0);
        // Month 4 has no lines, so the sum comes back null or absent rather than 0, while the
        // seller's row still lists.
        assertTrue(april.path("salaryGoing").isNull() || april.path("salaryGoing").isMissingNode(), april.toString());
        assertEquals(0, getOk("/mall/salary/list?username=buyer-none").path("total").asInt());

        // the order is paid: its line's salary moves along with its status
        putOk("/mall/smartmallOrder/edit", map("id", waiting, "orderStatus", 402));
        assertEquals(402, getOk("/mall/smartmallOrder/queryById?id=" + waiting).path("orderStatus").asInt());
        // Without year and month the list covers all the seller's lines; the 10 moves from going
        // to over, 3 + 10 = 13.
        salary = getOk("/mall/salary/list?username=" + seller).path("records").get(0);
        assertEquals(0, salary.path("salaryGoing").asInt());
        assertEquals(13, salary.path("salaryOver").asInt());

        assertEquals(1, getOk("/mall/smartmallOrder/list?id=" + done).path("total").asInt());
        putOk("/mall/smartmallOrderGoods/edit", map("id", lineId, "number", 4));
        assertEquals(4, getOk("/mall/smartmallOrderGoods/queryById?id=" + lineId).path("number").asInt());
        deleteOk("/mall/smartmallOrderGoods/delete?id=" + lineId);
        deleteOk("/mall/smartmallOrder/delete?id=" + cancelled);
        assertFalse(call(get("/mall/smartmallOrder/queryById?id=" + cancelled), null).path("success").asBoolean());
        // Clearing salerFlag drops the user from the salary list altogether.
        putOk("/mall/user/edit", map("id", sellerId, "salerFlag", 0));
        assertEquals(0, getOk("/mall/salary/list?username=" + seller).path("total").asInt());
        deleteOk("/mall/user/delete?id=" + sellerId);
    }

    @Test
    void ordersAddedWithoutIdAreNumberedInTurn() throws Exception {
        // No id is given, so the server assigns one; the test expects the next add to get the
        // following number.
        int first = addNamed("/mall/smartmallOrder", "orderSn", "sn" + newId(), "orderStatus", 101);
        int second = addNamed("/mall/smartmallOrder", "orderSn", "sn" + newId(), "orderStatus", 101);
        assertEquals(first + 1, second);
    }

    @Test
    void goodsAddedWithoutIdAreNumberedInTurn() throws Exception {
        int first = addNamed("/mall/goods", "name", "goods" + newId(), "isOnSale", 1, "deleted", 0);
        int second = addNamed("/mall/goods", "name", "goods" + newId(), "isOnSale", 1, "deleted", 0);
        assertEquals(first + 1, second);
    }

    @Test
    void salaryLinesOfADeletedOrderStillList() throws Exception {
        String unionId = newId();
        String seller = "seller" + newId();
        // The union id is what ties this mall user to a log-in account further down.
        int sellerId = addNamed("/mall/user", "username", seller, "salerFlag", 1, "weixinUnionid", unionId);
        int order = newIntId();
        postOk("/mall/smartmallOrder/add", map("id", order, "userId", sellerId, "orderStatus", 101));
        addNamed("/mall/smartmallOrderGoods", "goodsName", "line" + newId(), "orderId", order, "salerId", sellerId,
                "salary", 5, "number", 1);
        deleteOk("/mall/smartmallOrder/delete?id=" + order);
        // Once the order is deleted its line no longer adds to salaryGoing, yet the seller's row
        // still lists.
        assertEquals(0, getOk("/mall/salary/list?username=" + seller).path("records").get(0).path("salaryGoing").asInt());

        String userId = logInAsNewUser();
        // A third-party account of type wechat_applet ties the new log-in user to the seller's
        // union id, and pageByUser finds the seller's lines through it.
        jdbcTemplate.update("insert into sys_third_account (id, sys_user_id, third_type, third_user_uuid) values (?, ?, 'wechat_applet', ?)",
                newId(), userId, unionId);
        JsonNode lines = getOk("/mall/salary/pageByUser").path("records");
        assertEquals(1, lines.size());
        // The deleted order's line still lists, but with no order info.
        assertTrue(lines.get(0).path("orderInfo").isNull() || lines.get(0).path("orderInfo").isMissingNode());
    }

    @Test
    void logInUserWithoutMallAccountHasNoMallUserNorSales() throws Exception {
        logInAsNewUser();
        // The fresh user has no third-party account that leads to a mall user, so both calls are
        // refused, each with its own message.
        refused(get("/mall/user/loginUser"), null, "未找到对应数据");
        refused(get("/mall/salary/pageByUser"), null, "没有数据");
    }
}
