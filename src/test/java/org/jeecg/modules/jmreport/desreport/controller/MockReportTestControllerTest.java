package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The report's sample API data: a submitted form is kept under a short id and read back, and the
 * sample records are filtered by a date given as yyyy-MM-dd.
 */
class MockReportTestControllerTest extends ServerTestBase {

    @Test
    void keepsASubmittedFormAndReadsItBack() throws Exception {
        JSONArray ids = call(post("/jmreport/test/submit/handle").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Li\",\"age\":30}")).getJSONArray("result");
        assertEquals(8, ids.getString(0).length());
        JSONObject data = call(get("/jmreport/test/submit/handle").param("dataIds", ids.getString(0))).getJSONObject("result");
        assertEquals("Li", data.getString("name"));
        assertEquals(30, data.getIntValue("age"));
    }

    @Test
    void filtersTheSampleRecordsByDate() throws Exception {
        // open without a log-in; the report module's own token check refuses the routes it does not open
        JSONArray rows = JSONObject.parseObject(mockMvc.perform(get("/jmreport/test/getUserMsg").param("riqi", "2022-10-22"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONArray("data");
        assertEquals(9, rows.size());
        assertEquals("2022年10月22日", rows.getJSONObject(0).getString("riqi"));
        assertEquals("Token校验失败，无权限访问！", JSONObject.parseObject(mockMvc.perform(get("/jmreport/test/getUserList"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getString("message"));
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSONObject.parseObject(body);
    }
}
