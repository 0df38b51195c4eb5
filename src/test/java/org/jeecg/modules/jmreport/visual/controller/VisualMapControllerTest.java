/*
 * Runs the /map routes as the admin through call, which attaches the token to each request, and
 * list, which filters by name. One map is followed from save through edit, detail, data and
 * removal.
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

/** The visual designer's maps (/map): a map's GeoJSON added, listed by name, edited, read back and removed. */
class VisualMapControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONArray list(String name) throws Exception {
        // Maps are found by their unique name, since the code below is the same on every run.
        return call(get("/map/list").param("name", name)).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void aMapIsAddedListedEditedReadAndRemoved() throws Exception {
        String name = "map" + System.nanoTime();
        JSONObject map = new JSONObject();
        map.put("name", name);
        // A fixed code, so nothing in the test looks maps up by it.
        map.put("code", "110000");
        map.put("data", "{\"type\":\"FeatureCollection\",\"features\":[]}");
        assertTrue(call(post("/map/save").contentType(MediaType.APPLICATION_JSON).content(map.toJSONString())).getBooleanValue("success"));
        JSONObject listed = list(name).getJSONObject(0);
        assertEquals(ADMIN, listed.getString("createBy"));
        // A live row carries delFlag "0".
        assertEquals("0", listed.getString("delFlag"));

        map.put("id", listed.getString("id"));
        map.put("name", name + "E");
        assertTrue(call(post("/map/update").contentType(MediaType.APPLICATION_JSON).content(map.toJSONString())).getBooleanValue("success"));
        assertEquals(name + "E", call(get("/map/detail").param("id", map.getString("id"))).getJSONObject("result").getString("name"));
        // The data route answers with the stored GeoJSON at the top level, so type is read
        // directly from the reply.
        assertEquals("FeatureCollection", call(get("/map/data").param("id", map.getString("id"))).getString("type"));

        assertTrue(call(post("/map/remove").param("ids", map.getString("id"))).getBooleanValue("success"));
        // After removal, a search for the edited name returns an empty page.
        assertTrue(list(name + "E").isEmpty());
    }
}
