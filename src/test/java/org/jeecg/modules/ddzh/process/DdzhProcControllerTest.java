/*
 * Checks two paths that write the supervision document table: the status route, which stores the
 * status and for some statuses adds an announcement to the applicant, and a task listener that
 * records the current task id on the document named by the process variable id. Helpers seed a
 * document row with the admin as applicant and count announcements by their exact title.
 */
package org.jeecg.modules.ddzh.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** Supervision documents: their status route and their task listener. */
class DdzhProcControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;

    /**
     * Inserts a document whose id and process instance id are the same nanoTime value, with the
     * admin's user id and name as applicant.
     */
    private String document() {
        String procId = "d" + System.nanoTime();
        jdbc.update("insert into tab_szpt_ddgl_ddlc (id, process_inst_id, sqrbh, sqrmc) values (?, ?, ?, ?)",
                procId, procId, sysBaseAPI.getUserByName(ADMIN).getId(), ADMIN);
        return procId;
    }

    /**
     * Builds the title as 【 + admin's real name + content + 】 and counts announcements with
     * exactly that title.
     */
    private int notices(String content) {
        String title = "【" + sysBaseAPI.getUserByName(ADMIN).getRealname() + content + "】";
        return jdbc.queryForObject("select count(*) from sys_announcement where titile = ?", Integer.class, title);
    }

    /**
     * The response is not checked; each test reads the effects from the tables.
     */
    private void updateStatus(String procId, String status) throws Exception {
        mockMvc.perform(post("/sys/ddzh/proc/updateStatus").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content("{\"procId\":\"" + procId + "\",\"status\":\"" + status + "\"}"));
    }

    /** Finished, returned and cancelled documents are told to the applicant; other statuses are only stored. */
    @Test
    void statusIsStoredAndToldWhenFinal() throws Exception {
        String procId = document();
        // Announcements from earlier runs may exist, so counts are compared with the one taken
        // here.
        int before = notices("您有一条督导已退回");
        // Status 6 is stored and adds one 您有一条督导已退回 announcement.
        updateStatus(procId, "6");
        assertEquals("6", jdbc.queryForObject("select sq_bpm_status from tab_szpt_ddgl_ddlc where id = ?", String.class, procId));
        assertEquals(before + 1, notices("您有一条督导已退回"));

        String other = document();
        // Status 2 is stored but adds no announcement, so the count stays at before + 1.
        updateStatus(other, "2");
        assertEquals("2", jdbc.queryForObject("select sq_bpm_status from tab_szpt_ddgl_ddlc where id = ?", String.class, other));
        assertEquals(before + 1, notices("您有一条督导已退回"));

        // deleteProc is a GET and removes the document row.
        mockMvc.perform(get("/sys/ddzh/proc/deleteProc").param("procId", procId).header("X-Access-Token", adminToken()));
        assertEquals(0, jdbc.queryForObject("select count(*) from tab_szpt_ddgl_ddlc where id = ?", Integer.class, procId));
    }

    @Test
    void taskListenerKeepsTheCurrentTask() {
        String key = "ddzh" + System.nanoTime();
        String docId = document();
        // The check task carries the listener on its create event; the process id is unique per
        // run so each deployment is a new definition.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"Check\" flowable:assignee=\"admin\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"org.jeecg.modules.ddzh.process.DdzhTaskListener\"/>"
                + "</extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"check\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // The variable id names the document the listener updates.
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of("id", docId)).getId();
        // singleResult requires exactly one open task for the instance; its id must equal the
        // stored cur_task_id.
        String taskId = taskService.createTaskQuery().processInstanceId(instanceId).singleResult().getId();
        assertEquals(taskId, jdbc.queryForObject("select cur_task_id from tab_szpt_ddgl_ddlc where id = ?", String.class, docId));
    }
}
