/*
 * Exercises the map endpoints with the admin token. A map is added under a random name, read back
 * through the paged list filtered by that name, then deleted by the id the list returned. The call
 * helper fails the test whenever the response's success flag is not true, so each step also
 * asserts that its request succeeded.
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
 * The designer's own maps: added, listed by name, deleted.
 */
class MapControllerTest extends ServerTestBase {

    @Test
    void addsListsAndDeletesAMap() throws Exception {
        // The random name makes the name filter match only this run's map, so the size checks hold
        // on a database other runs also use.
        String name = "m" + UUID.randomUUID().toString().replace("-", "");
        call(post("/jmreport/map/addMapData").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"label\":\"Test map\",\"data\":\"{\\\"type\\\":\\\"FeatureCollection\\\"}\"}"));

        JSONArray maps = maps(name);
        assertEquals(1, maps.size());
        JSONObject map = maps.getJSONObject(0);
        assertEquals("Test map", map.getString("label"));
        assertEquals("{\"type\":\"FeatureCollection\"}", map.getString("data"));
        // A fresh map comes back with delFlag 0, and after the delete the same name lists nothing.
        assertEquals("0", map.getString("delFlag"));

        call(post("/jmreport/map/delMapSource").contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + map.getString("id") + "\"}"));
        assertEquals(0, maps(name).size());
    }

    private JSONArray maps(String name) throws Exception {
        return call(get("/jmreport/map/mapList").param("name", name)).getJSONObject("result").getJSONArray("records");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
