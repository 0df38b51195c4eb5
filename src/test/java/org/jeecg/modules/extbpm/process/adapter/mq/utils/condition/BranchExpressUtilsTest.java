/*
 * Checks conditions that call the branchExpressUtils bean from an exclusive gateway.
 * taskAfterBranch builds a process whose gateway sends the flow to approve when the given
 * condition holds and to other by default. It saves and deploys the process, links it to a form
 * table, inserts a record and starts the process for that record through the controller. Each test
 * then expects approve, so its condition must have held.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A deployed design whose branch asks the bean branchExpressUtils: a record's process, started from
 * its route, leaves the applicant's node on the flow whose condition (the applicant equals admin)
 * holds, not on the default one.
 */
class BranchExpressUtilsTest extends ServerTestBase {

    @Autowired
    private IExtActProcessFormService extActProcessFormService;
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
    void branchTakenByTheConditionBean() throws Exception {
        // eq2 gets the variable name applyUserId, the execution and instance ids, and the value
        // admin. The start request carries the admin token, and the test expects the applicant to
        // match admin.
        assertEquals("approve", taskAfterBranch("${branchExpressUtils.eq2('applyUserId', execution.getId(),"
                + " execution.getProcessInstanceId(), 'admin')}"));
    }

    /** A branch on the seconds system variable compares seconds: now is before tomorrow's second. */
    @Test
    void branchOnTheSecondsSystemVariable() throws Exception {
        // Current time in seconds plus one day. For example, 1,700,000,000 seconds gives
        // 1,700,086,400, so the current second is smaller and lt2 holds.
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        assertEquals("approve", taskAfterBranch("${branchExpressUtils.lt2('t.system.n.second', execution.getId(),"
                + " execution.getProcessInstanceId(), '" + tomorrow + "')}"));
    }

    /**
     * Returns the definition key of the one open task after the start: approve when the condition
     * held, other when the gateway fell back to toOther.
     */
    private String taskAfterBranch(String condition) throws Exception {
        String key = "branch" + System.nanoTime();
        // The apply task's assignee comes from the applyUserId variable, which is also the
        // variable eq2 reads in the first test.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"branch\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" name=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f2\" sourceRef=\"apply\" targetRef=\"gw\"/>"
                + "<exclusiveGateway id=\"gw\" default=\"toOther\"/><sequenceFlow id=\"toOther\" sourceRef=\"gw\" targetRef=\"other\"/>"
                + "<sequenceFlow id=\"toApprove\" sourceRef=\"gw\" targetRef=\"approve\"><conditionExpression>" + condition + "</conditionExpression></sequenceFlow>"
                + "<userTask id=\"approve\" name=\"approve\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"approve\" targetRef=\"end\"/>"
                + "<userTask id=\"other\" name=\"other\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f4\" sourceRef=\"other\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>";
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"branch " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        // The form row ties the design to the design_form_data table through the process id and
        // relation code, the same code the start request sends as flowCode, with bpm_status as the
        // flow status column.
        ExtActProcessForm form = new ExtActProcessForm();
        form.setProcessId(processId);
        form.setRelationCode(key);
        form.setFormTableName("design_form_data");
        form.setFormType("1");
        // The title expression uses desform_code, which the inserted record fills with tom.
        form.setTitleExp("branch of ${desform_code}");
        form.setFlowStatusCol("bpm_status");
        extActProcessFormService.save(form);
        String record = String.valueOf(System.nanoTime());
        // The record starts with bpm_status 1, and its id is a nanosecond string unique to this
        // run.
        jdbcTemplate.update("INSERT INTO design_form_data (id, desform_code, bpm_status) VALUES (?, 'tom', '1')", record);
        JSONObject started = call(post("/act/process/extActProcess/startMutilProcess")
                .content("{\"flowCode\":\"" + key + "\",\"id\":\"" + record + "\",\"formUrl\":\"/branch/detail\"}"));
        // The full reply is the failure message, so a refused start shows its reason.
        assertTrue(started.getBooleanValue("success"), started.toJSONString());
        // result holds the new instance id. singleResult throws if more than one task is open, so
        // the apply task must already be done and the gateway passed.
        return taskService.createTaskQuery().processInstanceId(started.getString("result")).singleResult().getTaskDefinitionKey();
    }
}
