/*
 * Calls the salary card, salary, team and vacation routes through MockMvc as the admin user and
 * reads each JSON answer with fastjson. Each test makes rows under a random user or header id, or
 * under the admin, then adds, lists, edits and deletes them, checking each step through a later
 * query. The querySalary checks show how a card number is split into groups of four and how
 * salaries are picked by month; the vacation check shows a year filter and half-day periods.
 */
package org.jeecg.modules.geke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The records of 047_geke: salary cards with their monthly salaries, salaries, teams and vacations.
 */
class GekeControllersTest extends ServerTestBase {

    /**
     * Every call carries the admin token in X-Access-Token, and the body is read as UTF-8 so
     * Chinese values compare as sent.
     */
    private String call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Sends body as a JSON request body, as the add and edit routes take it.
     */
    private JSONObject json(HttpMethod method, String path, Object body) throws Exception {
        return JSON.parseObject(call(request(method, path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body))));
    }

    /**
     * params must come as name, value pairs; each pair becomes one query parameter.
     */
    private JSONObject get(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = request(HttpMethod.GET, path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return JSON.parseObject(call(request));
    }

    /**
     * Eight hex characters of a random UUID, used as a user or header id so rows of one run are
     * not mixed with those of others.
     */
    private static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void salaryCardsAreKeptAndQuerySalarySplitsTheCardAndTakesTheMonth() throws Exception {
        // The admin's own id: querySalary answers only the caller's cards, so this card is kept
        // under the admin.
        String user = sysBaseAPI.getUserByName(ADMIN).getId();
        json(HttpMethod.POST, "/salary/salaryCard/add", Map.of("userId", user, "card", "6222000011112222"));
        JSONArray cards = get("/salary/salaryCard/list", "userId", user).getJSONObject("result").getJSONArray("records");
        assertEquals(1, cards.size());
        String cardId = cards.getJSONObject(0).getString("id");
        // Salaries in March and April, so asking for 2024-03 must keep only the first.
        json(HttpMethod.POST, "/salary/salary/add", Map.of("headerId", cardId, "salaryDate", "2024-03-10", "amount", 5000));
        json(HttpMethod.POST, "/salary/salary/add", Map.of("headerId", cardId, "salaryDate", "2024-04-10", "amount", 6000));

        JSONObject march = get("/salary/salaryCard/querySalary", "userId", user, "date", "2024-03");
        JSONObject card = march.getJSONArray("card").getJSONObject(0);
        // The 16-digit number 6222000011112222 is split into fours: del holds 6222 and del4 the
        // last group, 2222.
        assertEquals("6222", card.getString("del"));
        assertEquals("2222", card.getString("del4"));
        assertEquals(1, march.getJSONArray("data").size());
        assertEquals(5000, march.getJSONArray("data").getJSONObject(0).getIntValue("amount"));

        // Edit replaces the card number, and queryById reads back the new one.
        json(HttpMethod.PUT, "/salary/salaryCard/edit", Map.of("id", cardId, "card", "6222000011113333"));
        assertEquals("6222000011113333", get("/salary/salaryCard/queryById", "id", cardId).getJSONObject("result").getString("card"));
        // A 12-digit card 622200001111 fills only three groups, the third being 1111.
        json(HttpMethod.PUT, "/salary/salaryCard/edit", Map.of("id", cardId, "card", "622200001111"));
        assertEquals("1111", get("/salary/salaryCard/querySalary", "userId", user, "date", "2024-03").getJSONArray("card").getJSONObject(0).getString("del3"),
                "a card shorter than sixteen digits is split as far as it goes");
        // After delete, queryById answers with no result.
        call(request(HttpMethod.DELETE, "/salary/salaryCard/delete").param("id", cardId));
        assertNull(get("/salary/salaryCard/queryById", "id", cardId).get("result"));
    }

    @Test
    void querySalaryAnswersTheCallersOwnCardsOnly() throws Exception {
        // A card under a random user other than the admin, with a 7000 salary in March.
        String other = unique();
        json(HttpMethod.POST, "/salary/salaryCard/add", Map.of("userId", other, "card", "6222000044445555"));
        String cardId = get("/salary/salaryCard/list", "userId", other).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        json(HttpMethod.POST, "/salary/salary/add", Map.of("headerId", cardId, "salaryDate", "2024-03-10", "amount", 7000));

        JSONObject answer = get("/salary/salaryCard/querySalary", "userId", other, "date", "2024-03");
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        // Although another user's id is asked for, every card answered belongs to the admin.
        answer.getJSONArray("card").forEach(card -> assertEquals(adminId, ((JSONObject) card).getString("userId")));
        assertFalse(answer.toJSONString().contains("7000"), "another user's salary is not answered");
        call(request(HttpMethod.DELETE, "/salary/salaryCard/delete").param("id", cardId));
    }

    @Test
    void salariesAreAddedListedEditedAndDeleted() throws Exception {
        // headerId is a random value, not a card id; the salary routes store it and list by it as
        // given.
        String header = unique();
        json(HttpMethod.POST, "/salary/salary/add", Map.of("headerId", header, "salaryDate", "2024-05-10", "amount", 100));
        JSONArray records = get("/salary/salary/list", "headerId", header).getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size());
        String id = records.getJSONObject(0).getString("id");
        json(HttpMethod.PUT, "/salary/salary/edit", Map.of("id", id, "amount", 200));
        assertEquals(200, get("/salary/salary/queryById", "id", id).getJSONObject("result").getIntValue("amount"));
        // deleteBatch takes its ids as a request parameter; here there is just one.
        call(request(HttpMethod.DELETE, "/salary/salary/deleteBatch").param("ids", id));
        assertEquals(0, get("/salary/salary/list", "headerId", header).getJSONObject("result").getJSONArray("records").size());
    }

    @Test
    void teamsAreFoundByUserAndNameEditedAndDeleted() throws Exception {
        String user = unique();
        json(HttpMethod.POST, "/teams/teams/add", Map.of("userId", user, "name", "研发"));
        json(HttpMethod.POST, "/teams/teams/add", Map.of("userId", user, "name", "测试"));
        // queryUserTeams answers a bare JSON array rather than the result wrapper, filtered by
        // user and name, so only 研发 matches.
        JSONArray teams = JSON.parseArray(call(request(HttpMethod.GET, "/teams/teams/queryUserTeams").param("userId", user).param("name", "研发")));
        assertEquals(1, teams.size());
        String id = teams.getJSONObject(0).getString("id");
        assertEquals(2, get("/teams/teams/list", "userId", user).getJSONObject("result").getJSONArray("records").size());
        json(HttpMethod.PUT, "/teams/teams/edit", Map.of("id", id, "name", "运维"));
        assertEquals("运维", get("/teams/teams/queryById", "id", id).getJSONObject("result").getString("name"));
        call(request(HttpMethod.DELETE, "/teams/teams/delete").param("id", id));
        // Deleting one of the user's two teams leaves one.
        assertEquals(1, get("/teams/teams/list", "userId", user).getJSONObject("result").getJSONArray("records").size());
    }

    /** A time of day as the server's clock reads it, written the way the JSON settings (GMT+8) read it. */
    private static String at(int year, int hour, int minute) {
        // Builds 3 February of the given year at that hour in the server's zone and rewrites the
        // same instant in GMT+8; on a UTC server, for example, 9:00 becomes 17:00 in the string,
        // which the server reads back as 9:00.
        return ZonedDateTime.of(year, 2, 3, hour, minute, 0, 0, ZoneId.systemDefault())
                .withZoneSameInstant(ZoneId.of("GMT+8")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void vacationsOfThisYearComeWithTheirHalfDayPeriods() throws Exception {
        String user = unique();
        // The current year in the server's zone, the year list2 is expected to answer.
        int year = ZonedDateTime.now().getYear();
        // This year's vacation runs from 9:00 to 19:30 on one day; last year's, from 9:00 to
        // 14:00, must be left out of list2.
        json(HttpMethod.POST, "/vacation/vacation/add", Map.of("userId", user, "holidayType", "1",
                "startDate", at(year, 9, 0), "endDate", at(year, 19, 30)));
        json(HttpMethod.POST, "/vacation/vacation/add", Map.of("userId", user, "holidayType", "1",
                "startDate", at(year - 1, 9, 0), "endDate", at(year - 1, 14, 0)));
        JSONArray body = get("/vacation/vacation/list2", "userid", user).getJSONArray("vacationsBody");
        assertEquals(1, body.size());
        // For the 9:00 to 19:30 day the start is reported as period 1 and the end as period 3.
        assertEquals("1", body.getJSONObject(0).getString("start"));
        assertEquals("3", body.getJSONObject(0).getString("end"));

        // list, unlike list2, filters by userId and holidayType without a year, so both vacations
        // are listed; the first record is the one edited and deleted.
        String id = get("/vacation/vacation/list", "userId", user, "holidayType", "1").getJSONObject("result")
                .getJSONArray("records").getJSONObject(0).getString("id");
        // Only state is sent, and it is changed to 2.
        json(HttpMethod.PUT, "/vacation/vacation/edit", Map.of("id", id, "state", "2"));
        assertEquals("2", get("/vacation/vacation/queryById", "id", id).getJSONObject("result").getString("state"));
        call(request(HttpMethod.DELETE, "/vacation/vacation/delete").param("id", id));
        // Of the two vacations one remains after the delete.
        assertEquals(1, get("/vacation/vacation/list", "userId", user).getJSONObject("result").getJSONArray("records").size());
    }
}
