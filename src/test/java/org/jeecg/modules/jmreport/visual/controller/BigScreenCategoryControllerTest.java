/*
 * Runs the /category routes through call, which adds a fresh admin token to each request, and
 * list, which filters by categoryKey. One test follows a folder from save to removal, using a
 * nanoTime key so only its row matches, and ends with a request sent without a token.
 */
package org.jeecg.modules.jmreport.visual.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The visual designer's big screen folders (/category): added, listed by name, edited, read back and removed; no token, no list. */
class BigScreenCategoryControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONArray list(String key) throws Exception {
        // Here result is the array itself, not a page with records.
        return call(get("/category/list").param("categoryKey", key)).getJSONArray("result");
    }

    @Test
    void aFolderIsAddedListedEditedReadAndRemoved() throws Exception {
        String key = "folder" + System.nanoTime();
        JSONObject folder = new JSONObject();
        folder.put("categoryKey", key);
        assertTrue(call(post("/category/save").contentType(MediaType.APPLICATION_JSON).content(folder.toJSONString())).getBooleanValue("success"));
        JSONObject listed = list(key).getJSONObject(0);
        assertEquals(ADMIN, listed.getString("createBy"));
        // A live row carries delFlag "0".
        assertEquals("0", listed.getString("delFlag"));

        folder.put("id", listed.getString("id"));
        folder.put("categoryKey", key + "E");
        assertTrue(call(post("/category/update").contentType(MediaType.APPLICATION_JSON).content(folder.toJSONString())).getBooleanValue("success"));
        // The detail read shows the update stored the new key.
        assertEquals(key + "E", call(get("/category/detail").param("id", folder.getString("id"))).getJSONObject("result").getString("categoryKey"));

        assertTrue(call(post("/category/remove").param("ids", folder.getString("id"))).getBooleanValue("success"));
        // After removal, even the edited key lists nothing.
        assertTrue(list(key + "E").isEmpty());
        // Sent through mockMvc directly, bypassing call, so the request carries no token and the
        // reply reports success false.
        String refused = mockMvc.perform(get("/category/list").param("categoryKey", key + "E"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertEquals(false, JSONObject.parseObject(refused).getBooleanValue("success"));
    }
}
