/*
 * Checks the functionDelegate service task end to end. The test builds a chain of three service
 * tasks in BPMN, then saves and deploys it through the process controller. It writes one node
 * configuration row per task holding a formula and then starts an instance. Each task evaluates
 * its row's formula during the start call, and the test reads the results back as process
 * variables. The node rows must be written after deployment, since they carry the new deployment
 * id, and before the start, since the tasks read them as they execute.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * A deployed design whose service tasks run the simple flow's computing delegate functionDelegate:
 * each node's deployed formula is worked out by the form functions and kept as the node's result.
 */
class FunctionDelegateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sends the request as the admin user with a JSON content type and parses the reply body. The
     * body is decoded as UTF-8 so the non-ASCII deploy message compares correctly.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void serviceTasksComputeTheirFormulas() throws Exception {
        // The nanosecond suffix gives each run its own process key, so the lookup of the saved
        // design by key below finds exactly one row; queryForObject throws if it finds none or
        // several.
        String key = "fun" + System.nanoTime();
        // Each entry pairs a node id with its formula. For the average, the blank is skipped, so
        // the result is 10 over one value, 10, rather than 5.
        String[][] nodes = {
                // a blank field is left out of the average
                {"avg", "AVERAGE(10,'')"},
                // an unreadable value counts as false
                {"and", "AND(true,'')"},
                // November to February of the next year
                {"months", "DATEIF('2023-11-15','2024-02-15',1,'M')"}};
        StringBuilder tasks = new StringBuilder("<startEvent id=\"start\"/>");
        String previous = "start";
        for (String[] node : nodes) {
            // Links each task to the one before it, so the tasks run in array order: start, avg,
            // and, months.
            tasks.append("<sequenceFlow id=\"to_").append(node[0]).append("\" sourceRef=\"").append(previous).append("\" targetRef=\"").append(node[0]).append("\"/>")
                    .append("<serviceTask id=\"").append(node[0]).append("\" flowable:delegateExpression=\"${functionDelegate}\"/>");
            previous = node[0];
        }
        // The user task after the last service task keeps the instance running, so its variables
        // can still be read from RuntimeService once the start call returns; an ended instance has
        // no runtime variables.
        tasks.append("<sequenceFlow id=\"to_check\" sourceRef=\"").append(previous).append("\" targetRef=\"check\"/>")
                .append("<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"to_end\" sourceRef=\"check\" targetRef=\"end\"/><endEvent id=\"end\"/>");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"fun\" isExecutable=\"true\">"
                + tasks + "</process></definitions>";
        // The XML is sent Base64-encoded, which keeps its double quotes out of this hand-built
        // JSON body.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"fun " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        // Deploy must report its success message, otherwise no process definition exists for the
        // query below and singleResult returns null.
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        // The node rows are tied to this deployment, the newest version for the key and the one
        // the started instance runs.
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getDeploymentId();
        for (String[] node : nodes) {
            // funContext is an empty JSON object, so the formulas have only their literal
            // arguments to work with.
            JSONObject config = new JSONObject().fluentPut("funType", "fun").fluentPut("funText", node[1]).fluentPut("funContext", "{}");
            // The row id is a nanosecond time string, and process_node_code equals the service
            // task id so each task gets its own formula.
            jdbcTemplate.update("INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, process_node_name, node_config_json)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", String.valueOf(System.nanoTime()), processId, deploymentId, node[0], node[0], config.toJSONString());
        }

        // The service tasks are not asynchronous, so they run inside this call, and by its return
        // the instance waits at check with all three results stored.
        String procInstId = runtimeService.startProcessInstanceByKey(key).getId();

        // Each result is stored under this prefix, which includes the instance id, followed by the
        // node id.
        String prefix = "flow:task:get_data:" + procInstId + ":";
        // Results come back as strings: the average 10, false because the blank is not read as
        // true, and 3 whole months between the two dates.
        assertEquals("10", runtimeService.getVariable(procInstId, prefix + "avg"));
        assertEquals("false", runtimeService.getVariable(procInstId, prefix + "and"));
        assertEquals("3", runtimeService.getVariable(procInstId, prefix + "months"));
    }
}
