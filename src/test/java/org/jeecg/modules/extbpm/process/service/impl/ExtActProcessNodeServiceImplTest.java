/*
 * Two checks of the node service against a real database and Flowable engine. The first writes a
 * process row directly with JDBC, saves a node linked to that row's id, and finds the node again
 * through the process key, so the lookup has to go from key to process to node. The second deploys
 * a small BPMN model, starts an instance with two variables and reads them back by instance id.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.UUID;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A process design's nodes are found by the design's key and the node's code; a running instance's variables by name. */
class ExtActProcessNodeServiceImplTest extends ServerTestBase {

    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void nodeByProcessKeyAndNodeCode() {
        // The random key keeps this design apart from those of other runs.
        String processKey = "p" + UUID.randomUUID().toString().replace("-", "");
        String processId = UUID.randomUUID().toString().replace("-", "");
        // The process row is written with plain SQL, so only the node goes through the service
        // under test.
        jdbcTemplate.update("insert into ext_act_process (id, process_key, process_name) values (?, ?, ?)", processId, processKey, "请假");
        ExtActProcessNode node = new ExtActProcessNode();
        node.setProcessId(processId);
        node.setProcessNodeCode("approve");
        node.setProcessNodeName("审批");
        node.setRejectStatus("1");
        // Saving fills in the node's id, which the lookup below must answer with.
        extActProcessNodeService.save(node);

        ExtActProcessNode found = extActProcessNodeService.queryByNodeCodeAndProcessKey(processKey, "approve");
        assertEquals(node.getId(), found.getId());
        assertEquals("1", found.getRejectStatus());
        // A code that no node of this process has gives null rather than an error.
        assertNull(extActProcessNodeService.queryByNodeCodeAndProcessKey(processKey, "other"));
    }

    @Test
    void runVariablesOfAnInstance() {
        // A BPMN process id is an XML ID and cannot begin with a digit, so the random hex gets a
        // letter in front.
        String key = "p" + UUID.randomUUID().toString().replace("-", "");
        String bpmn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\"><startEvent id=\"start\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"applicant\"/><userTask id=\"applicant\"/><sequenceFlow id=\"f0\" sourceRef=\"applicant\" targetRef=\"approve\"/><userTask id=\"approve\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>";
        // The model waits at its first user task, so the instance is still running when its
        // variables are read.
        repositoryService.createDeployment().addString(key + ".bpmn20.xml", bpmn).deploy();
        String instanceId = runtimeService.startProcessInstanceByKey(key, Map.of("title", "年假", "days", "3")).getId();

        // The service is asked by instance id only, not by task or execution.
        Map<String, Object> variables = extActProcessNodeService.queryRunVariables(instanceId);
        // The answer holds exactly the two start variables, with their string values unchanged.
        assertEquals(Map.of("title", "年假", "days", "3"), variables);
    }
}
