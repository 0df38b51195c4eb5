/*
 * Builds small BPMN processes in code. Each attaches TaskSkipApprovalListener to a user task's
 * create event and puts its settings in a taskExtendJson element. The processes are started as
 * admin, and the test checks whether the task was completed without a call to complete. The first
 * test compares sameMode 2 and 1 on a node assigned to the applicant. The second loops a node back
 * through a gateway, showing that the node's own earlier completion does not count as a prior
 * approval. Results come from the runtime queries and the ext_act_bpm_log table.
 */
package org.jeecg.modules.extbpm.listener.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A node after the applicant's own (which the global listener completes) whose approver is the
 * applicant: with sameMode 2 (skip) the listener completes it as approved and logs it; with plain
 * approval (1) the task waits for the approver.
 */
class TaskSkipApprovalListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Deploys a two-task process in which apply and approve both go to ${applyUserId}. Only
     * approve carries the listener, with the given sameMode. Returns the started instance's id.
     */
    private String start(int sameMode) {
        // nanoTime in the key means each call deploys and starts its own definition.
        String key = "same" + sameMode + "_" + System.nanoTime();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f0\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f1\" sourceRef=\"apply\" targetRef=\"approve\"/>"
                + "<userTask id=\"approve\" name=\"approve\" flowable:assignee=\"${applyUserId}\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"" + TaskSkipApprovalListener.class.getName() + "\"/>"
                + "<flowable:taskExtendJson value='{\"sameMode\":" + sameMode + "}'/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", xml).deploy();
        // applyUserId is admin and both tasks use it, so the approver of approve is the applicant.
        return runtimeService.startProcessInstanceByKey(key, Map.of("applyUserId", "admin")).getId();
    }

    @Test
    void applicantsOwnNodeSkippedOnlyInSkipMode() {
        String skipped = start(2);
        // No running instance remains: both tasks were completed without the test calling
        // complete, so the process reached its end.
        assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(skipped).singleResult());
        // The skip is logged against the approve node with an approval remark.
        assertEquals("同意", jdbcTemplate.queryForObject(
                "SELECT remarks FROM ext_act_bpm_log WHERE proc_inst_id = ? AND task_def_key = 'approve'", String.class, skipped));

        String waiting = start(1);
        // With sameMode 1 the instance stops at one open task, still held by the applicant.
        assertEquals("admin", taskService.createTaskQuery().processInstanceId(waiting).singleResult().getAssignee());
    }

    @Test
    void nodeFirstInHistoryIsNotSkippedOnItsOwnEarlierApproval() {
        String key = "again_" + System.nanoTime();
        // The flow goes from start through a gateway to a (admin, with the listener and
        // isSkipApproval), then b (jeecg), then a gateway that returns to a while again is true.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:flowable=\"http://flowable.org/bpmn\" targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f0\" sourceRef=\"start\" targetRef=\"gw0\"/><exclusiveGateway id=\"gw0\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"gw0\" targetRef=\"a\"/>"
                + "<userTask id=\"a\" name=\"a\" flowable:assignee=\"admin\"><extensionElements>"
                + "<flowable:taskListener event=\"create\" class=\"" + TaskSkipApprovalListener.class.getName() + "\"/>"
                + "<flowable:taskExtendJson value='{\"isSkipApproval\":true}'/></extensionElements></userTask>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"a\" targetRef=\"b\"/><userTask id=\"b\" flowable:assignee=\"jeecg\"/>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"b\" targetRef=\"gw1\"/><exclusiveGateway id=\"gw1\"/>"
                + "<sequenceFlow id=\"back\" sourceRef=\"gw1\" targetRef=\"a\"><conditionExpression>${again}</conditionExpression></sequenceFlow>"
                + "<sequenceFlow id=\"done\" sourceRef=\"gw1\" targetRef=\"end\"><conditionExpression>${!again}</conditionExpression></sequenceFlow>"
                + "<endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", xml).deploy();
        // again is true throughout, so after b the flow returns to a.
        String instance = runtimeService.startProcessInstanceByKey(key, Map.of("applyUserId", "admin", "again", true)).getId();

        // a is open on its first visit, so it was not skipped; the test completes it and then b.
        taskService.complete(taskService.createTaskQuery().processInstanceId(instance).taskDefinitionKey("a").singleResult().getId());
        taskService.complete(taskService.createTaskQuery().processInstanceId(instance).taskDefinitionKey("b").singleResult().getId());
        // On the second visit admin has already approved a, yet a waits, because that earlier
        // approval was at a itself.
        assertEquals("a", taskService.createTaskQuery().processInstanceId(instance).singleResult().getTaskDefinitionKey(),
                "back at a, its approver waits: only nodes before a count");
    }
}
