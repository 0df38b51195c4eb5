/*
 * Deploys a process whose start and end execution listeners call the ddzhProcListener bean by
 * expression, starts it with a document id, and checks what each listener writes on that
 * document's row. The start listener's effects are read right after the instance starts, the end
 * listener's after the single open task is completed.
 */
package org.jeecg.modules.ddzh.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The supervision process's start and end, as a design calls the listener bean by expression. */
class DdzhProcListenerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;

    /**
     * Reads the columns the listeners write, plus bpm_type.
     */
    private Map<String, Object> row(String id) {
        return jdbc.queryForMap("select process_inst_id, bpm_type, shrjs, wjsj from tab_szpt_ddgl_ddlc where id = ?", id);
    }

    /** A detachment's type-3 document is reviewed by the detachment's leaders until the process ends. */
    @Test
    void startSetsTheReviewerRoleAndEndClearsIt() {
        String key = "ddzhproc" + System.nanoTime();
        // nanoTime as text gives a fresh document id per run.
        String docId = String.valueOf(System.nanoTime());
        // A type 3 document from the unit named 一支队, with no process instance or reviewer role
        // yet.
        jdbc.update("insert into tab_szpt_ddgl_ddlc (id, bpm_type, sqdwmc) values (?, '3', ?)", docId, "一支队");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><extensionElements>"
                + "<flowable:executionListener event=\"start\" expression=\"${ddzhProcListener.start(execution)}\"/>"
                + "<flowable:executionListener event=\"end\" expression=\"${ddzhProcListener.end(execution)}\"/></extensionElements>"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"check\"/>"
                + "<userTask id=\"check\" name=\"Check\" flowable:assignee=\"admin\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"check\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // id tells the listener which row to update; bpm_type and applyUserId are passed as
        // variables too.
        String instanceId = runtimeService.startProcessInstanceByKey(key,
                Map.of("id", docId, "bpm_type", "3", "applyUserId", ADMIN)).getId();
        // Start stores the instance id on the row.
        assertEquals(instanceId, row(docId).get("process_inst_id"));
        // For this type and unit the reviewer role becomes zhiduilingdao.
        assertEquals("zhiduilingdao", row(docId).get("shrjs"));

        // The end checks follow completing the single open task of the instance.
        taskService.complete(taskService.createTaskQuery().processInstanceId(instanceId).singleResult().getId());
        // End clears the reviewer role and fills wjsj.
        assertNull(row(docId).get("shrjs"));
        assertNotNull(row(docId).get("wjsj"));
    }
}
