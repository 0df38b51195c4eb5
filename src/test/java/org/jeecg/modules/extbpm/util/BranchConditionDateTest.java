/*
 * Deploys a gateway whose conditional flow calls flowUtil.evaluateExpression with a JSON condition
 * held in the process variable cond, then starts instances with different meetAt values and reads
 * which user task each one waits in. The condition asks for meetAt later than 2025-12-01 09:00, so
 * the chosen task shows how flowUtil reads a date written with a time of day.
 */
package org.jeecg.modules.extbpm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A branch condition on a date field, evaluated by flowUtil on the gateway's flow, with the time of day counted. */
class BranchConditionDateTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private TaskService taskService;

    /**
     * Starts one instance and returns the key of its single open task: later when the condition
     * holds, notLater when the gateway falls back to its default flow f3.
     */
    private String branchTaken(String key, String meetAt) {
        String procInstId = runtimeService.startProcessInstanceByKey(key, Map.of("meetAt", meetAt, "cond",
                "[{\"logic\":\"and\",\"conditions\":[{\"field\":\"meetAt\",\"operator\":\"gt\",\"expectedValue\":\"2025-12-01 09:00\",\"fieldType\":\"date\"}]}]")).getId();
        return taskService.createTaskQuery().processInstanceId(procInstId).singleResult().getTaskDefinitionKey();
    }

    @Test
    void timeWithoutSecondsOrWithTSeparatorKeepsItsHour() {
        // A fresh key per run, so each deployment is started on its own.
        String key = "bd" + System.nanoTime();
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"test\">"
                + "<process id=\"" + key + "\" isExecutable=\"true\"><startEvent id=\"s\"/><sequenceFlow id=\"f1\" sourceRef=\"s\" targetRef=\"g\"/>"
                + "<exclusiveGateway id=\"g\" default=\"f3\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"g\" targetRef=\"later\"><conditionExpression>${flowUtil.evaluateExpression(execution, cond, 'AND')}</conditionExpression></sequenceFlow>"
                + "<sequenceFlow id=\"f3\" sourceRef=\"g\" targetRef=\"notLater\"/><userTask id=\"later\"/><userTask id=\"notLater\"/></process></definitions>").deploy();

        // Both spellings of 10:30 on that day, without seconds and with a T separator, are after
        // 09:00, so both take f2.
        assertEquals("later", branchTaken(key, "2025-12-01 10:30"));
        assertEquals("later", branchTaken(key, "2025-12-01T10:30:00"));
        // 08:30 on the same day is before 09:00, so the condition fails and the default flow runs.
        assertEquals("notLater", branchTaken(key, "2025-12-01 08:30"));
    }
}
