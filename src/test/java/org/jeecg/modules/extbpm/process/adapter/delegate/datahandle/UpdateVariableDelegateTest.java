/*
 * Checks the updateVariableDelegate service task. The test deploys a start, a service task, a user
 * task and an end through the process controller. It stores a configuration row for the service
 * node naming a variable and its value, then starts an instance and reads the variable back. The
 * row has to be written between the deploy and the start, since it carries the deployment id and
 * is read while the instance starts.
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
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A deployed design whose service task runs the simple flow's data delegate updateVariableDelegate:
 * the node's deployed configuration sets a process variable before the flow reaches its user task.
 */
class UpdateVariableDelegateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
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
    void serviceTaskSetsTheConfiguredVariable() throws Exception {
        // A nanosecond suffix keeps the key unique, so the lookup by process_key finds only this
        // design.
        String key = "vars" + System.nanoTime();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"vars\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"vars\"/>"
                + "<serviceTask id=\"vars\" name=\"vars\" flowable:delegateExpression=\"${updateVariableDelegate}\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"vars\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"check\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        // The XML goes Base64-encoded so its quotes do not break the hand-built JSON body.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"vars " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        // Deploy must return its success message before the definition query can find the new
        // version.
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getDeploymentId();
        // The updateVariable value is itself JSON text, an array of field and val pairs, so the
        // Java literal escapes its quotes twice; the one pair here sets greeting to hello.
        jdbcTemplate.update("INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, process_node_name, node_config_json)"
                + " VALUES (?, ?, ?, 'vars', 'vars', ?)", String.valueOf(System.nanoTime()), processId, deploymentId,
                "{\"updateVariable\":\"[{\\\"field\\\":\\\"greeting\\\",\\\"val\\\":\\\"hello\\\"}]\"}");

        // The service task runs inside this call, so when it returns the variable is set and the
        // instance waits at check.
        String procInstId = runtimeService.startProcessInstanceByKey(key).getId();

        assertEquals("hello", runtimeService.getVariable(procInstId, "greeting"));
        // singleResult also requires exactly one open task, so the flow passed the service task
        // once and stopped at check.
        assertEquals("check", taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getTaskDefinitionKey());
    }
}
