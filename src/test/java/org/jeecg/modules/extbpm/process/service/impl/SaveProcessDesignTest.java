/*
 * Drives the process service's save through mock HTTP requests that carry the design's XML, its
 * type and a node list. The one test saves a new design, checks the stored process and its node
 * row, saves again under the returned id with a new name, then tries two saves that must be
 * refused. The requests differ only in id, key, name and nodes, so each step changes one input at
 * a time.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecgframework.designer.vo.AjaxJson;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The designer's save: a new design from its XML with its user tasks as nodes, saved again under
 * its id with a new name, and refused for repeated node ids and for a key another design holds.
 */
class SaveProcessDesignTest extends ServerTestBase {

    @Autowired
    private IExtActProcessService extActProcessService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The id parameter is set only when one is given, so null makes a request without an id, as
     * for a new design.
     */
    private static MockHttpServletRequest save(String id, String key, String name, String nodes) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (id != null) {
            request.setParameter("id", id);
        }
        request.setParameter("typeid", "oa");
        // Nodes are written as key=value pairs joined by ###, and several nodes are joined by @@@,
        // as the refused save below shows.
        request.setParameter("nodes", nodes);
        // The model holds one user task, approve, between a start and an end event, under the
        // given key and name.
        request.setParameter("processXml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " targetNamespace=\"test\"><process id=\"" + key + "\" name=\"" + name + "\" isExecutable=\"true\"><startEvent id=\"start\"/>"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"approve\"/><userTask id=\"approve\" name=\"审批\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"approve\" targetRef=\"end\"/><endEvent id=\"end\"/></process></definitions>");
        return request;
    }

    @Test
    void designSavedEditedAndRefused() throws Exception {
        // nanoTime keeps the key apart from other runs' designs, since a key already held is
        // refused.
        String key = "design" + System.nanoTime();
        AjaxJson saved = extActProcessService.saveProcess(save(null, key, "请假", "id=approve###nodeName=审批"));
        assertTrue(saved.isSuccess(), saved.getMsg());
        // On success the answer's obj carries the new design's id.
        String id = (String) saved.getObj();
        ExtActProcess process = extActProcessService.getById(id);
        assertEquals(key, process.getProcessKey());
        assertEquals("oa", process.getProcessType());
        // A newly saved design starts with status 0.
        assertEquals(0, process.getProcessStatus());
        assertTrue(new String(process.getProcessXml(), StandardCharsets.UTF_8).contains("approve"));
        assertEquals("审批", jdbcTemplate.queryForObject("SELECT process_node_name FROM ext_act_process_node WHERE process_id = ? AND process_node_code = 'approve'", String.class, id));

        // Saving under the id with the same key and an empty node list renames the design; the
        // single node row stays, so the count below is still 1.
        assertTrue(extActProcessService.saveProcess(save(id, key, "请假单", "")).isSuccess());
        assertEquals("请假单", extActProcessService.getById(id).getProcessName());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ext_act_process_node WHERE process_id = ?", Integer.class, id));

        // Two nodes share id a; the message names the later node 二 against the earlier 一.
        AjaxJson repeated = extActProcessService.saveProcess(save(null, key + "b", "x", "id=a###nodeName=一@@@id=a###nodeName=二"));
        assertFalse(repeated.isSuccess());
        assertEquals("任务节点【二】的ID与任务节点【一】的ID重复", repeated.getMsg());
        // The first design's key without its id counts as a second design claiming that key, so
        // the save is refused by key.
        AjaxJson taken = extActProcessService.saveProcess(save(null, key, "x", ""));
        assertEquals("流程编码已存在: " + key, taken.getMsg());
    }
}
