/*
 * Runs the /visual routes as the admin through call, which attaches the token to every request.
 * The test first creates a folder through /category and uses its id as the screen's type. It then
 * follows one screen through save, list, update, detail, copy and remove. list filters by folder
 * id and screen name, which ties every check to this run's rows.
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

/** The visual designer's big screens (/visual): a screen saved under a folder, listed by it, edited, copied and removed. */
class VisualApiControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONArray list(String category, String name) throws Exception {
        // result.records holds the page; category takes the folder id and screenName the search
        // text.
        return call(get("/visual/list").param("category", category).param("screenName", name)).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void aScreenIsSavedListedEditedCopiedAndRemoved() throws Exception {
        String name = "screen" + System.nanoTime();
        // filed under a folder of the designer's, whose id has 19 digits
        String folder = "folder" + System.nanoTime();
        call(post("/category/save").contentType(MediaType.APPLICATION_JSON).content(new JSONObject().fluentPut("categoryKey", folder).toJSONString()));
        // The folder's id is read back by listing its unique key.
        String category = call(get("/category/list").param("categoryKey", folder)).getJSONArray("result").getJSONObject(0).getString("id");
        JSONObject screen = new JSONObject();
        screen.put("screenName", name);
        // The folder id goes in type, and list later filters on it as category.
        screen.put("type", category);
        // desScreenMainJson is stored as a string holding the screen's own name and a
        // protectionCode.
        screen.put("desScreenMainJson", "{\"name\":\"" + name + "\",\"protectionCode\":\"1\"}");
        // The save reply carries the new screen's id in result.
        String id = call(post("/visual/save").contentType(MediaType.APPLICATION_JSON).content(screen.toJSONString()))
                .getJSONObject("result").getString("id");
        JSONArray listed = list(category, name);
        assertEquals(1, listed.size());
        assertEquals(ADMIN, listed.getJSONObject(0).getString("createBy"));

        screen.put("id", id);
        screen.put("screenName", name + "E");
        assertTrue(call(post("/visual/update").contentType(MediaType.APPLICATION_JSON).content(screen.toJSONString())).getBooleanValue("success"));
        assertEquals(name + "E", call(get("/visual/detail").param("id", id)).getJSONObject("result").getString("screenName"));

        // The copy lands in the same folder under the name with the _副本 suffix appended.
        assertTrue(call(post("/visual/copy").param("id", id)).getBooleanValue("success"));
        JSONObject copy = list(category, name + "E_副本").getJSONObject(0);
        // The copy's inner JSON has its name rewritten to match the new screen name.
        assertEquals(name + "E_副本", JSONObject.parseObject(copy.getString("desScreenMainJson")).getString("name"));
        // The protectionCode is not carried into the copy.
        assertTrue(JSONObject.parseObject(copy.getString("desScreenMainJson")).getString("protectionCode") == null);

        assertTrue(call(post("/visual/remove").param("ids", id)).getBooleanValue("success"));
        // After removing the original, the search for name still finds one screen, the copy, whose
        // name contains it, e.g. screen123E_副本 for screen123.
        assertEquals(1, list(category, name).size());
    }
}
