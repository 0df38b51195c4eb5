/*
 * Checks that ZgdbTaskListener, attached by class name to a user task's create, assignment and
 * complete events, keeps the cur_task_* columns of a tab_zfjd_zgdb_proc row in step with that
 * task. start() deploys a fresh process, seeds the row and starts an instance with the row id
 * under a chosen variable name. row() reads the four columns back. The tests then claim and
 * complete the task and check what each event wrote.
 */
package org.jeecg.modules.zfjd.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.task.api.Task;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A rectification case's row follows its process's current task, as the running engine calls the listener. */
class ZgdbTaskListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbc;

    private Task start(String caseId, String idVariable) {
        // A nanoTime suffix gives each call its own process key, so the start below runs this
        // design.
        String key = "zgdb" + System.nanoTime();
        String listener = "org.jeecg.modules.zfjd.process.ZgdbTaskListener";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"rectify\"/>"
                + "<userTask id=\"rectify\" name=\"Rectify\" flowable:candidateUsers=\"admin\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"" + listener + "\"/>"
                + "<flowable:taskListener event=\"assignment\" class=\"" + listener + "\"/>"
                + "<flowable:taskListener event=\"complete\" class=\"" + listener + "\"/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"rectify\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // The row is inserted before the instance starts, because the create listener writes to it
        // as soon as the task appears.
        jdbc.update("insert into tab_zfjd_zgdb_proc (id) values (?)", caseId);
        // idVariable decides which variable carries the row id: id in the first test,
        // online_form_id in the second.
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of(idVariable, caseId)).getId();
        // singleResult expects exactly one open task in the new instance.
        return taskService.createTaskQuery().processInstanceId(instanceId).singleResult();
    }

    /**
     * It queries again on every call, so each assertion sees what the latest engine event wrote.
     */
    private Map<String, Object> row(String caseId) {
        return jdbc.queryForMap("select cur_task_id, cur_task_name, cur_task_state, cur_task_assignee from tab_zfjd_zgdb_proc where id = ?", caseId);
    }

    @Test
    void rowFollowsTheCurrentTask() {
        String caseId = String.valueOf(System.nanoTime());
        Task task = start(caseId, "id");
        assertEquals(task.getId(), row(caseId).get("cur_task_id"));
        assertEquals("Rectify", row(caseId).get("cur_task_name"));
        // cur_task_state holds the name of the event that fired last, here create.
        assertEquals("create", row(caseId).get("cur_task_state"));

        // Claiming sets the assignee, which fires the assignment listener; both the assignee and
        // the state change.
        taskService.claim(task.getId(), ADMIN);
        assertEquals(ADMIN, row(caseId).get("cur_task_assignee"));
        assertEquals("assignment", row(caseId).get("cur_task_state"));

        // Completing fires the complete listener and ends the process through the only outgoing
        // flow.
        taskService.complete(task.getId());
        // After completion the row no longer names a current task.
        assertNull(row(caseId).get("cur_task_id"));
    }

    /** A process started from the form designer names its row by online_form_id instead of id. */
    @Test
    void rowIdFromTheFormDesigner() {
        String caseId = String.valueOf(System.nanoTime());
        // Here the id travels as online_form_id, so the listener must still find the row and
        // record the task.
        Task task = start(caseId, "online_form_id");
        assertEquals(task.getId(), row(caseId).get("cur_task_id"));
    }
}
