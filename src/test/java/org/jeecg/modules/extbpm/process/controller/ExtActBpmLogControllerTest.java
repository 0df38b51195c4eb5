/*
 * Exercises the process log endpoints over HTTP as the admin user. add writes a log row, list
 * filters rows by process instance id and sorts them by opTime, and edit, queryById, delete and
 * deleteBatch work on single rows by id. Each test uses a process instance id with a nanosecond
 * suffix, so rows left by other runs do not show up in its lists.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The process logs: written, listed by their process instance in the order asked, changed and removed. */
class ExtActBpmLogControllerTest extends ServerTestBase {

    /**
     * Sends the request as admin with a JSON content type and parses the reply, read with the
     * response's own character encoding.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    /**
     * Returns the records of the first result page for one instance, sorted by opTime in the given
     * direction.
     */
    private JSONArray list(String procInstId, String order) throws Exception {
        return call(get("/act/process/extActBpmLog/list").param("procInstId", procInstId)
                .param("column", "opTime").param("order", order)).getJSONObject("result").getJSONArray("records");
    }

    /**
     * Builds the JSON by hand, so remarks must not contain double quotes; opTime is given as
     * year-month-day hour:minute:second.
     */
    private void add(String procInstId, String remarks, String opTime) throws Exception {
        call(post("/act/process/extActBpmLog/add").content("{\"procInstId\":\"" + procInstId + "\",\"remarks\":\""
                + remarks + "\",\"opTime\":\"" + opTime + "\"}"));
    }

    @Test
    void logsOfAProcessInstance() throws Exception {
        String procInstId = "p" + System.nanoTime();
        add(procInstId, "approved", "2026-01-02 10:00:00");
        // A second log whose instance id contains the first as a substring; the single match below
        // shows the filter compares the whole id, not a part of it.
        add("other" + procInstId, "other", "2026-01-02 10:00:00");
        JSONArray logs = list(procInstId, "asc");
        assertEquals(1, logs.size());
        String id = logs.getJSONObject(0).getString("id");

        // Only remarks is sent with the id, and queryById must then show the new text.
        call(put("/act/process/extActBpmLog/edit").content("{\"id\":\"" + id + "\",\"remarks\":\"rejected\"}"));
        assertEquals("rejected", call(get("/act/process/extActBpmLog/queryById").param("id", id)).getJSONObject("result").getString("remarks"));

        // deleteBatch takes the ids as a request parameter, and afterwards the instance has no
        // logs left.
        call(delete("/act/process/extActBpmLog/deleteBatch").param("ids", id));
        assertEquals(0, list(procInstId, "asc").size());
    }

    /** column/order sort the list: asc gives the oldest first, any other order the newest first. */
    @Test
    void listIsSortedByTheAskedColumn() throws Exception {
        String procInstId = "p" + System.nanoTime();
        add(procInstId, "second", "2026-01-02 10:00:00");
        // The later log is added first, so an ascending list must reorder the rows to put first at
        // the top.
        add(procInstId, "first", "2026-01-01 10:00:00");
        assertEquals("first", list(procInstId, "asc").getJSONObject(0).getString("remarks"));
        assertEquals("second", list(procInstId, "desc").getJSONObject(0).getString("remarks"));
    }

    @Test
    void unknownLogIsRefused() throws Exception {
        // Editing or deleting an id that matches no row reports success as false.
        assertFalse(call(put("/act/process/extActBpmLog/edit").content("{\"id\":\"missing\"}")).getBooleanValue("success"));
        assertFalse(call(delete("/act/process/extActBpmLog/delete").param("id", "missing")).getBooleanValue("success"));
    }
}
