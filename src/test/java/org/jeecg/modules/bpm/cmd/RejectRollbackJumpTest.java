/*
 * Deploys a three-task process (apply, approve, check) through the process routes, binds it to a
 * design form record and starts it, then moves its single running task around with Flowable
 * commands. It completes one task to reach check, rejects check back to approve through the task
 * CC service, jumps approve forward to check with TaskJumpCommand, and rolls check back to approve
 * with RollbackTaskCmd. Last, RejectTaskCommand must refuse to reject approve forward to check.
 * After each step the current task's definition key is read from the task service.
 */
package org.jeecg.modules.bpm.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.ManagementService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;
import org.jeecg.ServerTestBase;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.bpm.cmd.dto.TaskJumpRequest;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActTaskCcService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A running process sent back and forth: a task rejected to the node before it, jumped ahead, handed
 * back (rollback) to an earlier node, and a reject to a later node refused.
 */
class RejectRollbackJumpTest extends ServerTestBase {

    @Autowired
    private IExtActProcessFormService extActProcessFormService;
    @Autowired
    private IExtActTaskCcService extActTaskCcService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ManagementService managementService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Adds the admin token and a JSON content type, then parses the body whatever its HTTP status.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * singleResult expects at most one active task in the instance and throws if there are
     * several, so every step must leave exactly one.
     */
    private Task current(String procInstId) {
        return taskService.createTaskQuery().processInstanceId(procInstId).singleResult();
    }

    @Test
    void taskRejectedJumpedAndHandedBack() throws Exception {
        // The nanoTime suffix gives each run its own process key, and that key also links the form
        // binding and the start call.
        String key = "back" + System.nanoTime();
        // apply's assignee is an expression resolved from the variable applyUserId, while approve
        // and check are assigned to admin.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"back\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" name=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f2\" sourceRef=\"apply\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" name=\"approve\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"approve\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"check\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f4\" sourceRef=\"check\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        // The BPMN XML is sent Base64-encoded in processXml.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"back " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        // The route does not return the new id, so it is looked up by process key before
        // deploying.
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}"));
        // The form binding's relationCode equals the process key, which the start call passes as
        // flowCode. The record lives in design_form_data, and its flow status column is
        // bpm_status.
        ExtActProcessForm form = new ExtActProcessForm();
        form.setProcessId(processId);
        form.setRelationCode(key);
        form.setFormTableName("design_form_data");
        form.setFormType("1");
        form.setTitleExp("back of ${desform_code}");
        form.setFlowStatusCol("bpm_status");
        extActProcessFormService.save(form);
        String record = String.valueOf(System.nanoTime());
        jdbcTemplate.update("INSERT INTO design_form_data (id, desform_code, bpm_status) VALUES (?, 'ann', '1')", record);
        JSONObject started = call(post("/act/process/extActProcess/startMutilProcess")
                .content("{\"flowCode\":\"" + key + "\",\"id\":\"" + record + "\",\"formUrl\":\"/back/detail\"}"));
        assertTrue(started.getBooleanValue("success"), started.toJSONString());
        String procInstId = started.getString("result");

        // processComplete takes a servlet request, and this one carries the admin token.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Access-Token", adminToken());
        // One complete reaches check, which shows that the start left the instance at approve.
        taskService.complete(current(procInstId).getId());
        assertEquals("check", current(procInstId).getTaskDefinitionKey());

        HashMap<String, String> reject = new HashMap<>();
        reject.put("taskId", current(procInstId).getId());
        reject.put("processModel", "3");
        reject.put("rejectModelNode", "approve");
        // Rejecting check back to approve makes approve the current task and records the target in
        // CURRENT_REJECT_NODE_KEY.
        assertTrue(extActTaskCcService.processComplete(reject, request).isSuccess());
        assertEquals("approve", current(procInstId).getTaskDefinitionKey());
        assertEquals("approve", runtimeService.getVariable(procInstId, "CURRENT_REJECT_NODE_KEY"));

        TaskJumpRequest jump = new TaskJumpRequest();
        jump.setTaskId(current(procInstId).getId());
        jump.setTargetNode("check");
        // The jump runs as an engine command. Afterwards check is current, and the history has no
        // open activity left for approve.
        managementService.executeCommand(new TaskJumpCommand(jump));
        assertEquals("check", current(procInstId).getTaskDefinitionKey());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ACT_HI_ACTINST WHERE PROC_INST_ID_ = ? AND ACT_ID_ = 'approve' AND END_TIME_ IS NULL",
                Integer.class, procInstId));

        String checkTask = current(procInstId).getId();
        // The rollback command returns the key of the node it returned to, and the recreated
        // approve task is assigned to admin again, as the XML sets.
        assertEquals("approve", managementService.executeCommand(new RollbackTaskCmd(runtimeService, checkTask, "approve")));
        Task approve = current(procInstId);
        assertEquals("approve", approve.getTaskDefinitionKey());
        assertEquals("admin", approve.getAssignee());

        // check comes after approve, so rejecting to it is refused with a message naming the
        // target, and approve stays current.
        JeecgBootException refused = assertThrows(JeecgBootException.class,
                () -> managementService.executeCommand(new RejectTaskCommand(runtimeService, approve.getId(), "check")));
        assertEquals("无法驳回到指定节点,targetActivityId:check", refused.getMessage());
        assertEquals("approve", current(procInstId).getTaskDefinitionKey());
    }
}
