/*
 * Checks the loopPrepareDelegate service task. run deploys a one-node process through the
 * controller, stores the given loop configuration for that node and starts an instance. The test
 * then reads the loop variables the node leaves behind. Each run uses a fresh process key, so the
 * two cases do not share a design, deployment or node row.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A simple flow's loop node runs loopPrepareDelegate: a fixed count gives the numbered loop list, and a
 * count over the node's maximum gives an empty list, so the loop body never runs.
 */
class LoopPrepareDelegateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sends the request as admin with a JSON content type and parses the reply, decoded as UTF-8.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Returns the id of a started instance whose loop1 node ran with nodeConfig. The user task
     * check holds the instance open, so its variables stay readable through RuntimeService.
     */
    private String run(String nodeConfig) throws Exception {
        // A nanosecond suffix keeps the key unique, so the lookup by process_key below finds only
        // this design.
        String key = "loop" + System.nanoTime();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"loop\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"loop1\"/>"
                + "<serviceTask id=\"loop1\" name=\"loop1\" flowable:delegateExpression=\"${loopPrepareDelegate}\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"loop1\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"check\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"loop " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        // Calls the open endpoint for the new key after deployment; its reply is not checked.
        call(get("/act/process/open/" + key));
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getDeploymentId();
        // The row's node code is loop1, the service task's id, and it carries this deployment's
        // id. It is written before the start because the node reads it while the instance starts.
        jdbcTemplate.update("INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, process_node_name, node_config_json)"
                + " VALUES (?, ?, ?, 'loop1', 'loop1', ?)", String.valueOf(System.nanoTime()), processId, deploymentId, nodeConfig);
        return runtimeService.startProcessInstanceByKey(key).getId();
    }

    @Test
    void fixedCountGivesTheNumberedListAndTooManyGiveNone() throws Exception {
        // With a count of 3 the list is the numbers 1 to 3 joined by commas as a String, while the
        // total is the Integer 3.
        String counted = run("{\"loopType\":\"count\",\"loopCount\":3}");
        assertEquals("1,2,3", runtimeService.getVariable(counted, "flow:loop:list:loop1"));
        assertEquals(3, runtimeService.getVariable(counted, "flow:loop:total:loop1"));

        // Asking for 5 loops when loopMax is 2 gives a total of 0 rather than capping the count at
        // 2.
        String tooMany = run("{\"loopType\":\"count\",\"loopCount\":5,\"loopMax\":2}");
        assertEquals(0, runtimeService.getVariable(tooMany, "flow:loop:total:loop1"));
    }
}
