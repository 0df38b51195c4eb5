/*
 * Seeds a chain of linked rows through JdbcTemplate, starts a Flowable instance carrying the
 * designer form code and record id as variables, and calls deleteBpmFormDataByProcessInstId once.
 * The chain runs from the instance's ext_act_flow_data link to a row of ext_act_design_flow_data,
 * from there to a design_form_data record, and on to an oa_trip row in the table named by the
 * form's cgform_code. The counts at the end check that the service followed the chain and removed
 * each level.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A process instance's bound data deleted: its flow record, the designer form's record and the online table's row behind it. */
class ExtActFlowDataServiceImplTest extends ServerTestBase {

    @Autowired
    private IExtActFlowDataService extActFlowDataService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Counts rows with the given id in the named table; the table name is joined into the SQL, and
     * only fixed names are passed to it.
     */
    private int count(String table, String id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE id = ?", Integer.class, id);
    }

    @Test
    void designerRecordAndItsOnlineRowDeleted() {
        // One suffix n ties the seeded rows together: form d+n with code trip+n, oa_trip row o+n,
        // record r+n, flow record f+n and link x+n.
        String n = String.valueOf(System.nanoTime());
        // The online table is created if absent; IF NOT EXISTS lets repeated runs reuse it.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS oa_trip (id VARCHAR(32) PRIMARY KEY, bpm_status VARCHAR(32))");
        // cgform_code oa_trip points the designer form at that table, and the design JSON is an
        // empty form.
        jdbcTemplate.update("INSERT INTO design_form (id, desform_code, desform_name, cgform_code, desform_design_json) VALUES (?, ?, 'trip', 'oa_trip', '{\"list\":[],\"config\":{}}')",
                "d" + n, "trip" + n);
        jdbcTemplate.update("INSERT INTO oa_trip (id, bpm_status) VALUES (?, '2')", "o" + n);
        // The designer record r+n reaches the oa_trip row through online_form_data_id o+n.
        jdbcTemplate.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, online_form_data_id, del_flag, create_by, create_time)"
                + " VALUES (?, ?, 'trip', '{}', ?, 0, 'admin', NOW())", "r" + n, "trip" + n, "o" + n);
        // The flow record f+n names the form code and the designer record r+n.
        jdbcTemplate.update("INSERT INTO ext_act_design_flow_data (id, desform_code, desform_data_id) VALUES (?, ?, ?)", "f" + n, "trip" + n, "r" + n);
        String key = "trip" + n;
        // Two user tasks and no end event keep the instance waiting, so it is still running when
        // the service is called.
        repositoryService.createDeployment().addBytes(key + ".bpmn20.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" targetNamespace=\"test\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"s\"/><sequenceFlow id=\"f1\" sourceRef=\"s\" targetRef=\"apply\"/><userTask id=\"apply\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"apply\" targetRef=\"review\"/><userTask id=\"review\"/></process></definitions>").getBytes(StandardCharsets.UTF_8)).deploy();
        // The variables carry the form code and record id under the keys from ProcessConstants.
        String procInstId = runtimeService.startProcessInstanceByKey(key,
                Map.of(ProcessConstants.BPM_DES_FORM_CODE, "trip" + n, ProcessConstants.BPM_DES_DATA_ID, "r" + n)).getId();
        // form_table_name names ext_act_design_flow_data and form_data_id its row f+n, linking the
        // instance to the chain.
        jdbcTemplate.update("INSERT INTO ext_act_flow_data (id, process_inst_id, form_table_name, form_data_id) VALUES (?, ?, 'ext_act_design_flow_data', ?)",
                "x" + n, procInstId, "f" + n);

        extActFlowDataService.deleteBpmFormDataByProcessInstId(procInstId);

        // Each level of the chain must be gone: the flow record, the oa_trip row and the
        // instance's link.
        assertEquals(0, count("ext_act_design_flow_data", "f" + n));
        assertEquals(0, count("oa_trip", "o" + n));
        assertEquals(0, count("ext_act_flow_data", "x" + n));
    }
}
