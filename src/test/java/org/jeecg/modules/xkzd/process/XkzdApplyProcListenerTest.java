/*
 * Deploys a throwaway BPMN process whose start and end execution listeners, and the review task's
 * candidate users, are expressions on the xkzdApplyTreatProcListener bean, then checks what those
 * calls write. A tab_xkzd_flw row is seeded first and its id is passed as a process variable.
 * Starting the instance must fill in process_inst_id, flow_code, biz_status and shjs. Completing
 * the review task reaches the end event, which must set biz_status to 2 and add exactly one
 * matching sys_announcement row.
 */
package org.jeecg.modules.xkzd.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.identitylink.api.IdentityLink;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A request's process, as a design calls the listener bean by expression: start links the row, the review
 * node asks for its reviewers (the outside service's check is its stand-in, which filters nobody out), the end
 * passes the request and tells the applicant.
 */
class XkzdApplyProcListenerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;

    @Test
    void startLinksTheRequestTheReviewNodeGetsTheRolesUsersAndEndPassesIt() {
        // The nanoTime suffix gives this run its own process key, so startProcessInstanceByKey
        // picks this deployment and not one from an earlier run.
        String key = "xkzdapply" + System.nanoTime();
        String id = String.valueOf(System.nanoTime());
        // The row must exist before the start, because the start listener updates it through the
        // id variable.
        jdbc.update("insert into tab_xkzd_flw (id, biz_type, sqrbh) values (?, '1', 'admin')", id);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><extensionElements>"
                + "<flowable:executionListener event=\"start\" expression=\"${xkzdApplyTreatProcListener.start(execution)}\"/>"
                + "<flowable:executionListener event=\"end\" expression=\"${xkzdApplyTreatProcListener.end(execution)}\"/></extensionElements>"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"apply\"/>"
                + "<userTask id=\"apply\" flowable:assignee=\"${applyUserId}\"/><sequenceFlow id=\"f0\" sourceRef=\"apply\" targetRef=\"review\"/>"
                + "<userTask id=\"review\" flowable:candidateUsers=\"${xkzdApplyTreatProcListener.getUsersByRole(execution, 'admin', false)}\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // flow_code is given the process key so it can be compared with the row, and applyUserId
        // feeds the apply task's assignee expression.
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of("id", id, "flow_code", key, "applyUserId", ADMIN)).getId();

        Map<String, Object> row = jdbc.queryForMap("select process_inst_id, flow_code, biz_status, shjs from tab_xkzd_flw where id = ?", id);
        assertEquals(instanceId, row.get("process_inst_id"));
        assertEquals(key, row.get("flow_code"));
        assertEquals("1", row.get("biz_status"));
        assertEquals("admin", row.get("shjs"));
        // singleResult expects exactly one open review task in this instance.
        String taskId = taskService.createTaskQuery().processInstanceId(instanceId).taskDefinitionKey("review").singleResult().getId();
        // ADMIN must be among the candidate users that getUsersByRole returned for the admin role.
        assertTrue(taskService.getIdentityLinksForTask(taskId).stream().map(IdentityLink::getUserId)
                .collect(Collectors.toList()).contains(ADMIN));

        // The count is filtered by exact title and text, so rows left by other tests with
        // different messages do not disturb it.
        String passed = "select count(*) from sys_announcement where titile = '【申请通过】' and msg_content = '您的外出就医申请已通过，请知晓。'";
        // Taking the count before completing lets the check below expect exactly one more,
        // whatever earlier runs left.
        int before = jdbc.queryForObject(passed, Integer.class);
        // Completing review takes the only flow to the end event, which fires the end listener
        // inside this call.
        taskService.complete(taskId);
        // The status is read right after complete, so the end listener's update must already be
        // written.
        assertEquals("2", jdbc.queryForObject("select biz_status from tab_xkzd_flw where id = ?", String.class, id));
        assertEquals(before + 1, jdbc.queryForObject(passed, Integer.class));
    }
}
