/*
 * Checks, for each of seven planning section endpoints, that adding a section sets the project's
 * proposal_finsh to 1 and that the list and queryByProjectId show it. Deleting that section, the
 * project's only one, must set proposal_finsh back to 0. Each run inserts its own project with
 * proposal_finsh 0 and removes it afterwards; the section itself is removed through the delete
 * endpoint.
 */
package org.jeecg.modules.projectstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sections of a project's planning: adding one marks the project's proposal as written, the
 * project's section lists show it, and deleting the last section marks the proposal unwritten.
 */
class PlanningSectionsTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * A random id that also serves as the project's item number.
     */
    private final String projectId = "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @BeforeEach
    void project() {
        jdbc.update("insert into bus_product_service (id, item_no, name, project_status, proposal_finsh, del_flag)"
                + " values (?, ?, ?, 1, 0, 0)", projectId, projectId, "项目" + projectId);
    }

    @AfterEach
    void removeProject() {
        jdbc.update("delete from bus_product_service where id = ?", projectId);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Reads the flag straight from the database, not through an endpoint.
     */
    private int proposalFinsh() {
        return jdbc.queryForObject("select proposal_finsh from bus_product_service where id = ?", Integer.class, projectId);
    }

    /**
     * Each pair is an endpoint's base path and the field to fill and read back; contract
     * acceptance uses projectId itself as its field.
     */
    @ParameterizedTest
    @CsvSource({
        "/busImplementGoals, implementGoals",
        "/busQualityPlanning, qualityPlanning",
        "/busRiskAnalysis, riskAnalysis",
        "/busDivisionLabour, stage",
        "/busDivisionDuties, name",
        "/busContractAcceptance, projectId",
        "/busExternalCollaboration, inCharge",
    })
    void sectionMarksTheProposalWrittenUntilTheLastIsDeleted(String path, String field) throws Exception {
        // the person in charge is a user name, which the list shows as the user's real name
        boolean person = "inCharge".equals(field);
        // Example: for /busRiskAnalysis the value is 内容 plus the project id, for
        // /busContractAcceptance it is the project id, and for /busExternalCollaboration it is the
        // admin's user name.
        String value = "projectId".equals(field) ? projectId : person ? ADMIN : "内容" + projectId;
        String shown = person ? sysBaseAPI.getUserByName(ADMIN).getRealname() : value;
        // Map.of rejects duplicate keys, so when the field is projectId the body holds that single
        // entry.
        call(post(path + "/add").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(field.equals("projectId") ? Map.of(field, value)
                        : Map.of("projectId", projectId, field, value))));
        assertEquals(1, proposalFinsh());

        JsonNode page = call(get(path + "/list").param("projectId", projectId)).path("result");
        assertEquals(1, page.path("total").asInt());
        // Some endpoints page under records and others under list; whichever is present gives the
        // first row.
        JsonNode row = page.has("records") ? page.path("records").get(0) : page.path("list").get(0);
        assertEquals(shown, row.path(field).asText());
        assertTrue(call(get(path + "/queryByProjectId").param("projectId", projectId)).toString().contains(value));

        // The row's id from the list is what delete needs.
        call(delete(path + "/delete").param("id", row.path("id").asText()));
        assertEquals(0, proposalFinsh());
    }
}
