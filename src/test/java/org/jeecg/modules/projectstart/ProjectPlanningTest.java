/*
 * Writes a project's planning through /busPlanning from a start order, then checks the database
 * and the reading endpoints after add, edit, planning change and completion. Before each test the
 * admin is made responsible for the tag's org code. A project with proposal_finsh 0 and a start
 * order with is_edit_flag 0 are inserted. Afterwards these rows, the planning and every table in
 * SECTIONS are cleared by project id. One test follows add, the views and an edit that replaces
 * the sections; the other locks the planning with a change, records a completion and unlocks it by
 * deleting the change.
 */
package org.jeecg.modules.projectstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A project's planning written from its start order: the planning and its sections are saved
 * together, shown together, replaced together on edit, and the project's stages feed its Gantt
 * chart.
 */
class ProjectPlanningTest extends ServerTestBase {

    /**
     * Every section table the planning and its follow-ups write to, each keyed by project_id;
     * cleanup deletes from all of them.
     */
    private static final String[] SECTIONS = {"bus_planning_change", "bus_completion_confirmation", "bus_implement_goals", "bus_quality_planning", "bus_risk_analysis",
        "bus_division_labour", "bus_division_duties", "bus_project_financial_planning"};

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01L" + tag;

    private final String projectId = "p" + tag;

    private final String startOrderId = "s" + tag;

    @BeforeEach
    void startedProject() {
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
        jdbc.update("insert into bus_product_service (id, item_no, name, department_code, task_bearing_department,"
                + " project_status, proposal_finsh, del_flag) values (?,?,?,?,?,1,0,0)", projectId, "XM" + tag, "项目" + tag, orgCode, orgCode);
        jdbc.update("insert into bus_start_order (id, project_id, product_service_id, department_code, is_edit_flag)"
                + " values (?,?,?,?,0)", startOrderId, projectId, projectId, orgCode);
    }

    @AfterEach
    void removeTheProject() {
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
        jdbc.update("delete from bus_product_service where id = ?", projectId);
        jdbc.update("delete from bus_start_order where id = ?", startOrderId);
        jdbc.update("delete from bus_planning where project_id = ?", projectId);
        for (String table : SECTIONS) {
            jdbc.update("delete from " + table + " where project_id = ?", projectId);
        }
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode send(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    /**
     * Counts the project's rows in the table; the table name always comes from the tests' own
     * literals.
     */
    private int count(String table) {
        return jdbc.queryForObject("select count(*) from " + table + " where project_id = ?", Integer.class, projectId);
    }

    /**
     * Request body for add or edit: the start order id, three text sections and three lists. Each
     * stage becomes one labour row with fixed start and completion dates, with one duty for 张三 and
     * one empty financial planning row.
     */
    private Map<String, Object> planning(String goals, String... stages) {
        Map<String, Object> body = new HashMap<>();
        body.put("startOrderId", startOrderId);
        body.put("implementGoals", goals);
        body.put("qualityPlanning", "质量" + tag);
        body.put("riskAnalysis", "风险" + tag);
        List<Map<String, String>> labour = new java.util.ArrayList<>();
        for (String stage : stages) {
            labour.add(Map.of("stage", stage, "startTime", "2026-03-01", "completionTime", "2026-04-30"));
        }
        body.put("busDivisionLabourList", labour);
        body.put("busDivisionDutiesList", List.of(Map.of("name", "张三")));
        body.put("busProjectFinancialPlanningList", List.of(Map.of()));
        return body;
    }

    @Test
    void planningSavesItsSectionsAndAnEditReplacesThem() throws Exception {
        // Before planning, the project is among those queryPlanning returns.
        assertTrue(call(get("/busPlanning/queryPlanning")).toString().contains(projectId));
        JsonNode added = send(post("/busPlanning/add"), planning("目标" + tag, "设计", "试制"));
        String planningId = added.path("result").path("id").asText();
        assertFalse(planningId.isEmpty());

        // Adding marks the proposal as written on the project and the start order as edited.
        assertEquals(1, jdbc.queryForObject("select proposal_finsh from bus_product_service where id = ?", Integer.class, projectId));
        assertEquals(1, jdbc.queryForObject("select is_edit_flag from bus_start_order where id = ?", Integer.class, startOrderId));
        // Two stages give two labour rows; the duties list gives one row.
        assertEquals(2, count("bus_division_labour"));
        assertEquals(1, count("bus_division_duties"));
        // The financial row is linked to the new planning's id.
        assertEquals(planningId, jdbc.queryForObject("select bus_planning_id from bus_project_financial_planning where project_id = ?",
                String.class, projectId));
        // Once planned, the project leaves queryPlanning but stays in queryPlanningAll.
        assertFalse(call(get("/busPlanning/queryPlanning")).toString().contains(projectId));
        assertTrue(call(get("/busPlanning/queryPlanningAll")).toString().contains(projectId));

        JsonNode shown = call(get("/busPlanning/queryById").param("id", planningId)).path("result");
        assertEquals("目标" + tag, shown.path("implementGoals").asText());
        assertEquals("风险" + tag, shown.path("riskAnalysis").asText());
        JsonNode page = call(get("/busPlanning/list")).path("result");
        assertEquals(1, page.path("total").asInt());
        assertEquals("XM" + tag, page.path("records").get(0).path("itemNo").asText());
        // The Gantt data lists stage titles in the order sent, and each gtList entry carries the
        // stage's completion time as given in planning().
        JsonNode gantt = call(get("/projectMxDetail/queryGtById").param("projectId", projectId)).path("result");
        assertEquals(List.of("设计", "试制"), List.of(gantt.path("title").get(0).asText(), gantt.path("title").get(1).asText()));
        assertEquals("2026-04-30", gantt.path("gtList").get(0).path("completionTime").asText());

        // The edit sends one stage and new goals with the planning and project ids. Afterwards one
        // labour row and one goals row remain, so the old sections are replaced, not added to.
        Map<String, Object> edited = planning("新目标" + tag, "验收");
        edited.put("id", planningId);
        edited.put("projectId", projectId);
        send(put("/busPlanning/edit"), edited);
        assertEquals(1, count("bus_division_labour"));
        assertEquals(1, count("bus_implement_goals"));
        assertEquals("新目标" + tag, call(get("/busPlanning/queryById").param("id", planningId)).path("result").path("implementGoals").asText());
    }

    @Test
    void planningChangeLocksThePlanningAndIsWhereTheCompletionStemsFrom() throws Exception {
        String planningId = send(post("/busPlanning/add"), planning("目标" + tag, "设计")).path("result").path("id").asText();
        // Adding a change for the planning sets the planning's is_edit_flag to 1.
        send(post("/busPlanningChange/add"), Map.of("planningId", planningId));
        assertEquals(1, jdbc.queryForObject("select is_edit_flag from bus_planning where id = ?", Integer.class, planningId));
        JsonNode changes = call(get("/busPlanningChange/list")).path("result");
        assertEquals(1, changes.path("total").asInt());
        assertTrue(call(get("/busPlanningChange/queryPlanningChange")).toString().contains(projectId));

        // The confirmation is sent with the project id as planningChangeId. The stored row is
        // marked planning_change, and the project then leaves queryPlanningChange.
        send(post("/busCompletionConfirmation/add"), Map.of("planningChangeId", projectId));
        assertEquals("planning_change", jdbc.queryForObject(
                "select data_sources from bus_completion_confirmation where project_id = ?", String.class, projectId));
        assertFalse(call(get("/busPlanningChange/queryPlanningChange")).toString().contains(projectId));

        // Deleting the change returns the planning's is_edit_flag to 0.
        call(delete("/busPlanningChange/delete")
                .param("id", changes.path("records").get(0).path("id").asText()));
        assertEquals(0, jdbc.queryForObject("select is_edit_flag from bus_planning where id = ?", Integer.class, planningId));
    }
}
