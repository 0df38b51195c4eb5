/*
 * Exercises the catalogue endpoints through MockMvc: project type items and how they decide a
 * start order's risk planning answer, the statistics department config, the personnel plans and
 * the finance records. Every key a test writes is built from one random tag, either with a
 * one-letter prefix (t, s, p, b, f) or inside the org code. The after-each step deletes by those
 * keys whether or not the test got that far.
 */
package org.jeecg.modules.projectstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The catalogues beside the projects: the project types that decide which risk planning a start
 * order gets, the departments counted by the statistics, the personnel plans of the departments
 * in charge and the finance records.
 */
class ProjectCatalogTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01K" + tag;

    @AfterEach
    void removeTheTestRows() {
        jdbc.update("delete from bus_project_type_dict where id = ?", "t" + tag);
        jdbc.update("delete from bus_project_type_dict_item where project_type_dict_code = ?", "T" + tag);
        jdbc.update("delete from bus_start_order where id = ?", "s" + tag);
        jdbc.update("delete from bus_tj_depart_config where org_code = ?", orgCode);
        jdbc.update("delete from sys_depart where org_code = ?", orgCode);
        // Deleting by org code also removes the responsibility row that the personnel plan test
        // inserts with the bare tag as its id.
        jdbc.update("delete from bus_user_responsible_department where org_code = ?", orgCode);
        jdbc.update("delete from bus_user_responsible_department where id = ?", "b" + tag);
        jdbc.update("delete from bus_product_service where id = ?", "p" + tag);
        // Plans added through the endpoint get ids made by the server, so they are found by
        // project.
        jdbc.update("delete from bus_personnel_plan where project_id = ?", "p" + tag);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    @Test
    void theTypeOfAStartOrderPicksItsRiskPlanningUntilTheTypeIsWithdrawn() throws Exception {
        // A type T plus the tag, one item i plus the tag added through the endpoint, and a start
        // order whose project_type is that item's code.
        jdbc.update("insert into bus_project_type_dict (id, dict_code, dict_name) values (?, ?, ?)", "t" + tag, "T" + tag, "技术服务");
        add("/busProjectTypeDictItem/add", Map.of("projectTypeDictCode", "T" + tag, "dictCode", "i" + tag, "dictName", "检测"));
        jdbc.update("insert into bus_start_order (id, project_type) values (?, ?)", "s" + tag, "i" + tag);

        // The message is 1 while the item is live.
        assertEquals("1", call(get("/busStartOrder/queryTypeById").param("id", "s" + tag)).path("message").asText());
        String item = call(get("/busProjectTypeDictItem/list").param("dictCode", "i" + tag)).path("result").path("records")
                .get(0).path("id").asText();
        // Delete only marks the item: it can still be fetched, now with delFlag 1, and the start
        // order's answer turns to 0.
        call(delete("/busProjectTypeDictItem/delete").param("id", item));
        assertEquals(1, call(get("/busProjectTypeDictItem/queryById").param("id", item)).path("result").path("delFlag").asInt());
        assertEquals("0", call(get("/busStartOrder/queryTypeById").param("id", "s" + tag)).path("message").asText());
    }

    @Test
    void statisticsDepartmentsAreListedWithTheirNames() throws Exception {
        // sys_depart gives the org code its name, which the config list reports as orgName.
        jdbc.update("insert into sys_depart (id, depart_name, org_code) values (?, ?, ?)", "d" + tag, "部门" + tag, orgCode);
        add("/busTjDepartConfig/add", Map.of("orgCode", orgCode));
        JsonNode page = call(get("/busTjDepartConfig/list").param("orgCode", orgCode)).path("result");
        assertEquals(1, page.path("total").asInt());
        assertEquals("部门" + tag, page.path("records").get(0).path("orgName").asText());
        assertTrue(call(get("/busTjDepartConfig/queryDepart")).toString().contains(orgCode));
    }

    @Test
    void personnelPlansAreListedForTheDepartmentsInCharge() throws Exception {
        jdbc.update("insert into bus_product_service (id, item_no, name, task_bearing_department, del_flag) values (?, ?, ?, ?, 0)",
                "p" + tag, "XM" + tag, "项目" + tag, orgCode);
        // The plan names only the project; while the admin is not responsible for orgCode, the
        // list for the project is empty.
        add("/busPersonnelPlan/add", Map.of("projectId", "p" + tag));
        assertEquals(0, call(get("/busPersonnelPlan/list").param("projectId", "p" + tag)).path("result").path("total").asInt());

        // Once the admin is responsible for orgCode, the plan is listed with that department code,
        // though the request body named no department.
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
        JsonNode page = call(get("/busPersonnelPlan/list").param("projectId", "p" + tag)).path("result");
        assertEquals(1, page.path("total").asInt());
        assertEquals(orgCode, page.path("records").get(0).path("departmentCode").asText());
        assertEquals(1, call(get("/busPersonnelPlan/queryByProjectId").param("projectId", "p" + tag)).path("result").size());
    }

    @Test
    void aBlankDepartmentInChargeListsNoPersonnelPlans() throws Exception {
        // A responsibility with an empty org code; the list must still succeed and return no
        // plans.
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, '')",
                "b" + tag, sysBaseAPI.getUserByName(ADMIN).getId());
        JsonNode list = call(get("/busPersonnelPlan/list"));
        assertTrue(list.path("success").asBoolean(), list.toString());
        assertEquals(0, list.path("result").path("total").asInt());
    }

    @Test
    void financeRecordsAreAddedAndDeleted() throws Exception {
        String id = "f" + tag;
        // The test chooses the id, so the same id fetches and deletes the record; after deletion
        // queryById reports no success.
        add("/busFinance/add", Map.of("id", id));
        assertTrue(call(get("/busFinance/queryById").param("id", id)).path("success").asBoolean());
        call(delete("/busFinance/delete").param("id", id));
        assertFalse(call(get("/busFinance/queryById").param("id", id)).path("success").asBoolean());
    }
}
