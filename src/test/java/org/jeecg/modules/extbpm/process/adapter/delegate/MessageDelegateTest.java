/*
 * Sets up each case end to end. run adds a process through the extActProcess API for tenant 1000,
 * deploys it, stores the message node's configuration in ext_act_process_node_deploy for the new
 * deployment, and starts an instance so that messageDelegate runs. The message is then looked up
 * in sys_announcement by title and content. The lookup polls because the row may appear only after
 * the start returns. The three tests cover a normal send, a template with an empty placeholder,
 * and a recipient that resolves to no one.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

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
 * A tenant's deployed design whose message node runs messageDelegate: the node's deployed configuration sends its
 * title and text to the named user as a system message, and the flow goes on to its user task; when no recipient
 * resolves, the design's error recipients are told instead.
 */
class MessageDelegateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sets the admin token and a JSON content type on any request, then parses the UTF-8 body.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** Deploys a tenant's design whose message node has the given configuration and starts it. */
    private String run(String key, String design, String nodeConfig) throws Exception {
        // The service task notify delegates to the bean messageDelegate, and the flow then waits
        // in the user task check.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"msg\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"notify\"/>"
                + "<serviceTask id=\"notify\" name=\"notify\" flowable:delegateExpression=\"${messageDelegate}\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"notify\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"check\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        // design is spliced into the JSON as extra fields and must end with a comma when not
        // empty. The XML goes in Base64 as processXml.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"msg " + key
                + "\",\"startType\":\"manual\",\"tenantId\":1000,\"processStatus\":0," + design + "\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        // deployProcess must succeed before a definition exists for the lookup below.
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        call(get("/act/process/open/" + key));
        // The latest definition's deployment id ties the node-config row to this deployment.
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getDeploymentId();
        // The node code notify equals the service task's id, so the row belongs to that node.
        jdbcTemplate.update("INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, process_node_name, node_config_json)"
                + " VALUES (?, ?, ?, 'notify', 'notify', ?)", String.valueOf(System.nanoTime()), processId, deploymentId, nodeConfig);
        return runtimeService.startProcessInstanceByKey(key).getId();
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and stops once a row matches. Returns an
     * empty list if nothing matches. content is a LIKE pattern.
     */
    private List<Map<String, Object>> sent(String title, String content) throws InterruptedException {
        List<Map<String, Object>> sent = List.of();
        for (int i = 0; i < 50 && sent.isEmpty(); i++) {
            Thread.sleep(100);
            sent = jdbcTemplate.queryForList("SELECT msg_content, user_ids FROM sys_announcement WHERE titile = ? AND msg_content LIKE ?", title, content);
        }
        return sent;
    }

    @Test
    void messageNodeSendsTheConfiguredMessage() throws Exception {
        String key = "msg" + System.nanoTime();
        // Each toUserIds entry is prefixed with its kind; user.admin names the admin user.
        String procInstId = run(key, "", "{\"type\":\"system\",\"title\":\"" + key + "\",\"templateContext\":\"hello\",\"toUserIds\":[\"user.admin\"]}");
        assertEquals("check", taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getTaskDefinitionKey());

        List<Map<String, Object>> sent = sent(key, "hello");
        assertEquals(1, sent.size());
        // user_ids holds the recipient's id, not the user name.
        assertEquals(sysBaseAPI.getUserByName(ADMIN).getId(), sent.get(0).get("user_ids"));
    }

    /** An empty placeholder in the template is dropped and the message still goes out. */
    @Test
    void emptyPlaceholderIsDropped() throws Exception {
        String key = "msgph" + System.nanoTime();
        run(key, "", "{\"type\":\"system\",\"title\":\"" + key + "\",\"templateContext\":\"hi {{}}there\",\"toUserIds\":[\"user.admin\"]}");
        // Matching on hi there shows that {{}} was removed and left no extra space.
        assertEquals(1, sent(key, "hi there").size());
    }

    @Test
    void noValidRecipientTellsTheDesignsErrorRecipients() throws Exception {
        String key = "msgerr" + System.nanoTime();
        // errorNoticeUserIds is a JSON string inside the design, escaped twice: once for Java and
        // once for the outer JSON. The node's only recipient is a role unique to this run that
        // matches no one.
        run(key, "\"errorNoticeUserIds\":\"{\\\"toUserIds\\\":[\\\"user.admin\\\"]}\",",
                "{\"type\":\"system\",\"title\":\"" + key + "\",\"templateContext\":\"hello\",\"toUserIds\":[\"role.none" + key + "\"]}");

        // The notice is matched by pattern; its text names the process by its name, msg followed
        // by the key.
        assertEquals(1, sent("【流程错误】", "%msg " + key + "%消息/邮件接收人无效%").size());
        // The configured message itself is not written under the node's title.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sys_announcement WHERE titile = ?", Integer.class, key));
    }
}
