/*
 * Moves a project through the busProductService, busStartOrder and busCompletionConfirmation
 * endpoints and checks the projectStatus each step leaves: 0 after adding, 1 once a start order
 * exists, 2 after the completion confirmation, and back again when these are deleted. Before each
 * test the admin is made responsible for a department coded A01P plus a 10-character tag. The
 * asserts expect projects() and the start-order list to hold only that department's rows, which is
 * why indexes such as get(0) pick the test's own project. After each test the link, the
 * department's projects, start orders and confirmations, and the tagged funds rows are deleted.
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
import java.time.LocalDate;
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
 * A project's way from its review form through its start order to its completion confirmation,
 * in a department of the test's own that the admin is responsible for: the numbering of new
 * projects, the refused historic numbers and the status that each step sets and its undoing.
 */
class ProjectStartFlowTest extends ServerTestBase {

    /**
     * Seeds and removes the responsibility link and the test's rows, and reads the start-order
     * flags that no endpoint here returns.
     */
    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * A new instance per test gives each test its own tag; for example abcdef0123 gives the org
     * code A01Pabcdef0123.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01P" + tag;

    @BeforeEach
    void responsibleForTheTestDepartment() {
        // The link's id is the tag itself, so the after-each step can delete it by id.
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
    }

    @AfterEach
    void removeTheTestDepartmentsRows() {
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
        // The three tables are cleared by department_code. The funds rows are cleared separately
        // by the tagged compositionFunds value that every funds entry in this class uses.
        for (String table : new String[] {"bus_product_service", "bus_start_order", "bus_completion_confirmation"}) {
            jdbc.update("delete from " + table + " where department_code = ?", orgCode);
        }
        jdbc.update("delete from bus_start_order_funds where composition_funds = ?", "经费" + tag);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // Adds the admin token and parses the UTF-8 answer, whatever the HTTP status.
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    /**
     * A pageSize of 100 lets all of the test department's projects fit on one page.
     */
    private JsonNode projects() throws Exception {
        return call(get("/busProductService/list").param("pageSize", "100")).path("result").path("records");
    }

    /**
     * A new project (isHistory 0) in the test department. No itemNo is sent, so the number comes
     * from the server.
     */
    private Map<String, Object> project(String name) {
        return Map.of("isHistory", 0, "name", name, "taskBearingDepartment", orgCode,
                "projectCategory", "sale_code", "militaryContractType", "military_products_code");
    }

    @Test
    void newProjectsAreNumberedInTurnAndHistoricNumbersOfThisYearAreRefused() throws Exception {
        add("/busProductService/add", project("第一" + tag));
        add("/busProductService/add", project("第二" + tag));

        JsonNode list = projects();
        // Only the two projects just added are listed.
        assertEquals(2, list.size());
        // The prefix is KXC followed by the year minus 2020. For example, five years after 2020
        // the prefix is KXC5, and two projects in turn could be KXC5007J then KXC5008J.
        String prefix = "KXC" + (LocalDate.now().getYear() - 2020);
        // Empty numbers are filtered out because they would sort first. The counter between the
        // prefix and the trailing J is parsed, and the highest number must equal that counter plus
        // one in three digits, which shows the two adds were numbered in turn.
        String first = list.findValuesAsText("itemNo").stream().filter(n -> n.length() > 0).sorted().findFirst().get();
        String second = list.findValuesAsText("itemNo").stream().sorted().reduce((a, b) -> b).get();
        assertTrue(first.startsWith(prefix) && first.endsWith("J"), first);
        int n = Integer.parseInt(first.substring(prefix.length(), first.length() - 1));
        assertEquals(String.format("%s%03dJ", prefix, n + 1), second);
        // Either project may come first; both start at status 0.
        assertEquals(0, list.get(0).path("projectStatus").asInt());

        // A historic entry whose itemNo holds the current year is refused, and one reusing an
        // existing number is refused as taken. A number with 2019 in it is accepted, which makes
        // three projects.
        JsonNode refused = add("/busProductService/add", Map.of("isHistory", 1, "name", "历史" + tag,
                "taskBearingDepartment", orgCode, "itemNo", "H" + LocalDate.now().getYear() + tag));
        assertFalse(refused.path("success").asBoolean());
        assertEquals("当前年度禁止以历史数据录入！", refused.path("message").asText());
        JsonNode taken = add("/busProductService/add", Map.of("isHistory", 1, "name", "历史" + tag,
                "taskBearingDepartment", orgCode, "itemNo", second));
        assertEquals("项目编号已存在！", taken.path("message").asText());
        assertTrue(add("/busProductService/add", Map.of("isHistory", 1, "name", "历史" + tag,
                "taskBearingDepartment", orgCode, "itemNo", "H2019" + tag)).path("success").asBoolean());
        assertEquals(3, projects().size());
    }

    @Test
    void startOrderStartsTheProjectAndItsCompletionFinishesItUntilTheConfirmationIsDeleted() throws Exception {
        add("/busProductService/add", project("项目" + tag));
        // The department holds only this project, so index 0 is it.
        String projectId = projects().get(0).path("id").asText();

        // Adding a start order with one funds entry must move the project to status 1 and store
        // that entry under the project.
        add("/busStartOrder/add", Map.of("projectId", projectId, "estimatedProjectFunds", "80",
                "busStartOrderFundsList", new Object[] {Map.of("compositionFunds", "经费" + tag)}));
        assertEquals(1, projects().get(0).path("projectStatus").asInt());
        assertEquals(1, call(get("/busStartOrderFunds/queryByProjectId").param("projectId", projectId))
                .path("result").size());
        // The project id must appear somewhere in the JSON text of queryStartOrder's answer.
        assertTrue(call(get("/busStartOrder/queryStartOrder")).toString().contains(projectId));
        JsonNode orders = call(get("/busStartOrder/list")).path("result");
        assertEquals(1, orders.path("total").asInt());
        JsonNode startOrder = orders.path("records").get(0);
        assertEquals("80", startOrder.path("estimatedProjectFunds").asText());
        // The edit sends a funds list of two entries. Afterwards the count is 2, not 3, so the
        // edit replaces the funds rather than adding to them.
        call(put("/busStartOrder/edit").contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(Map.of(
                "id", startOrder.path("id").asText(), "projectId", projectId, "estimatedProjectFunds", "90",
                "busStartOrderFundsList", new Object[] {Map.of("compositionFunds", "经费" + tag), Map.of("compositionFunds", "经费" + tag)}))));
        assertEquals("90", call(get("/busStartOrder/queryById").param("id", startOrder.path("id").asText())).path("result")
                .path("estimatedProjectFunds").asText());
        assertEquals(2, call(get("/busStartOrderFunds/queryByProjectId").param("projectId", projectId)).path("result").size());

        // planningChangeId carries the project id. The confirmation must move the project to
        // status 2 and set write_complete and is_edit_flag on its start order to 1.
        add("/busCompletionConfirmation/add", Map.of("planningChangeId", projectId, "directCost", "60"));
        assertEquals(2, projects().get(0).path("projectStatus").asInt());
        Map<String, Object> order = jdbc.queryForMap("select * from bus_start_order where project_id = ?", projectId);
        assertEquals(1, order.get("write_complete"));
        assertEquals(1, order.get("is_edit_flag"));
        assertTrue(call(get("/busStartOrder/queryStartOrderFinsh")).toString().contains(projectId));
        // a string answer comes back as the message
        String confirmationId = call(get("/busCompletionConfirmation/queryIdByprojectId").param("projectId", projectId))
                .path("message").asText();
        // A confirmation built from a start order records order as its dataSources.
        assertEquals("order", call(get("/busCompletionConfirmation/queryById").param("id", confirmationId))
                .path("result").path("dataSources").asText());

        // Deleting the confirmation undoes it: status back to 1, write_complete back to 0, and the
        // project drops out of queryStartOrderFinsh.
        call(delete("/busCompletionConfirmation/delete").param("id", confirmationId));
        assertEquals(1, projects().get(0).path("projectStatus").asInt());
        assertEquals(0, jdbc.queryForMap("select * from bus_start_order where project_id = ?", projectId).get("write_complete"));
        assertFalse(call(get("/busStartOrder/queryStartOrderFinsh")).toString().contains(projectId));
    }

    @Test
    void aProjectWithoutStartOrderIsNotConfirmedComplete() throws Exception {
        add("/busProductService/add", project("项目" + tag));
        String projectId = projects().get(0).path("id").asText();

        // With no start order the confirmation is refused and the status stays 0.
        assertFalse(add("/busCompletionConfirmation/add", Map.of("planningChangeId", projectId)).path("success").asBoolean());
        assertEquals(0, projects().get(0).path("projectStatus").asInt());
    }

    @Test
    void batchDeletedStartOrdersGiveTheirProjectsBack() throws Exception {
        add("/busProductService/add", project("项目" + tag));
        String projectId = projects().get(0).path("id").asText();
        add("/busStartOrder/add", Map.of("projectId", projectId,
                "busStartOrderFundsList", new Object[] {Map.of("compositionFunds", "经费" + tag)}));
        // The department has a single start order, the one just added.
        String id = call(get("/busStartOrder/list")).path("result").path("records").get(0).path("id").asText();

        // Batch-deleting this one start order must return the project to status 0 and remove its
        // funds rows.
        call(delete("/busStartOrder/deleteBatch").param("ids", id));
        assertEquals(0, projects().get(0).path("projectStatus").asInt());
        assertEquals(0, call(get("/busStartOrderFunds/queryByProjectId").param("projectId", projectId)).path("result").size());
    }
}
