/*
 * Drives the flow-data controller over MockMvc against rows seeded through JdbcTemplate, and
 * checks both its JSON replies and the tables behind them. One nanoTime suffix makes every seeded
 * id and code unique to the run. The test seeds a process, a designer form and the link between
 * them, then calls the routes in order: the offered form list, a refused add, and list, read and
 * delete on a record inserted directly.
 */
package org.jeecg.modules.extbpm.process.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Form designer records on a process: the designer forms bound to deployed processes are offered,
 * adding a record for a form record the form designer does not hold fails and writes nothing, and the user's
 * records are found by the process key, read and deleted.
 */
class ExtActDesignFlowDataControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sends the request with the admin token and a JSON content type and parses the body as UTF-8;
     * the HTTP status is never checked, so each caller asserts on fields of the parsed reply.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        request.header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON);
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void designerRecordsOfAProcess() throws Exception {
        // The suffix n ties the seeded rows together: process p+n with key key+n, form d+n with
        // code form+n, link f+n, and the flow code built from form+n.
        String n = String.valueOf(System.nanoTime());
        String flowCode = "desform_form" + n;
        // Seeded with process_status 1 so the process counts as deployed for the form list.
        jdbcTemplate.update("INSERT INTO ext_act_process (id, process_key, process_name, process_type, process_status) VALUES (?, ?, 'leave', 'oa', 1)", "p" + n, "key" + n);
        jdbcTemplate.update("INSERT INTO design_form (id, desform_code, desform_name) VALUES (?, ?, 'leave form')", "d" + n, "form" + n);
        // The link's relation_code is the flow code; the form list is expected to return it as the
        // id, with the form's name beside it.
        jdbcTemplate.update("INSERT INTO ext_act_process_form (id, process_id, relation_code, form_table_name, form_type) VALUES (?, ?, ?, ?, '2')",
                "f" + n, "p" + n, flowCode, "form" + n);

        JSONArray flows = call(get("/act/process/extActDesignFlowData/getDesFormFlows")).getJSONArray("result");
        // The database may hold other forms, so the check looks for this run's entry instead of
        // asserting the list size.
        assertTrue(flows.stream().map(o -> (JSONObject) o).anyMatch(f -> flowCode.equals(f.getString("id")) && "leave form".equals(f.getString("desformName"))));

        // The add names a form record r+n that no design_form_data row holds, so the controller
        // answers with its failure message.
        assertEquals("操作失败", call(post("/act/process/extActDesignFlowData/add").content("{\"flowCode\":\"" + flowCode
                + "\",\"desformCode\":\"form" + n + "\",\"desformDataId\":\"r" + n + "\"}")).getString("message"));
        // The refused add must leave no row for r+n.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ext_act_design_flow_data WHERE desform_data_id = ?", Integer.class, "r" + n));

        // Inserted directly, with create_by admin and record s+n, so the read side is tested apart
        // from add.
        jdbcTemplate.update("INSERT INTO ext_act_design_flow_data (id, flow_code, desform_code, desform_data_id, bpm_title, bpm_status, create_by)"
                + " VALUES (?, ?, ?, ?, 'leave of tom', '1', 'admin')", "x" + n, flowCode, "form" + n, "s" + n);
        // The list is filtered by the process key, not the flow code, so the row is reached
        // through the process and the form link seeded above; exactly one record is expected.
        JSONArray mine = call(get("/act/process/extActDesignFlowData/list").param("flowCode", "key" + n)).getJSONObject("result").getJSONArray("records");
        assertEquals(1, mine.size());
        assertEquals("leave of tom", call(get("/act/process/extActDesignFlowData/queryById").param("id", "x" + n)).getJSONObject("result").getString("bpmTitle"));
        // The delete reply is not checked; the read after it proves the record is gone.
        call(delete("/act/process/extActDesignFlowData/delete").param("id", "x" + n));
        assertFalse(call(get("/act/process/extActDesignFlowData/queryById").param("id", "x" + n)).getBooleanValue("success"));
    }
}
