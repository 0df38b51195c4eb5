/*
 * Checks that a file request's row follows its process's open task, using Flowable with
 * AgxtTaskListener attached to a task's create and delete events. The test deploys a fresh
 * process, inserts a bare request row and starts the process with the row's id as the id variable.
 * It compares the row's task columns with the open task the engine reports. Then it deletes the
 * instance and expects the task id column to be cleared. The nanosecond values keep the process
 * key and the row id unique per run.
 */
package org.jeecg.modules.agxt.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** A file request's row holds its process's live task, and a cancelled process clears it. */
class AgxtTaskListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void rowHoldsTheLiveTaskUntilTheProcessIsCancelled() {
        String key = "agxt" + System.nanoTime();
        String requestId = String.valueOf(System.nanoTime());
        // The listener is given by class name, so the engine creates it itself rather than taking
        // a Spring bean.
        String listener = "org.jeecg.modules.agxt.process.AgxtTaskListener";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"review\"/>"
                + "<userTask id=\"review\" name=\"Review\" flowable:assignee=\"admin\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"" + listener + "\"/>"
                + "<flowable:taskListener event=\"delete\" class=\"" + listener + "\"/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // The row is inserted before the start because the listener only updates an existing row.
        jdbc.update("insert into tab_agxt_djlc (id) values (?)", requestId);
        // The id variable is how the listener finds the row to update.
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of("id", requestId)).getId();
        // singleResult requires exactly one open task in this instance, and it fails if there are
        // more.
        String taskId = taskService.createTaskQuery().processInstanceId(instanceId).singleResult().getId();

        Map<String, Object> row = jdbc.queryForMap("select cur_task_id, cur_task_assignee from tab_agxt_djlc where id = ?", requestId);
        assertEquals(taskId, row.get("cur_task_id"));
        assertEquals(ADMIN, row.get("cur_task_assignee"));

        // Deleting the instance ends its open task, which fires the delete event. After that,
        // cur_task_id must be null.
        runtimeService.deleteProcessInstance(instanceId, "cancelled");
        assertNull(jdbc.queryForObject("select cur_task_id from tab_agxt_djlc where id = ?", String.class, requestId));
    }
}
