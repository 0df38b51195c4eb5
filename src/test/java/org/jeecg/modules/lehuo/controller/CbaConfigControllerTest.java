/*
 * Exercises the config routes under one random key: add, list, edit and queryById on the record,
 * then reading and saving by field through get and save, and finally delete. The row's id equals
 * its field, so id lookups and field lookups reach the same record. Only some calls have their
 * answers checked; the reads that follow show whether the earlier writes took effect.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Settings of the file library: records added, listed, edited and deleted, and values read and
 * saved by key.
 */
class CbaConfigControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject json(MockHttpServletRequestBuilder request, JSONObject body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    /**
     * Returns the result when there is one and otherwise the message, so a failed read shows the
     * server's error in the assertion failure instead of null.
     */
    private String value(String key) throws Exception {
        JSONObject res = call(get("/lehuo/cba/config/get").param("field", key));
        return res.getString("result") != null ? res.getString("result") : res.getString("message");
    }

    @Test
    void settingIsAddedListedEditedReadSavedAndDeleted() throws Exception {
        // "k" plus 10 hex digits of a random UUID keeps the key apart from real settings and from
        // other runs.
        String key = "k" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        JSONObject row = new JSONObject();
        row.put("id", key);
        row.put("field", key);
        row.put("value", "5");
        json(post("/lehuo/cba/config/add"), row);
        assertEquals(1, call(get("/lehuo/cba/config/list").param("field", key)).getJSONObject("result").getIntValue("total"));

        row.put("value", "7");
        json(put("/lehuo/cba/config/edit"), row);
        assertEquals("7", call(get("/lehuo/cba/config/queryById").param("id", key)).getJSONObject("result").getString("value"));
        assertEquals("7", value(key));

        // save takes only field and value. For a key that exists it replaces the value: 7 becomes
        // 9, and the list still holds one row.
        JSONObject save = new JSONObject();
        save.put("field", key);
        save.put("value", "9");
        json(post("/lehuo/cba/config/save"), save);
        assertEquals("9", value(key), "saving a known key replaces its value");
        assertEquals(1, call(get("/lehuo/cba/config/list").param("field", key)).getJSONObject("result").getIntValue("total"));

        // For a key not yet stored, save inserts a row whose id is the field itself, which is why
        // queryById with that key finds it.
        String other = key + "n";
        save.put("field", other);
        json(post("/lehuo/cba/config/save"), save);
        assertEquals("9", call(get("/lehuo/cba/config/queryById").param("id", other)).getJSONObject("result").getString("value"),
                "a new key is stored under its own id");

        // Both rows are removed, but only the first one's absence is checked.
        call(delete("/lehuo/cba/config/delete").param("id", key));
        call(delete("/lehuo/cba/config/delete").param("id", other));
        assertFalse(call(get("/lehuo/cba/config/queryById").param("id", key)).getBooleanValue("success"));
    }
}
