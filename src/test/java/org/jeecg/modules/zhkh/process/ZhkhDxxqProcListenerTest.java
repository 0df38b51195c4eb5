/*
 * Deploys a process whose start and end execution listeners call the zhkhDxxqProcListener bean,
 * with a receive task holding the instance between the two. The start listener must link the
 * seeded tab_zhkh_dxxq row by writing process_inst_id and flow_code. It must also copy the row's
 * shdw into a process variable. Triggering the receive task ends the process, and the end listener
 * must then set bpm_status to 4.
 */
package org.jeecg.modules.zhkh.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** An object's request process, as a design calls the listener bean by expression: start links it, end closes it. */
class ZhkhDxxqProcListenerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;

    @Test
    void startLinksTheRequestAndPassesItsReviewerAndEndClosesIt() {
        // A nanoTime suffix gives this run its own key, so the start picks this deployment.
        String key = "zhkhdxxq" + System.nanoTime();
        String id = String.valueOf(System.nanoTime());
        // The row must exist before the start, because the start listener looks it up through the
        // id variable; shdw A01 is the value it should copy out.
        jdbc.update("insert into tab_zhkh_dxxq (id, shdw) values (?, 'A01')", id);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><extensionElements>"
                + "<flowable:executionListener event=\"start\" expression=\"${zhkhDxxqProcListener.start(execution)}\"/>"
                + "<flowable:executionListener event=\"end\" expression=\"${zhkhDxxqProcListener.end(execution)}\"/></extensionElements>"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"wait\"/><receiveTask id=\"wait\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"wait\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();
        // Only id, flow_code and applyUserId are passed, so a shdw variable can only come from the
        // listener.
        String instanceId = runtimeService.startProcessInstanceByKey(key,
                Map.of("id", id, "flow_code", key, "applyUserId", ADMIN)).getId();
        Map<String, Object> row = jdbc.queryForMap("select process_inst_id, flow_code, bpm_status from tab_zhkh_dxxq where id = ?", id);
        assertEquals(instanceId, row.get("process_inst_id"));
        assertEquals(key, row.get("flow_code"));
        // A01 here proves the start listener read shdw from the row and set it on the instance.
        assertEquals("A01", runtimeService.getVariable(instanceId, "shdw"));

        // A receive task waits until it is triggered. Triggering its execution moves the instance
        // to the end event, and the end listener runs within this call.
        runtimeService.trigger(runtimeService.createExecutionQuery().processInstanceId(instanceId).activityId("wait").singleResult().getId());
        // bpm_status is read right after the trigger, so the end listener's update must already be
        // written.
        assertEquals("4", jdbc.queryForObject("select bpm_status from tab_zhkh_dxxq where id = ?", String.class, id));
    }
}
