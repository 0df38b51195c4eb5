package org.jeecg.modules.jmreport.form.controller;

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
 * A report form's options from a report dictionary: all entries in their order, or those whose
 * text holds the search text, or one page of them.
 */
class FormApiControllerTest extends ServerTestBase {

    @Test
    void offersTheEntriesOfADictionary() throws Exception {
        String code = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        call(post("/jmreport/dict/add").contentType(MediaType.APPLICATION_JSON).content("{\"dictName\":\"Status\",\"dictCode\":\"" + code + "\"}"));
        String dictId = call(get("/jmreport/dict/list").param("dictCode", code)).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        addItem(dictId, "Paid", "2", 2);
        addItem(dictId, "Open", "1", 1);

        JSONArray all = options(get("/jmreport/form/getDictList").param("dictCode", code).param("queryAll", "true"));
        assertEquals(2, all.size());
        assertEquals("Open", all.getJSONObject(0).getString("text"));
        assertEquals("1", all.getJSONObject(0).getString("value"));

        JSONArray found = options(get("/jmreport/form/getDictList").param("dictCode", code).param("searchText", "ai").param("queryAll", "true"));
        assertEquals(1, found.size());
        assertEquals("2", found.getJSONObject(0).getString("value"));

        JSONArray page = options(get("/jmreport/form/getDictList").param("dictCode", code).param("queryAll", "false").param("pageNo", "2").param("pageSize", "1"));
        assertEquals(1, page.size());
        assertEquals("Paid", page.getJSONObject(0).getString("text"));

        call(delete("/jmreport/dict/thoroughDelete").param("id", dictId));
    }

    private void addItem(String dictId, String text, String value, int order) throws Exception {
        call(post("/jmreport/dictItem/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"dictId\":\"" + dictId + "\",\"itemText\":\"" + text + "\",\"itemValue\":\"" + value + "\",\"sortOrder\":" + order + "}"));
    }

    private JSONArray options(MockHttpServletRequestBuilder request) throws Exception {
        return call(request).getJSONArray("result");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString());
    }
}
