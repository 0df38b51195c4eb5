/*
 * Walks a process design through the controller's add, list, edit, deploy and delete routes over
 * MockMvc, checking the Flowable repository wherever the design reaches the engine. The key, with
 * a nanoTime suffix, is both the BPMN process id and part of the stored name, so the list filter
 * and the engine queries see only this run's design. The id read back from the list drives every
 * later call.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.flowable.engine.RepositoryService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A process design: added, found by name, renamed, deployed to the engine and deleted with its deployments. */
class ExtActProcessControllerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Adds the admin token and a JSON content type and parses the UTF-8 body; callers check fields
     * of the reply, not the HTTP status.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void designAddedListedEditedDeployedAndDeleted() throws Exception {
        String key = "p" + System.nanoTime();
        // A minimal executable BPMN model, a start event flowing to an end event, whose process id
        // is the key, so deploying it yields a definition under that key.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" name=\"leave\" isExecutable=\"true\"><startEvent id=\"s\"/>"
                + "<sequenceFlow id=\"f\" sourceRef=\"s\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>";
        // The add takes the model in processXml as Base64, so the XML is encoded from its UTF-8
        // bytes first.
        String xml64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        // Added with processStatus 0; after deployProcess the same field is expected to read 1.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"leave " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\"" + xml64 + "\"}"));

        // processName contains the key, so filtering by it yields exactly this design.
        JSONArray rows = call(get("/act/process/extActProcess/list").param("processName", key)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, rows.size());
        String id = rows.getJSONObject(0).getString("id");

        // The edit sends only id and the new name, which the read after it returns.
        call(put("/act/process/extActProcess/edit").content("{\"id\":\"" + id + "\",\"processName\":\"trip " + key + "\"}"));
        assertEquals("trip " + key, call(get("/act/process/extActProcess/queryById").param("id", id)).getJSONObject("result").getString("processName"));

        JSONObject deployed = call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + id + "\"}"));
        assertEquals("发布成功", deployed.getString("message"));
        // Exactly one engine definition under the key shows the deploy handed the model to
        // Flowable.
        assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).count());
        assertEquals(1, call(get("/act/process/extActProcess/queryById").param("id", id)).getJSONObject("result").getIntValue("processStatus"));

        // Deleting the design must also remove its engine deployment, as the final count of zero
        // checks.
        call(delete("/act/process/extActProcess/delete").param("id", id));
        assertFalse(call(get("/act/process/extActProcess/queryById").param("id", id)).getBooleanValue("success"));
        assertEquals(0, repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).count());
    }
}
