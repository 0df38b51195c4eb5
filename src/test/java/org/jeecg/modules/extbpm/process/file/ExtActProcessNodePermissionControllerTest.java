/*
 * Runs one node field rule through the permission controller's routes over MockMvc, each call
 * building on what the previous one stored. The process id has a nanoTime suffix so the list
 * filter sees only this run's rule. The id read back from that list targets the edit, read and
 * delete.
 */
package org.jeecg.modules.extbpm.process.file;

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

/** A node's field rule: added, a second with the same code refused, found by process, renamed, deleted. */
class ExtActProcessNodePermissionControllerTest extends ServerTestBase {

    private static final String BASE = "/act/process/extActProcessNodePermission";

    /**
     * Adds the admin token and a JSON content type and parses the UTF-8 body; the HTTP status is
     * not checked.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void ruleAddedListedEditedAndDeleted() throws Exception {
        String processId = "p" + System.nanoTime();
        // The same body is posted twice, so the second add carries the same ruleCode amount.
        String rule = "{\"processId\":\"" + processId + "\",\"processNodeCode\":\"task1\",\"ruleCode\":\"amount\","
                + "\"ruleName\":\"amount\",\"ruleType\":\"1\",\"status\":\"1\"}";
        assertEquals("添加成功！", call(post(BASE + "/add").content(rule)).getString("message"));
        // The repeat is refused with the duplicate-code message and stores nothing, as the list
        // below holds one row.
        assertEquals("规则编码已存在，不允许重复添加！", call(post(BASE + "/add").content(rule)).getString("message"));

        // The list by processId returns the one rule, on node task1.
        JSONArray rows = call(get(BASE + "/list").param("processId", processId)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, rows.size());
        assertEquals("task1", rows.getJSONObject(0).getString("processNodeCode"));
        String id = rows.getJSONObject(0).getString("id");

        // The edit sends id, ruleName and ruleType; both changed fields are read back.
        call(put(BASE + "/edit").content("{\"id\":\"" + id + "\",\"ruleName\":\"total\",\"ruleType\":\"2\"}"));
        JSONObject edited = call(get(BASE + "/queryById").param("id", id)).getJSONObject("result");
        assertEquals("total", edited.getString("ruleName"));
        assertEquals("2", edited.getString("ruleType"));

        assertEquals("删除成功!", call(delete(BASE + "/delete").param("id", id)).getString("message"));
        // After the delete, queryById for the same id reports success false.
        assertFalse(call(get(BASE + "/queryById").param("id", id)).getBooleanValue("success"));
    }
}
