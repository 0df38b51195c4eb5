/*
 * Posts operation-log entries to the flow add endpoint and reads them back through the list
 * endpoint. Each test builds its log content with System.nanoTime, so a keyWord search matches
 * only the row that run wrote. The call helper sends every request with the admin token and a JSON
 * content type, then parses the reply. The list helper turns name-value pairs into query
 * parameters and returns result.records.
 */
package org.jeecg.modules.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The operation log: a record is added and found again by its content, operator and day. */
class SysCommonFlowControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    private JSONArray list(String... params) throws Exception {
        MockHttpServletRequestBuilder request = get("/sys/common/flow/list");
        // Parameters come in pairs, with the name at i and its value at i + 1, so callers pass an
        // even count.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Only the page's records are returned, not the total; the unique keyWord keeps every
        // expected count at 0 or 1.
        return call(request).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void addedOperationIsListed() throws Exception {
        String content = "opened case " + System.nanoTime();
        call(post("/sys/common/flow/add").content("{\"logContent\":\"" + content + "\",\"createUserId\":\"u7\",\"createUserName\":\"Wang\"}"));
        JSONArray found = list("keyWord", content);
        assertEquals(1, found.size());
        // The add body has no createTime, so this checks that adding a record gives it one.
        assertNotNull(found.getJSONObject(0).get("createTime"));
    }

    /** The operator matches the user's name or account; the day range bounds the operation time. */
    @Test
    void operatorAndDayFilters() throws Exception {
        String content = "closed case " + System.nanoTime();
        call(post("/sys/common/flow/add").content("{\"logContent\":\"" + content + "\",\"createUserId\":\"acc42\",\"createUserName\":\"Li\","
                + "\"createTime\":\"2025-03-04 10:00:00\"}"));
        // The operator filter matches part of a value: the prefix acc4 finds the account acc42,
        // and the user name finds the same row.
        assertEquals(1, list("keyWord", content, "operator", "acc4").size());
        assertEquals(1, list("keyWord", content, "operator", "Li").size());
        assertEquals(0, list("keyWord", content, "operator", "Zhao").size());
        // With the record's own day as start, an end on the next day and an end on that same day
        // both include it, so the end day counts as a whole day. A start on the following day
        // leaves it out.
        assertEquals(1, list("keyWord", content, "startTime", "2025-03-04", "endTime", "2025-03-05").size());
        assertEquals(1, list("keyWord", content, "startTime", "2025-03-04", "endTime", "2025-03-04").size());
        assertEquals(0, list("keyWord", content, "startTime", "2025-03-05").size());
    }
}
