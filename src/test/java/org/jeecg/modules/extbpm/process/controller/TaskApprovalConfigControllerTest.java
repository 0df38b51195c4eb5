/*
 * Deploys a small process straight to Flowable, starts it, and checks that the approval-config
 * route builds settings for the waiting task and that the delete route clears them from Redis.
 * Both routes are keyed by task id, and so is the Redis key, which is checked before and after the
 * delete. A finally block removes the deployment with cascade even when an assertion fails.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A running task's approval settings: built from its candidate users, kept in Redis, deleted. */
class TaskApprovalConfigControllerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * No JSON content type is set, since both calls here send only query parameters.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken());
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void settingsBuiltCachedAndDeleted() throws Exception {
        String key = "appr" + System.nanoTime();
        // A task named applicant comes before task t, the only one holding candidateUsers admin;
        // the assertions below expect the waiting task to be t.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"s\"/><sequenceFlow id=\"f1\" sourceRef=\"s\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"t\"/>"
                + "<userTask id=\"t\" name=\"check\" flowable:candidateUsers=\"admin\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"t\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>";
        String deploymentId = repositoryService.createDeployment().addString(key + ".bpmn20.xml", xml).deploy().getId();
        try {
            String procInstId = runtimeService.startProcessInstanceByKey(key).getId();
            // singleResult expects exactly one active task in the new instance.
            String taskId = taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getId();

            JSONObject config = call(get("/act/taskApprovalConfig/getByTaskId").param("taskId", taskId)).getJSONObject("result");
            // The settings carry the task's definition key and name, and the approver from
            // candidateUsers both as user details and as a cached id.
            assertEquals("t", config.getString("taskDefinitionKey"));
            assertEquals("check", config.getString("taskName"));
            assertEquals("admin", config.getJSONArray("approverUserDetails").getJSONObject(0).getString("username"));
            assertEquals("admin", config.getJSONArray("cachedUserIds").getString(0));
            // The settings are stored under this prefix followed by the task id.
            String redisKey = "bpm:task:approval:config:current:" + taskId;
            assertTrue(redisTemplate.hasKey(redisKey));

            // Deleting by task id must remove that Redis key.
            assertEquals("删除成功", call(delete("/act/taskApprovalConfig/delete").param("taskId", taskId)).getString("message"));
            assertFalse(redisTemplate.hasKey(redisKey));
        } finally {
            // The cascade also removes the running instance, so nothing from this run stays in the
            // engine.
            repositoryService.deleteDeployment(deploymentId, true);
        }
    }
}
