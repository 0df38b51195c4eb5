/*
 * Walks one booking through its states. A freshly logged-in user books for tomorrow evening and
 * reads the booking back with its display fields worked out. The admin then processes it from the
 * waiting list, and finally the user edits and deletes it. The token field selects the acting
 * user, so the test swaps it to the admin and back.
 */
package org.jeecg.modules.mahjong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Bookings: a user books, the shop sees it waiting and accepts or rejects it.
 */
class MahjongBookingTest extends MahjongMallTestSupport {

    @Test
    void bookingWaitsAndIsProcessed() throws Exception {
        // Arrival is 20:00 tomorrow and leaving is 25 hours after tomorrow's midnight, i.e. 01:00
        // the day after. That crossing sets nextDayFlag and the next-day leave text checked below.
        Date tomorrow = DateUtil.beginOfDay(DateUtil.tomorrow());
        Date come = DateUtil.offset(tomorrow, DateField.HOUR_OF_DAY, 20);
        Date leave = DateUtil.offset(tomorrow, DateField.HOUR_OF_DAY, 25);
        // Each of these two bodies lacks one required date and must be refused with that field's
        // message.
        refused(post("/mahjong/booking/add"), map("comeTime", come.getTime()), "请选择预定日期！");
        refused(post("/mahjong/booking/add"), map("bookDate", tomorrow.getTime()), "请选择预计到店时间！");

        String userId = logInAsNewUser();
        // as the forms send them: what is sent is what is read back, whatever the machine's zone
        postOk("/mahjong/booking/add", map("bookDate", DateUtil.formatDate(tomorrow), "comeTime", DateUtil.formatDateTime(come),
                "leaveTime", DateUtil.formatDateTime(leave)));
        // The new user has no other bookings, so exactly one record is expected.
        JsonNode mine = getOk("/mahjong/booking/myBooking").path("records");
        assertEquals(1, mine.size());
        JsonNode booking = mine.get(0);
        assertEquals(DateUtil.formatDate(tomorrow), booking.path("bookDate").asText());
        assertEquals(DateUtil.formatDateTime(come), booking.path("comeTime").asText());
        String id = booking.path("id").asText();
        assertEquals(userId, booking.path("userId").asText());
        assertEquals(1, booking.path("nextDayFlag").asInt(), "leaves the next day");
        assertEquals("明天", booking.path("bookDateStr").asText());
        assertEquals("20:00", booking.path("comeTimeStr").asText());
        assertEquals("次日 01:00", booking.path("leaveTimeStr").asText());

        JsonNode waiting = getOk("/mahjong/booking/listWaitProcess?userId=" + userId).path("records");
        assertEquals(1, waiting.size());
        assertEquals(userId, waiting.get(0).path("user").path("id").asText());

        // The booker's token is kept so the later steps can act as the booker again.
        String bookerToken = token;
        token = adminToken();
        // Status 30 with rejectReason 20 processes the booking, and the processing user and time
        // must then be filled in.
        putOk("/mahjong/booking/editStatus", map("id", id, "status", 30, "rejectReason", 20));
        JsonNode processed = getOk("/mahjong/booking/queryById?id=" + id);
        assertEquals(30, processed.path("status").asInt());
        assertEquals(20, processed.path("rejectReason").asInt());
        assertFalse(processed.path("processUserId").asText().isEmpty());
        assertFalse(processed.path("processTime").isNull());
        // Once processed, the booking no longer appears in the waiting list.
        assertEquals(0, getOk("/mahjong/booking/listWaitProcess?userId=" + userId).path("total").asInt());

        token = bookerToken;
        putOk("/mahjong/booking/edit", map("id", id, "status", 40));
        assertEquals(40, getOk("/mahjong/booking/list?id=" + id).path("records").get(0).path("status").asInt());
        deleteOk("/mahjong/booking/delete?id=" + id);
        assertTrue(getOk("/mahjong/booking/myBooking").path("records").isEmpty());
    }
}
