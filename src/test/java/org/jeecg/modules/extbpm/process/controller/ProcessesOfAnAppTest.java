/*
 * Exercises the per-app batch routes of the process controller, close, activate and delete, each
 * keyed only by an app id. The test links one process row to the app through low_app_id and
 * deploys a definition with the same key straight to Flowable. After each call it checks both the
 * engine's suspension state and the row's open_status, so the order matters: activate starts from
 * what close left, and delete comes last.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.RepositoryService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A low-code app's processes closed (suspended), opened again and deleted through IBpmBaseExtApi's routes. */
class ProcessesOfAnAppTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Posts appId as a request parameter with the admin token and returns only the message of the
     * parsed reply.
     */
    private String call(String route, String appId) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(post("/act/process/extActProcess/" + route).header("X-Access-Token", adminToken())
                .param("appId", appId)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getString("message");
    }

    /**
     * Reads the latest version of the definition under the key; singleResult needs that definition
     * to exist, which the deployment in the test provides.
     */
    private boolean suspended(String key) {
        return repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().isSuspended();
    }

    @Test
    void appProcessesClosedOpenedAndDeleted() throws Exception {
        String app = "app" + System.nanoTime();
        String key = "k" + System.nanoTime();
        // The row starts with process_status 1 and open_status 1 under this app, so closing has
        // something to change.
        jdbcTemplate.update("INSERT INTO ext_act_process (id, process_key, process_name, process_status, open_status, low_app_id) VALUES (?, ?, 'leave', 1, 1, ?)",
                "p" + key, key, app);
        // Deployed under the same key as the row's process_key, so the batch routes can reach this
        // definition from the app's rows.
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"test\"><process id=\"" + key
                + "\" isExecutable=\"true\"><startEvent id=\"s\"/><sequenceFlow id=\"f\" sourceRef=\"s\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>").deploy();

        assertEquals("批量关闭流程成功", call("batchCloseProcessByAppId", app));
        assertTrue(suspended(key));
        // Closing also writes 0 to the row's open_status, not only suspending the definition.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT open_status FROM ext_act_process WHERE process_key = ?", Integer.class, key));

        assertEquals("批量激活流程成功", call("batchActivateProcessByAppId", app));
        assertEquals(false, suspended(key));
        // Activating clears the suspension and sets open_status back to 1.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT open_status FROM ext_act_process WHERE process_key = ?", Integer.class, key));

        // Deleting removes the app's process rows and the engine definitions, both checked below.
        assertEquals("批量删除流程成功", call("batchDeleteProcessByAppId", app));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ext_act_process WHERE low_app_id = ?", Integer.class, app));
        assertEquals(0, repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).count());
    }
}
