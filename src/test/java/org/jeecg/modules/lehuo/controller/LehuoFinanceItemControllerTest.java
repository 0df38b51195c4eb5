/*
 * Checks how finance items change a team's money, read back through team/queryById after each
 * step. An income of 100 and an expense of 30 leave 70. Editing the expense to 40 gives 60 and
 * deleting it gives 100, so each edit or delete takes back the amount the item had counted. A
 * second test dates four incomes in different months and expects listForTeam to total and page
 * only the months asked, newest first.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A team's purse: a new team starts at 0, an income adds to it, an expense is stored negative
 * and takes from it, and editing or deleting an item takes back what it had counted.
 */
class LehuoFinanceItemControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject json(MockHttpServletRequestBuilder request, JSONObject body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    /**
     * Money is compared with compareTo, so 70 and 70.00 count as equal whatever scale the server
     * returns.
     */
    private BigDecimal money(String teamId) throws Exception {
        return call(get("/lehuo/team/queryById").param("id", teamId)).getJSONObject("result").getBigDecimal("money");
    }

    /**
     * The fee is sent as a positive string; the flag decides whether it counts as income or
     * expense.
     */
    private JSONObject item(String teamId, String remark, int flag, String fee) {
        JSONObject item = new JSONObject();
        item.put("teamId", teamId);
        item.put("remark", remark);
        item.put("flag", flag);
        item.put("fee", fee);
        return item;
    }

    @Test
    void itemsMoveTheTeamMoney() throws Exception {
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        JSONObject team = new JSONObject();
        team.put("name", "team" + tag);
        String teamId = json(post("/lehuo/team/add"), team).getJSONObject("result").getString("id");
        assertEquals(0, money(teamId).compareTo(BigDecimal.ZERO));

        json(post("/lehuo/financeItem/add"), item(teamId, "in" + tag, LehuoConstant.FINANCE_IN, "100"));
        json(post("/lehuo/financeItem/add"), item(teamId, "out" + tag, LehuoConstant.FINANCE_OUT, "30"));
        // 0 + 100 - 30 = 70.
        assertEquals(0, money(teamId).compareTo(new BigDecimal("70")));

        // Filtering by the expense flag leaves only the one expense.
        JSONArray items = call(get("/lehuo/financeItem/list").param("teamId", teamId).param("flag", "" + LehuoConstant.FINANCE_OUT))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, items.size());
        JSONObject out = items.getJSONObject(0);
        assertEquals(0, out.getBigDecimal("fee").compareTo(new BigDecimal("-30")), "an expense is stored negative");

        JSONObject edited = item(teamId, "out" + tag, LehuoConstant.FINANCE_OUT, "40");
        edited.put("id", out.getString("id"));
        json(put("/lehuo/financeItem/edit"), edited);
        // The old -30 is taken back and the new -40 counted: 70 + 30 - 40 = 60.
        assertEquals(0, money(teamId).compareTo(new BigDecimal("60")));

        assertTrue(call(delete("/lehuo/financeItem/delete").param("id", out.getString("id"))).getBooleanValue("success"));
        // Deleting the expense returns its 40: 60 + 40 = 100.
        assertEquals(0, money(teamId).compareTo(new BigDecimal("100")));
    }

    @Test
    void theTeamListKeepsTheItemsOfTheMonthsAsked() throws Exception {
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        JSONObject team = new JSONObject();
        team.put("name", "team" + tag);
        String teamId = json(post("/lehuo/team/add"), team).getJSONObject("result").getString("id");
        // Each income's fee equals its month number, so a sum shows which months were counted.
        String[][] items = {{"2", "2024-02-15 12:00:00"}, {"3", "2024-03-15 12:00:00"}, {"4", "2024-04-15 12:00:00"}, {"5", "2024-05-15 12:00:00"}};
        for (String[] each : items) {
            JSONObject item = item(teamId, "month" + each[0], LehuoConstant.FINANCE_IN, each[0]);
            item.put("happenTime", each[1]);
            json(post("/lehuo/financeItem/add"), item);
        }
        // March to April inclusive matches only the incomes of 3 and 4, so feeIn is 7.
        JSONObject result = call(get("/lehuo/financeItem/listForTeam").param("teamId", teamId).param("beginYear", "2024")
                .param("beginMonth", "3").param("endYear", "2024").param("endMonth", "4")).getJSONObject("result");
        assertEquals(0, result.getBigDecimal("feeIn").compareTo(new BigDecimal("7")), "the income of March and April");
        JSONArray found = result.getJSONObject("pageData").getJSONArray("records");
        assertEquals(2, found.size());
        // Ordered by happenTime descending: April's 4 before March's 3.
        assertEquals(4, found.getJSONObject(0).getIntValue("fee"), "the latest first");
        assertEquals(3, found.getJSONObject(1).getIntValue("fee"));
    }
}
