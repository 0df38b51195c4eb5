/*
 * Runs one expression through the controller's add, list, edit, queryById and delete routes over
 * MockMvc, each step relying on what the previous one stored. The name carries a nanoTime suffix
 * so the list filter matches only this run's row, and the id read back from that list is what the
 * edit, read and delete calls target.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A process expression: added, found by name, its expression changed, deleted. */
class ExtActExpressionControllerTest extends ServerTestBase {

    /**
     * Adds the admin token and a JSON content type, then parses the UTF-8 body; the HTTP status is
     * not checked, so callers assert on fields of the reply.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void expressionAddedListedEditedAndDeleted() throws Exception {
        String name = "days" + System.nanoTime();
        assertEquals("添加成功！", call(post("/act/process/extActExpression/add")
                .content("{\"name\":\"" + name + "\",\"expression\":\"${days > 3}\"}")).getString("message"));

        // Filtering by the unique name must return exactly the one row just added, with the
        // expression as sent.
        JSONArray rows = call(get("/act/process/extActExpression/list").param("name", name)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, rows.size());
        assertEquals("${days > 3}", rows.getJSONObject(0).getString("expression"));
        String id = rows.getJSONObject(0).getString("id");

        // The edit sends only id and the new expression; the read after it shows the change was
        // stored.
        call(put("/act/process/extActExpression/edit").content("{\"id\":\"" + id + "\",\"expression\":\"${days > 5}\"}"));
        assertEquals("${days > 5}", call(get("/act/process/extActExpression/queryById").param("id", id)).getJSONObject("result").getString("expression"));

        assertEquals("删除成功!", call(delete("/act/process/extActExpression/delete").param("id", id)).getString("message"));
        // After the delete, queryById for the same id reports success false.
        assertFalse(call(get("/act/process/extActExpression/queryById").param("id", id)).getBooleanValue("success"));
    }
}
