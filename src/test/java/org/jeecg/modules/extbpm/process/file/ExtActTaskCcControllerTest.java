/*
 * Covers two controllers that tell users about process work. The first test keeps a copy record
 * through the copy routes and checks, through ActivitiService.findAllCcHistoryTasks, that marking
 * it read moves it from the unread query to the read one. The second deploys a small process
 * straight to Flowable, starts it, sends a reminder for the instance and lists the stored
 * reminders by instance id; it also shows the list refuses a call without that id.
 */
package org.jeecg.modules.extbpm.process.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Copies of a task sent to a user, and reminders to a running task's assignee. */
class ExtActTaskCcControllerTest extends ServerTestBase {

    @Autowired
    private ActivitiService activitiService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Adds the admin token and a JSON content type and parses the UTF-8 body; callers assert on
     * fields of the reply.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** A copy is added, listed for its user, read (no longer among the unread), and deleted. */
    @Test
    void copyAddedListedReadAndDeleted() throws Exception {
        // A user name unique to the run, so list and history queries find only this copy.
        String user = "cc" + System.nanoTime();
        // The copy is stored and found with procInstId p1, which names no started instance.
        call(post("/act/process/extActTaskCc/add").content("{\"procInstId\":\"p1\",\"taskName\":\"approve\",\"ccUserName\":\"" + user
                + "\",\"fromUserName\":\"admin\",\"readFlag\":0}"));
        JSONArray rows = call(get("/act/process/extActTaskCc/list").param("ccUserName", user)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, rows.size());
        String id = rows.getJSONObject(0).getString("id");
        // The last argument picks unread (true) or read (false) copies, first page of ten; with
        // readFlag 0 the copy counts as unread.
        assertEquals(1, activitiService.findAllCcHistoryTasks(new Page<>(1, 10), user, null, true).getRecords().size());

        // Setting readFlag to 1 moves the copy: the unread query then finds 0 and the read one
        // finds 1.
        assertEquals("修改成功!", call(put("/act/process/extActTaskCc/edit").content("{\"id\":\"" + id + "\",\"readFlag\":1}")).getString("message"));
        assertEquals(1, call(get("/act/process/extActTaskCc/queryById").param("id", id)).getJSONObject("result").getIntValue("readFlag"));
        assertEquals(0, activitiService.findAllCcHistoryTasks(new Page<>(1, 10), user, null, true).getRecords().size());
        assertEquals(1, activitiService.findAllCcHistoryTasks(new Page<>(1, 10), user, null, false).getRecords().size());

        call(delete("/act/process/extActTaskCc/delete").param("id", id));
        // After the delete, queryById reports success false.
        assertFalse(call(get("/act/process/extActTaskCc/queryById").param("id", id)).getBooleanValue("success"));
    }

    /** A reminder is kept for each assigned task of the instance and listed for its assignee; a list without the instance is refused. */
    @Test
    void reminderSentToTheAssignee() throws Exception {
        String key = "urge" + System.nanoTime();
        // Only task approve has an assignee, admin; a task named applicant comes before it, and
        // the reminder checks below expect approve and the process name urge.
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\">"
                + "<process id=\"" + key + "\" name=\"urge\" isExecutable=\"true\"><startEvent id=\"start\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"applicant\" targetRef=\"approve\"/><userTask id=\"approve\" name=\"approve\" flowable:assignee=\"admin\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>").deploy();
        String procInstId = runtimeService.startProcessInstanceByKey(key, Map.of("bpm_biz_title", key)).getId();

        // The reply message confirms the reminder was sent for the instance.
        assertEquals("催办成功！", call(post("/act/process/extActTaskNotification/taskNotification")
                .content("{\"procInstId\":\"" + procInstId + "\",\"notifyType\":\"1\",\"remarks\":\"please\"}")).getString("message"));
        JSONArray rows = call(get("/act/process/extActTaskNotification/list").param("procInstId", procInstId))
                .getJSONObject("result").getJSONArray("records");
        // One reminder is listed for the instance, naming task approve and process urge, as given
        // in the model.
        assertEquals(1, rows.size());
        assertEquals("approve", rows.getJSONObject(0).getString("taskName"));
        assertEquals("urge", rows.getJSONObject(0).getString("procName"));
        // Without procInstId the list is refused with an error message instead of a page.
        assertEquals("流程实例ID不允许为空！", call(get("/act/process/extActTaskNotification/list")).getString("message"));
    }
}
