/*
 * Deploys a one-off BPMN process whose service task is ApiServiceTaskDelegate, with the task's
 * settings Base64-encoded in an extension element. It then starts the process and judges the task
 * by the console output, the process variables and the user task the instance waits in. Keys are
 * made unique with nanoTime, so deployments do not collide. The first test gives a relative
 * address and a ${uid} input resolved from a process variable. The second gives a full local
 * address with its own token header and maps a field of the answer into a variable.
 */
package org.jeecg.modules.extbpm.listener.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An API service task as the running engine calls it: an internal address gets the service
 * account's token, whose name the code keeps encoded; the call stops at that decoding, which
 * belongs to the project's encrypted classes, after the task has read its settings and inputs.
 */
@ExtendWith(OutputCaptureExtension.class)
class ApiServiceTaskDelegateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void internalCallStopsAtTheEncodedServiceAccount(CapturedOutput output) {
        String key = "apitask" + System.nanoTime();
        // apiUrl has no host, which makes it the internal case. The input value is an expression
        // over the process variable uid, and result.username would map the answer into the
        // variable fetched.
        String config = "{\"apiUrl\":\"/sys/user/queryById\",\"method\":\"GET\","
                + "\"inputParamsList\":[{\"key\":\"id\",\"value\":\"${uid}\"}],"
                + "\"outputParamsList\":[{\"key\":\"result.username\",\"value\":\"fetched\"}]}";
        deploy(key, config);
        String uid = sysBaseAPI.getUserByName(ADMIN).getId();
        // The start runs the service task before it returns, so the log lines and the following
        // user task can be checked at once.
        String instance = runtimeService.startProcessInstanceByKey(key, Map.of("uid", uid)).getId();

        // This input log line shows that the expression was resolved before the call stopped.
        assertTrue(output.getAll().contains("[API入参] id = " + uid), "the task resolved its input from the process variable");
        assertTrue(output.getAll().contains("the project's encoded strings are not decoded in this code base"));
        assertFalse(runtimeService.hasVariable(instance, "fetched"), "no API answer was mapped");
        // The instance still moves on to the user task after, so the stopped call does not halt
        // the process.
        assertEquals("after", taskService.createTaskQuery().processInstanceId(instance).singleResult().getTaskDefinitionKey());
    }

    @Test
    void lowerCaseGetSendsTheInputParameters() {
        String n = String.valueOf(System.nanoTime());
        // A flow-data row with a unique id gives the GET something to find; its bpm_title is the
        // value expected back.
        jdbcTemplate.update("INSERT INTO ext_act_design_flow_data (id, flow_code, bpm_title, bpm_status, create_by) VALUES (?, 'f', 'leave of tom', '1', 'admin')", "x" + n);
        String key = "apiget" + n;
        // The method is written in lower case here. The full address and the token header let the
        // call reach this server over HTTP.
        String config = "{\"apiUrl\":\"http://127.0.0.1:" + port + "/act/process/extActDesignFlowData/queryById\",\"method\":\"get\","
                + "\"inputParamsList\":[{\"key\":\"id\",\"value\":\"x" + n + "\"}],"
                + "\"headersList\":[{\"key\":\"X-Access-Token\",\"value\":\"" + adminToken() + "\"}],"
                + "\"outputParamsList\":[{\"key\":\"result.bpmTitle\",\"value\":\"title\"}]}";
        deploy(key, config);
        String instance = runtimeService.startProcessInstanceByKey(key).getId();

        // result.bpmTitle is a path into the answer's JSON, and its value is copied into the
        // variable title.
        assertEquals("leave of tom", runtimeService.getVariable(instance, "title"), "the id went into the query and the answer was mapped");
    }

    /** Deploys a process that runs the API service task with the given config, then waits in a user task. */
    private void deploy(String key, String config) {
        // The process runs start, the API service task, the user task after, then end. The config
        // is Base64-encoded into the value attribute of apiServiceTaskConfig.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"api\"/>"
                + "<serviceTask id=\"api\" flowable:class=\"" + ApiServiceTaskDelegate.class.getName() + "\">"
                + "<extensionElements><flowable:apiServiceTaskConfig value=\""
                + Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)) + "\"/></extensionElements></serviceTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"api\" targetRef=\"after\"/><userTask id=\"after\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"after\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The resource name must end in .bpmn20.xml for the engine to parse it as a process
        // definition.
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
    }
}
