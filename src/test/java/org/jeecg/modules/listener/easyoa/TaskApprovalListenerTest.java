/*
 * Runs the approval-node listener inside the Flowable engine on processes whose nodes are assigned
 * to the applicant. Each test deploys a BPMN definition under a unique key. It stores node
 * settings in ext_act_process_node_deploy, keyed by process id, deployment id and node code, and
 * starts an instance with applyUserId set to the admin. It then checks the engine state and the
 * rows written to ext_act_bpm_log. The first test deploys through the process admin endpoints, and
 * the second deploys straight through the RepositoryService with hand-written rows.
 */
package org.jeecg.modules.listener.easyoa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
 * A simple flow's approval node whose approver is the applicant and whose deployed configuration says
 * sameMode 2 (skip): the node's listener completes it as done by the system and logs it. A node where both the
 * same-approver and the empty-approver skip apply is completed once; a node with only candidates and
 * skipApproval on waits for them, though earlier nodes were approved.
 */
class TaskApprovalListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sets the admin token and a JSON content type on every request and parses the UTF-8 reply
     * body.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void applicantsOwnNodeCompletedBySystemInSkipMode() throws Exception {
        // nanoTime makes each run's process key new, so queries by key find only this run's
        // definition and process row.
        String key = "easyoa" + System.nanoTime();
        // The flow is start, then apply and approve, both assigned to ${applyUserId}, then end.
        // Only approve carries the create listener, so only that node is subject to the skip
        // setting.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"easyoa\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f0\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f1\" sourceRef=\"apply\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" name=\"approve\" flowable:assignee=\"${applyUserId}\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"" + TaskApprovalListener.class.getName() + "\"/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The admin add endpoint takes the definition in processXml as the Base64 encoding of its
        // UTF-8 XML.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"easyoa " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        // The new row's id is read back by key because the reply to add is not used.
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        // Deploying must answer with the expected success message; any other message fails here,
        // before the engine is involved.
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        call(get("/act/process/open/" + key));
        // The deployment id of the latest version is the value the node setting below is matched
        // against.
        String deploymentId = repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getDeploymentId();
        // The approve node gets sameMode 2, the skip mode. The row is tied to this process and
        // this deployment by their ids.
        jdbcTemplate.update("INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, process_node_name, node_config_json)"
                + " VALUES (?, ?, ?, 'approve', 'approve', '{\"sameMode\":2}')", String.valueOf(System.nanoTime()), processId, deploymentId);

        // The applicant is ADMIN, the same user the approve node resolves to, which is the case
        // sameMode targets.
        String procInstId = runtimeService.startProcessInstanceByKey(key, Map.of("applyUserId", ADMIN)).getId();

        // A null result means no running instance is left under that id.
        assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(procInstId).singleResult());
        // queryForObject requires exactly one log row for the approve node, and its remark must be
        // the system-completion text.
        assertEquals("系统自动完成", jdbcTemplate.queryForObject(
                "SELECT remarks FROM ext_act_bpm_log WHERE proc_inst_id = ? AND task_def_key = 'approve'", String.class, procInstId));
    }

    @Test
    void applicantsNodeSkippedOnceAndCandidatesNodeWaits() {
        String key = "easyoa" + System.nanoTime();
        // The closing tag is included so the fragment can end a userTask element.
        String listener = "<extensionElements><flowable:taskListener event=\"create\" class=\"" + TaskApprovalListener.class.getName()
                + "\"/></extensionElements></userTask>";
        // apply, check and same are each assigned to the applicant, while approve has the
        // applicant only as a candidate user. same and approve carry the listener.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f0\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f1\" sourceRef=\"apply\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f2\" sourceRef=\"check\" targetRef=\"same\"/>"
                + "<userTask id=\"same\" flowable:assignee=\"${applyUserId}\">" + listener + "<sequenceFlow id=\"f3\" sourceRef=\"same\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" flowable:candidateUsers=\"${applyUserId}\">" + listener
                + "<sequenceFlow id=\"f4\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The definition is deployed directly, so the ext_act_process row (with open_status 1) and
        // the node rows below are written by hand.
        String deploymentId = repositoryService.createDeployment().addString(key + ".bpmn20.xml", xml).deploy().getId();
        String processId = String.valueOf(System.nanoTime());
        jdbcTemplate.update("INSERT INTO ext_act_process (id, process_key, open_status) VALUES (?, ?, 1)", processId, key);
        String sql = "INSERT INTO ext_act_process_node_deploy (id, process_id, deployment_id, process_node_code, node_config_json) VALUES (?, ?, ?, ?, ?)";
        // same gets sameMode 2 and assigneeIsEmpty 1, plus approverGroups as a JSON string holding
        // candidateUsers with an empty variable list. Both skip rules therefore match this node.
        jdbcTemplate.update(sql, processId + "1", processId, deploymentId, "same",
                "{\"sameMode\":2,\"assigneeIsEmpty\":1,\"approverGroups\":\"{\\\"approverType\\\":\\\"candidateUsers\\\",\\\"variableContent\\\":\\\"[]\\\"}\"}");
        // approve has only skipApproval on; with candidates and no assignee it is expected to stay
        // open.
        jdbcTemplate.update(sql, processId + "2", processId, deploymentId, "approve", "{\"skipApproval\":1}");

        String procInstId = runtimeService.startProcessInstanceByKey(key, Map.of("applyUserId", ADMIN)).getId();
        // Completes the applicant's first task, which singleResult requires to be the only open
        // task at this point.
        taskService.complete(taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getId());

        // queryForObject fails on two rows, so a single log row proves same was completed once
        // even though both skip rules applied.
        assertEquals("系统自动完成", jdbcTemplate.queryForObject(
                "SELECT remarks FROM ext_act_bpm_log WHERE proc_inst_id = ? AND task_def_key = 'same'", String.class, procInstId));
        assertEquals("approve", taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getTaskDefinitionKey(),
                "with no assignee to match earlier approvals the node waits for its candidates");
    }
}
