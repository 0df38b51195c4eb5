/*
 * Runs one translation group through the i18n endpoints under a random key in this order: save,
 * reload, save again as an edit, reload, delete. onlyGroup asserts that the keyword search finds
 * exactly one group, so each reload also checks that the edit left no second group behind. call
 * fails the test on any response whose success flag is not true.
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
 * Translation groups: saved with two languages, edited (one language blanked), listed, deleted.
 */
class ReportI18nControllerTest extends ServerTestBase {

    @Test
    void savesEditsListsAndDeletesATranslationGroup() throws Exception {
        // The random key is also the list keyword, so the searches see only this run's group.
        String key = "t" + UUID.randomUUID().toString().replace("-", "");
        save("{\"i18nKey\":\"" + key + "\",\"bizType\":\"report\",\"sourceText\":\"Total\","
                + "\"texts\":{\"en\":{\"text\":\"Total\"},\"de\":{\"text\":\"Summe\"}}}");
        JSONObject group = onlyGroup(key);
        assertEquals("Summe", group.getJSONObject("texts").getJSONObject("de").getString("text"));
        assertEquals(2, group.getJSONObject("texts").size());

        // Setting oldI18nKey to the same key makes this save an edit of the existing group. The
        // blank German text is expected to drop that language, leaving one entry, rather than
        // store an empty string.
        save("{\"i18nKey\":\"" + key + "\",\"oldI18nKey\":\"" + key + "\",\"bizType\":\"report\","
                + "\"texts\":{\"de\":{\"text\":\"\"},\"en\":{\"text\":\"Sum\"}}}");
        group = onlyGroup(key);
        assertEquals(1, group.getJSONObject("texts").size());
        assertEquals("Sum", group.getJSONObject("texts").getJSONObject("en").getString("text"));

        // The delete body is an array of groups, each named by its key, so one request can remove
        // several groups.
        call(post("/jmreport/i18n/delete").contentType(MediaType.APPLICATION_JSON).content("[{\"i18nKey\":\"" + key + "\"}]"));
        assertEquals(0, groups(key).size());
    }

    private void save(String body) throws Exception {
        call(post("/jmreport/i18n/save").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JSONObject onlyGroup(String key) throws Exception {
        JSONArray groups = groups(key);
        assertEquals(1, groups.size());
        return groups.getJSONObject(0);
    }

    private JSONArray groups(String key) throws Exception {
        return call(get("/jmreport/i18n/list").param("keyword", key)).getJSONObject("result").getJSONArray("records");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
