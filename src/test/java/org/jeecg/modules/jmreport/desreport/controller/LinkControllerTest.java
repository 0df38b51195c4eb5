/*
 * Drives the report link endpoints through MockMvc as the admin user in one test whose steps
 * depend on their order. The first save creates a link and returns its id. The second save carries
 * that id to change the parameter. The queries and the delete then work on that same row. Each
 * request goes through call, which adds the token and fails the test when the response's success
 * flag is not true.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A report's links: saved (new, then edited under the same id), found by id and by type, deleted.
 */
class LinkControllerTest extends ServerTestBase {

    @Test
    void savesFindsAndDeletesTheLinksOfAReport() throws Exception {
        // A fresh report id on each run keeps the type queries from counting links left by other
        // runs.
        String reportId = UUID.randomUUID().toString().replace("-", "");
        String id = save("{\"reportId\":\"" + reportId + "\",\"linkType\":\"0\",\"parameter\":\"{}\"}").getString("result");
        // Passing the id makes this save an edit, and the assertion checks that the same id comes
        // back rather than a new one.
        assertEquals(id, save("{\"id\":\"" + id + "\",\"reportId\":\"" + reportId + "\",\"linkType\":\"0\",\"parameter\":\"{\\\"a\\\":1}\"}").getString("result"));

        JSONArray byId = call(get("/jmreport/link/queryByIds").param("ids", id)).getJSONArray("result");
        assertEquals("{\"a\":1}", byId.getJSONObject(0).getString("parameter"));
        assertEquals(1, links("0", reportId).size());
        // Type 1 finds nothing for the same report, so the lookup filters on linkType as well as
        // on reportId.
        assertEquals(0, links("1", reportId).size());

        call(post("/jmreport/link/delete").contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\"}"));
        assertEquals(0, links("0", reportId).size());
    }

    private JSONObject save(String body) throws Exception {
        return call(post("/jmreport/link/saveAndEdit").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONArray links(String linkType, String reportId) throws Exception {
        return call(get("/jmreport/link/getLinkData").param("linkType", linkType).param("reportId", reportId)).getJSONArray("result");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
