/*
 * Calls the simple-flow designer's endpoints in one test through MockMvc with the admin token. It
 * first inserts a process row by SQL and reads it back through getProcess and processList. The
 * same test then posts a flow to saveFlow, a signal start, a timer schedule and a page request. It
 * checks each answer's success flag, code or message, and for the save it checks that no row was
 * stored under the new key.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The simple-flow designer's API: a saved flow is read back and listed; saving a flow converts it to BPMN, whose
 * user tasks are built by the project's encrypted classes (not part of this code base), so the save stops there
 * and stores nothing; a start by signal stops at the process module's licence check; the timer's run times are
 * computed from the designer's settings; the designer's page stops at its hidden template.
 */
class MiniDesFlowControllerTest extends ServerTestBase {

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Adds no token, so each request sets X-Access-Token itself; parses the UTF-8 body.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void saveListConvertSignalAndTimer() throws Exception {
        String token = adminToken();
        String id = UUID.randomUUID().toString().replace("-", "");
        // A start type unique to this run makes processList return only the inserted row.
        String startType = "st" + id.substring(0, 8);
        // The row is inserted directly so the read endpoints have a known record; its design is an
        // empty JSON object.
        jdbcTemplate.update("INSERT INTO ext_act_process (id, process_name, process_key, start_type, process_json) VALUES (?, ?, ?, ?, ?)",
                id, "leave", "process" + id, startType, "{}");
        assertEquals("leave", call(get("/act/designer/miniDesFlow/api/getProcess").header("X-Access-Token", token).param("processId", id))
                .getJSONObject("result").getString("processName"));
        JSONObject list = call(get("/act/designer/miniDesFlow/api/processList").header("X-Access-Token", token).param("startType", startType));
        assertEquals(1, list.getJSONArray("result").size());
        assertEquals("process" + id, list.getJSONArray("result").getJSONObject(0).getString("processKey"));

        String key = "process" + UUID.randomUUID().toString().replace("-", "");
        // A minimal design: a start node with one approver child, linked back to it by pid.
        String json = "{\"id\":\"start\",\"type\":\"start\",\"name\":\"发起人\",\"childNode\":"
                + "{\"id\":\"approve1\",\"pid\":\"start\",\"type\":\"approver\",\"name\":\"审批\",\"attr\":{}}}";
        JSONObject saved = call(post("/act/designer/miniDesFlow/api/saveFlow").header("X-Access-Token", token)
                .param("processName", "leave").param("processKey", key).param("startType", "manual").param("processJson", json));
        assertFalse(saved.getBooleanValue("success"));
        assertTrue(saved.getString("message").contains("encrypted classes"), saved.toJSONString());
        // No row under the new key shows that the failed save stored nothing.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ext_act_process WHERE process_key = ?", Integer.class, key));

        JSONObject signal = call(post("/act/designer/miniDesFlow/api/signalStartProcess").header("X-Access-Token", token)
                .param("action", "add").param("dataId", "1").param("formKey", "leave_form").param("applyUserId", ADMIN));
        assertFalse(signal.getBooleanValue("success"));
        // The failure is marked in the body by code 500.
        assertEquals(500, signal.getIntValue("code"));

        // Starting tomorrow keeps the whole window in the future.
        LocalDate day = LocalDate.now().plusDays(1);
        // With these settings the expected runs are one a day at 08:30, from the begin date
        // through the end date, with both ends included.
        JSONObject times = call(post("/act/designer/miniDesFlow/api/generateExecTime").header("X-Access-Token", token)
                .param("beginDateStr", day + " 08:30").param("endDateStr", day.plusDays(2) + " 08:30")
                .param("hourType", "3").param("hourValues", "8"));
        assertEquals(Arrays.asList(day + " 08:30:00", day.plusDays(1) + " 08:30:00", day.plusDays(2) + " 08:30:00"),
                times.getJSONArray("obj").toJavaList(String.class));

        // The page takes the token as a query parameter as well as in the header.
        JSONObject page = call(get("/act/designer/miniDesFlow/index").header("X-Access-Token", token).param("token", token));
        assertEquals(500, page.getIntValue("code"));
        assertTrue(page.getString("message").contains("template not found"), page.toJSONString());
    }
}
