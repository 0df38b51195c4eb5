/*
 * Exercises the report dictionary entry endpoints through MockMvc with the admin token. The test
 * adds entries under a random dictionary id, lists them, edits one and deletes it. save posts JSON
 * to add or edit, list reads the records for one dictionary id, and both go through call, which
 * adds the token and parses the reply without checking success.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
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
 * A report dictionary's entries: added once per value, listed by dictionary in their order,
 * edited and deleted.
 */
class DictItemControllerTest extends ServerTestBase {

    @Test
    void addsListsEditsAndDeletesTheEntriesOfADictionary() throws Exception {
        // A random 32-character hex id; the test creates no dictionary row for it, so entries are
        // added under a dictId that only this test uses.
        String dictId = UUID.randomUUID().toString().replace("-", "");
        // Paid goes in first with sortOrder 2 and Open second with 1; the list below puts Open
        // first, so it is ordered by sortOrder rather than by insertion.
        assertEquals(true, save("add", "{\"dictId\":\"" + dictId + "\",\"itemText\":\"Paid\",\"itemValue\":\"2\",\"sortOrder\":2}").getBoolean("success"));
        assertEquals(true, save("add", "{\"dictId\":\"" + dictId + "\",\"itemText\":\"Open\",\"itemValue\":\"1\",\"sortOrder\":1}").getBoolean("success"));
        // Value 1 already exists in this dictionary, so the add is refused.
        assertEquals(false, save("add", "{\"dictId\":\"" + dictId + "\",\"itemText\":\"Again\",\"itemValue\":\"1\"}").getBoolean("success"));

        JSONArray items = list(dictId);
        assertEquals(2, items.size());
        assertEquals("Open", items.getJSONObject(0).getString("itemText"));
        String paid = items.getJSONObject(1).getString("id");

        // The edit keeps Paid's own value 2 and still succeeds, and without a sortOrder the entry
        // stays in second place.
        assertEquals(true, save("edit", "{\"id\":\"" + paid + "\",\"dictId\":\"" + dictId + "\",\"itemText\":\"Settled\",\"itemValue\":\"2\"}").getBoolean("success"));
        assertEquals("Settled", list(dictId).getJSONObject(1).getString("itemText"));

        // Only Paid is deleted; Open stays under the random dictId.
        call(delete("/jmreport/dictItem/delete").param("id", paid));
        assertEquals(1, list(dictId).size());
    }

    private JSONObject save(String route, String body) throws Exception {
        return call(post("/jmreport/dictItem/" + route).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONArray list(String dictId) throws Exception {
        return call(get("/jmreport/dictItem/list").param("dictId", dictId)).getJSONObject("result").getJSONArray("records");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString());
    }
}
