/*
 * Runs one form record through a manually started process from start to finish. A design with the
 * nodes start, apply, approve and end, plus a diagram layout, is added and deployed. It is bound
 * to design_form_data by an ExtActProcessForm row whose relation code is the process key, and a
 * record is inserted with status 1. A refused start in another user's name comes first. After
 * that, the real start must set the status to 2 in both the record and the flow data, log the
 * apply node, and leave approve in the admin's to-do list. The duplicate-start and missing-url
 * checks then run against the already started record. Completing approve ends the instance, which
 * must then appear in the history, the definition list and the PNG diagram route.
 */
package org.jeecg.modules.bpm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.flowable.engine.HistoryService;
import org.flowable.task.api.Task;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.bpm.dto.TaskDTO;
import org.jeecg.modules.bpm.service.ActivitiService;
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
 * A form record's process: a design deployed, started for the record (its first node, the
 * applicant's, passed at once), found among the approver's tasks, completed, and read back from the
 * history; a start in another user's name, a second start of the same record and a start without
 * its form url are refused.
 */
class RunningProcessTest extends ServerTestBase {

    @Autowired
    private IExtActProcessFormService extActProcessFormService;
    @Autowired
    private ActivitiService activitiService;
    @Autowired
    private IExtActTaskCcService extActTaskCcService;
    @Autowired
    private HistoryService historyService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The design's layout: its four nodes in a row, each flow a straight line. */
    private static String diagram(String key) {
        // Each node gets a 100 x 60 shape at x = i * 150; for example, "approve" (i = 2) spans x
        // 300 to 400.
        String[] nodes = {"start", "apply", "approve", "end"};
        StringBuilder di = new StringBuilder("<bpmndi:BPMNDiagram xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\""
                + " xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\" xmlns:omgdi=\"http://www.omg.org/spec/DD/20100524/DI\">"
                + "<bpmndi:BPMNPlane bpmnElement=\"" + key + "\">");
        // The edge ids f1..f3 match the sequence flow ids in the process, and edge fi leads into
        // node i.
        for (int i = 0; i < nodes.length; i++) {
            di.append("<bpmndi:BPMNShape bpmnElement=\"").append(nodes[i]).append("\"><omgdc:Bounds x=\"").append(i * 150)
                    .append("\" y=\"0\" width=\"100\" height=\"60\"/></bpmndi:BPMNShape>");
            // The start node (i = 0) has no incoming flow, so no edge is written for it.
            if (i > 0) {
                // Each edge runs at y 30, the middle of the 60-high shapes, from the previous
                // shape's right side to this shape's left side; for i = 2 that is from 150 + 100 =
                // 250 to 300.
                di.append("<bpmndi:BPMNEdge bpmnElement=\"f").append(i).append("\"><omgdi:waypoint x=\"").append(i * 150 - 50)
                        .append("\" y=\"30\"/><omgdi:waypoint x=\"").append(i * 150).append("\" y=\"30\"/></bpmndi:BPMNEdge>");
            }
        }
        // Only the BPMNDiagram element is returned; the caller places it inside definitions, after
        // the process.
        return di.append("</bpmndi:BPMNPlane></bpmndi:BPMNDiagram>").toString();
    }

    @Test
    void recordStartedApprovedAndFinished() throws Exception {
        String key = "leave" + System.nanoTime();
        // Approve is assigned to "admin", which is why the to-do query for ADMIN below finds it.
        // Apply's assignee comes from the ${applyUserId} expression.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" name=\"leave\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" name=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f2\" sourceRef=\"apply\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" name=\"approve\" flowable:assignee=\"admin\"/><sequenceFlow id=\"f3\" sourceRef=\"approve\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process>" + diagram(key) + "</definitions>";
        // The design is sent Base64 encoded, with a manual start type.
        call(post("/act/process/extActProcess/add").content("{\"processKey\":\"" + key + "\",\"processName\":\"leave " + key
                + "\",\"startType\":\"manual\",\"processStatus\":0,\"processXml\":\""
                + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"}"));
        String processId = jdbcTemplate.queryForObject("SELECT id FROM ext_act_process WHERE process_key = ?", String.class, key);
        assertEquals("发布成功", call(put("/act/process/extActProcess/deployProcess").content("{\"id\":\"" + processId + "\"}")).getString("message"));
        // The binding row links the process to the form: its relation code is the key that
        // flowCode names at start. The table and bpm_status column are where the start writes its
        // status. The title expression turns the record's desform_code "tom" into "leave of tom".
        ExtActProcessForm form = new ExtActProcessForm();
        form.setProcessId(processId);
        form.setRelationCode(key);
        form.setFormTableName("design_form_data");
        form.setFormType("1");
        form.setTitleExp("leave of ${desform_code}");
        form.setFlowStatusCol("bpm_status");
        extActProcessFormService.save(form);
        // A nanoTime id keeps the record unique. It starts with status '1', before any process.
        String record = String.valueOf(System.nanoTime());
        jdbcTemplate.update("INSERT INTO design_form_data (id, desform_code, bpm_status) VALUES (?, 'tom', '1')", record);

        String start = "{\"flowCode\":\"" + key + "\",\"id\":\"" + record + "\",\"formUrl\":\"/leave/detail\"}";
        // start holds a single closing brace, so replace only appends username "tom". This refusal
        // runs before the real start, so the record is still unstarted when it is checked.
        assertEquals("无权以其他用户身份启动流程", call(post("/act/process/extActProcess/startMutilProcess")
                .content(start.replace("}", ",\"username\":\"tom\"}"))).getString("message"));
        JSONObject started = call(post("/act/process/extActProcess/startMutilProcess").content(start));
        assertTrue(started.getBooleanValue("success"), started.toJSONString());
        // On success, the result carries the process instance id that the later queries filter on.
        String procInstId = started.getString("result");
        assertEquals("2", jdbcTemplate.queryForObject("SELECT bpm_status FROM design_form_data WHERE id = ?", String.class, record));
        assertEquals("2", jdbcTemplate.queryForObject("SELECT bpm_status FROM ext_act_flow_data WHERE process_inst_id = ?", String.class, procInstId));
        // The log row for the apply node shows that the first node was passed during the start
        // itself.
        assertEquals("发起流程", jdbcTemplate.queryForObject("SELECT remarks FROM ext_act_bpm_log WHERE proc_inst_id = ? AND task_def_key = 'apply'", String.class, procInstId));

        // The title text "of tom" filters the list; the instance id then picks this run's task out
        // of the admin's other to-dos. Approve, not apply, is the open task.
        List<TaskDTO> mine = activitiService.findPriTodoTasks(ADMIN, "of tom", null);
        TaskDTO approve = mine.stream().filter(t -> procInstId.equals(t.getProcessInstanceId())).findFirst().orElseThrow();
        assertEquals("approve", approve.getTaskKey());
        assertEquals("leave of tom", approve.getBpmBizTitle());

        // This second start reuses the same body and is refused because the record already has a
        // process.
        assertEquals("该数据已发起流程，不能重复发起", call(post("/act/process/extActProcess/startMutilProcess").content(start)).getString("message"));
        // This body has flowCode and id but no formUrl, and is refused for that.
        assertEquals("formUrl参数不能为空", call(post("/act/process/extActProcess/startMutilProcess")
                .content("{\"flowCode\":\"" + key + "\",\"id\":\"" + record + "\"}")).getString("message"));

        // The completion service reads the current user from the token on this servlet request.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Access-Token", adminToken());
        HashMap<String, String> complete = new HashMap<>();
        complete.put("taskId", approve.getTaskId());
        complete.put("processModel", "2");
        complete.put("reason", "ok");
        assertTrue(extActTaskCcService.processComplete(complete, request).isSuccess());
        // A non-null end time on the historic instance means completing approve, the last user
        // task, finished the process.
        assertTrue(historyService.createHistoricProcessInstanceQuery().processInstanceId(procInstId).singleResult().getEndTime() != null);
        // A page of 50 is filtered by the same title text; the completed approve task must be
        // among its records.
        Page<TaskDTO> done = activitiService.findHistoryTasks(new Page<>(1, 50), "of tom", request);
        assertTrue(done.getRecords().stream().anyMatch(t -> approve.getTaskId().equals(t.getTaskId())));

        JSONArray definitions = call(get("/act/process/list").param("key", key)).getJSONObject("result").getJSONArray("records");
        // A single definition for the unique key confirms the deployment happened exactly once.
        assertEquals(1, definitions.size());
        byte[] diagram = mockMvc.perform(get("/act/process/processPic").header("X-Access-Token", adminToken()).param("processInstanceId", procInstId))
                .andReturn().getResponse().getContentAsByteArray();
        // A PNG file starts with byte 0x89 followed by the ASCII letters "PNG", so bytes 1 to 3
        // identify the image type.
        assertEquals("PNG", new String(diagram, 1, 3, StandardCharsets.US_ASCII));
    }
}
