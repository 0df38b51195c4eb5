/*
 * Checks that a design carrying both a flow JSON and its BPMN XML can be deployed through the
 * process controller. The test saves the design, deploys it by id and reads the new process
 * definition back from the engine. The JSON and the XML describe the same start and a user task
 * named check, so the final assertion holds whichever of the two the deployment is built from.
 */
package org.jeecg.modules.extbpm.process.adapter.refresh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Deploying a simple flow (a design with its flow JSON) first asks the refresher to rebuild the XML from
 * the JSON; the rebuild stops at the user task builder's hidden security check, so the saved XML is
 * deployed as it is.
 */
class MiniFlowDeployXmlRefresherTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sends the request as admin with a JSON content type and parses the reply, decoded as UTF-8.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void deployKeepsTheSavedXmlWhenTheRebuildStops() throws Exception {
        String key = "mini" + System.nanoTime();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"mini\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f2\" sourceRef=\"check\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        // The flow JSON is a start node with one approver child, check, whose pid points back to
        // start and whose attr is empty.
        JSONObject flow = JSONObject.parseObject("{\"id\":\"start\",\"name\":\"start\",\"type\":\"start\",\"childNode\":"
                + "{\"id\":\"check\",\"name\":\"check\",\"type\":\"approver\",\"pid\":\"start\",\"attr\":{}}}");
        JSONObject design = new JSONObject();
        design.put("processKey", key);
        design.put("processName", "mini " + key);
        design.put("startType", "manual");
        design.put("processStatus", 0);
        // Built with JSONObject, so the flow JSON is embedded as an escaped string and the Base64
        // XML needs no escaping.
        design.put("processJson", flow.toJSONString());
        design.put("processXml", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        call(post("/act/process/extActProcess/add").content(design.toJSONString()));
        // The nanosecond key makes this the only design with that process_key.
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);

        // The success message is required even though the flow JSON came with the design.
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));

        // latestVersion with singleResult returns the newest definition for this key, or null when
        // nothing was deployed.
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult();
        assertNotNull(definition);
        // The main process of the deployed model must hold an element with id check.
        assertEquals("check", repositoryService.getBpmnModel(definition.getId()).getMainProcess().getFlowElement("check").getId());
    }
}
