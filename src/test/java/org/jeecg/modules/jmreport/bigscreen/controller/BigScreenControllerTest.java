/*
 * Walks one big screen through add, list, design save, open, copy and soft delete over MockMvc
 * with the admin token. The add route serves for both creating and saving: a body without an id
 * creates a screen, and the later body carrying the id saves its design into that screen. The copy
 * is found by its name with the suffix the copy route appends. After the delete, the list by the
 * original name returns only the copy, while the deleted row stays in the table with del_flag 1.
 */
package org.jeecg.modules.jmreport.bigscreen.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The big screens (/jmreport/bigscreen): added, listed, their design saved, opened, copied and moved to the recycle bin. */
class BigScreenControllerTest extends ServerTestBase {

    private static final String ROUTE = "/jmreport/bigscreen";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Sets no token and checks no status, so callers add the header themselves; the body is read
     * as UTF-8 because the copy's name has non-ASCII characters.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Posts the screen and fails unless success is true; it returns the result object, which
     * carries the screen's id.
     */
    private JSONObject add(String token, JSONObject screen) throws Exception {
        JSONObject reply = call(post(ROUTE + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(screen.toJSONString()));
        assertTrue(reply.getBooleanValue("success"), reply.toJSONString());
        return reply.getJSONObject("result");
    }

    /**
     * The list reply's result is a plain array, not a page object.
     */
    private JSONArray list(String token, String name) throws Exception {
        return call(get(ROUTE + "/list").header("X-Access-Token", token).param("screenName", name)).getJSONArray("result");
    }

    @Test
    void screensAreAddedDesignedCopiedAndDeleted() throws Exception {
        String token = adminToken();
        // System.nanoTime makes the name unique per run, so the list counts only this test's
        // screens.
        String name = "screen" + System.nanoTime();
        JSONObject screen = new JSONObject();
        screen.put("screenName", name);
        // protectionCode is set here so that the copy can be checked for not carrying it.
        screen.put("desScreenMainJson", "{\"name\":\"" + name + "\",\"width\":1920,\"protectionCode\":\"p\"}");
        String id = add(token, screen).getString("id");
        JSONArray listed = list(token, name);
        assertEquals(1, listed.size());
        assertEquals(ADMIN, listed.getJSONObject(0).getString("createBy"));

        JSONObject design = new JSONObject();
        design.put("id", id);
        design.put("desScreenItemJson", "[{\"component\":\"bar\"}]");
        add(token, design);
        JSONObject opened = call(get(ROUTE + "/queryById").header("X-Access-Token", token).param("id", id)).getJSONObject("result");
        assertEquals("[{\"component\":\"bar\"}]", opened.getString("desScreenItemJson"));
        assertEquals(name, opened.getString("screenName"));
        assertEquals(ADMIN, opened.getString("updateBy"));

        assertTrue(call(post(ROUTE + "/copyReport").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\"}")).getBooleanValue("success"));
        // The copy's name is the original name plus the suffix _副本, both as screen name and inside
        // its main JSON.
        JSONObject copy = list(token, name + "_副本").getJSONObject(0);
        JSONObject copyMain = JSONObject.parseObject(copy.getString("desScreenMainJson"));
        assertEquals(name + "_副本", copyMain.getString("name"));
        // The original's protection code must be absent from the copy.
        assertTrue(copyMain.get("protectionCode") == null);
        assertEquals(opened.getString("desScreenItemJson"), copy.getString("desScreenItemJson"));

        assertTrue(call(delete(ROUTE + "/delete").header("X-Access-Token", token).param("id", id)).getBooleanValue("success"));
        // The list by the original name still matches the copy, whose name starts with it, while
        // the deleted screen has dropped out.
        listed = list(token, name);
        assertEquals(1, listed.size());
        assertEquals(copy.getString("id"), listed.getJSONObject(0).getString("id"));
        // The row is kept and only flagged as deleted.
        assertEquals(1, jdbc.queryForObject("SELECT del_flag FROM jmreport_big_screen WHERE id = ?", Integer.class, id));
    }
}
