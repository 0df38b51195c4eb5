/*
 * Drives the attachment controller over MockMvc. One test adds, lists, renames and removes an
 * attachment under a log id unique to the run; the other shows edit and delete refuse an id with
 * no row. Listing goes through listOf, which filters by bpmLogId, and an attachment added under
 * another log id shows the filter keeps entries apart.
 */
package org.jeecg.modules.extbpm.process.file;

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
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A process log entry's attachments: added, listed by their entry, renamed and removed. */
class ExtActBpmFileControllerTest extends ServerTestBase {

    /**
     * Adds the admin token and a JSON content type and parses the reply; callers check its fields
     * rather than the HTTP status.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        RequestBuilder built = request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(built).andReturn().getResponse().getContentAsString());
    }

    /**
     * Returns the records of the paged list for one log id.
     */
    private JSONArray listOf(String logId) throws Exception {
        return call(get("/act/process/extActBpmFile/list").param("bpmLogId", logId)).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void attachmentsOfALogEntry() throws Exception {
        String logId = "log" + System.nanoTime();
        call(post("/act/process/extActBpmFile/add").content("{\"bpmLogId\":\"" + logId + "\",\"fileName\":\"a.pdf\",\"filePath\":\"x/a.pdf\"}"));
        // A second attachment under log id other must not appear in this run's list, so exactly
        // one row comes back.
        call(post("/act/process/extActBpmFile/add").content("{\"bpmLogId\":\"other\",\"fileName\":\"b.pdf\"}"));
        JSONArray files = listOf(logId);
        assertEquals(1, files.size());
        String id = files.getJSONObject(0).getString("id");

        // The edit sends only id and the new fileName; the read after it returns the new name.
        call(put("/act/process/extActBpmFile/edit").content("{\"id\":\"" + id + "\",\"fileName\":\"c.pdf\"}"));
        assertEquals("c.pdf", call(get("/act/process/extActBpmFile/queryById").param("id", id)).getJSONObject("result").getString("fileName"));

        call(delete("/act/process/extActBpmFile/delete").param("id", id));
        // After the delete the list for the log id is empty.
        assertEquals(0, listOf(logId).size());
    }

    /** Editing or deleting an attachment that is not there fails and writes nothing. */
    @Test
    void unknownAttachmentIsRefused() throws Exception {
        // Only the success flag is checked, not the message.
        assertFalse(call(put("/act/process/extActBpmFile/edit").content("{\"id\":\"missing\",\"fileName\":\"c.pdf\"}")).getBooleanValue("success"));
        assertFalse(call(delete("/act/process/extActBpmFile/delete").param("id", "missing")).getBooleanValue("success"));
    }
}
