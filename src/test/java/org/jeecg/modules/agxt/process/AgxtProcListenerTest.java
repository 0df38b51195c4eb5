/*
 * Runs the start listener of a file-request process for an applicant with no department, through
 * the real Flowable engine. The test inserts a user whose org_code is empty and a request row
 * holding only its id. It deploys a one-task process whose start execution listener calls the
 * agxtProcListener bean with 'zgld', then starts it with variables naming the row, the type, the
 * applicant and a number. Reading the row back shows what the listener wrote.
 */
package org.jeecg.modules.agxt.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A file request's process starts for an applicant in no department: the request row takes the applicant and the process, no unit. */
class AgxtProcListenerTest extends ServerTestBase {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void applicantWithoutDepartmentStartsTheProcess() {
        String n = String.valueOf(System.nanoTime());
        // An empty org_code leaves the user in no department. The fixed real name is what sqrmc
        // must equal.
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag) VALUES (?, ?, 'nodep', 'x', 'x', '', 1, 0)",
                "u" + n, "nodep" + n);
        // The row must already exist, because the listener fills it in rather than creating it.
        jdbc.update("insert into tab_agxt_djlc (id) values (?)", n);
        String key = "agxtp" + n;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><extensionElements>"
                + "<flowable:executionListener event=\"start\" expression=\"${agxtProcListener.start(execution, 'zgld')}\"/></extensionElements>"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"review\"/><userTask id=\"review\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"review\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The .bpmn20.xml suffix makes the engine parse the resource as a BPMN process.
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", xml.getBytes(StandardCharsets.UTF_8)).deploy();

        // The id variable ties the process to row n. applyUserId carries the username, not the
        // user id.
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of("id", n, "bpm_type", "01", "applyUserId", "nodep" + n, "djh", "d" + n)).getId();

        Map<String, Object> row = jdbc.queryForMap("select process_inst_id, sqrbh, sqrmc, sqdwbh from tab_agxt_djlc where id = ?", n);
        assertEquals(instanceId, row.get("process_inst_id"));
        assertEquals("nodep" + n, row.get("sqrbh"));
        assertEquals("nodep", row.get("sqrmc"));
        // With no department, no unit number is written.
        assertNull(row.get("sqdwbh"));
    }
}
