/*
 * Drives the party-A and party-B review form endpoints through MockMvc as the admin, and checks
 * the effects both through those endpoints and directly in the tables with JdbcTemplate. Before
 * each test the admin is made responsible for a department code built from a random tag, and every
 * form and contract is posted with that code as taskBearingDepartment. The after-each hook can
 * therefore remove everything by department_code. call adds the token and parses the answer, and
 * add posts a JSON body. lineUse reads a party-A form line's is_use flag, and offered tells
 * whether a form id appears in what queryPartya returns.
 */
package org.jeecg.modules.standingBook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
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
 * The contract review forms of a department of the test's own: a party-A form is used up line by
 * line by the party-A contracts made from it, and a party-B form makes its contract with one
 * payment node a line.
 */
class ContractReviewFormTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Random ten hex characters; the responsible-department row uses the tag itself as its id.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01R" + tag;

    @BeforeEach
    void responsibleForTheTestDepartment() {
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
    }

    @AfterEach
    void removeTheTestDepartmentsRows() {
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
        // Detail rows go first: their subselect finds them through the parent rows, so deleting
        // the parents first would leave the details behind.
        jdbc.update("delete from bus_contract_review_form_partya_detail where pid in"
                + " (select id from bus_contract_review_form_partya where department_code = ?)", orgCode);
        jdbc.update("delete from bus_contract_review_form_partyb_detail where pid in"
                + " (select id from bus_contract_review_form_partyb where department_code = ?)", orgCode);
        jdbc.update("delete from bus_contract_management_detail where contract_management_id in"
                + " (select id from bus_contract_management where department_code = ?)", orgCode);
        for (String table : new String[] {"bus_contract_review_form_partya", "bus_contract_review_form_partyb",
                "bus_contract_partya", "bus_contract_management"}) {
            jdbc.update("delete from " + table + " where department_code = ?", orgCode);
        }
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    /**
     * queryForObject needs exactly one matching row; 1 means the line has its contract, 0 that it
     * is free.
     */
    private int lineUse(String formId, String projectId) {
        return jdbc.queryForObject("select is_use from bus_contract_review_form_partya_detail where pid = ? and project_id = ?",
                Integer.class, formId, projectId);
    }

    /**
     * A plain text search of the whole JSON answer for the form id.
     */
    private boolean offered(String formId) throws Exception {
        return call(get("/busContractReviewFormPartya/queryPartya")).toString().contains(formId);
    }

    @Test
    void partyAFormIsUsedWhenEveryLineHasItsContract() throws Exception {
        // One form with two lines, for projects "p1"+tag and "p2"+tag.
        add("/busContractReviewFormPartya/add", Map.of("taskBearingDepartment", orgCode, "name", "评审" + tag,
                "contractNo", "JF" + tag, "busContractReviewFormPartyaDetailList",
                List.of(Map.of("projectId", "p1" + tag, "itemNo", "XM1"), Map.of("projectId", "p2" + tag, "itemNo", "XM2"))));
        JsonNode page = call(get("/busContractReviewFormPartya/list")).path("result");
        assertEquals(1, page.path("total").asInt());
        // The form's id is not taken from the add answer but read from the list, which holds only
        // this department's single form.
        String formId = page.path("records").get(0).path("id").asText();
        assertTrue(offered(formId));

        // The contract names the form by its id, and projectId picks which line it uses.
        add("/busContractPartya/add", Map.of("name", formId, "projectId", "p1" + tag, "taskBearingDepartment", orgCode));
        assertEquals(1, lineUse(formId, "p1" + tag));
        assertEquals(0, lineUse(formId, "p2" + tag));
        // With one of two lines used, the form is still offered.
        assertTrue(offered(formId));

        add("/busContractPartya/add", Map.of("name", formId, "projectId", "p2" + tag, "taskBearingDepartment", orgCode));
        assertEquals(1, lineUse(formId, "p2" + tag));
        // Both lines used, so the form drops out of what queryPartya offers.
        assertFalse(offered(formId));

        JsonNode contracts = call(get("/busContractPartya/list").param("projectId", "p2" + tag)).path("result");
        assertEquals(1, contracts.path("total").asInt());
        // Deleting the contract frees its line again, and the form is offered once more.
        call(delete("/busContractPartya/delete").param("id", contracts.path("records").get(0).path("id").asText()));
        assertEquals(0, lineUse(formId, "p2" + tag));
        assertTrue(offered(formId));
    }

    @Test
    void partyBFormMakesItsContractWithANodeALine() throws Exception {
        // Two lines of 300 and 700, which are expected to become the contract's two payment nodes.
        add("/busContractReviewFormPartyb/add", Map.of("taskBearingDepartment", orgCode, "name", "乙方" + tag,
                "busContractReviewFormPartybDetailList",
                List.of(Map.of("name", "首付", "projectAmount", "300"), Map.of("name", "尾款", "projectAmount", "700"))));
        JsonNode forms = call(get("/busContractReviewFormPartyb/list")).path("result");
        assertEquals(1, forms.path("total").asInt());
        String formId = forms.path("records").get(0).path("id").asText();

        // Only the form was added, yet one contract for the department is expected to exist,
        // pointing back at the form.
        JsonNode contracts = call(get("/busContractManagement/list")).path("result");
        assertEquals(1, contracts.path("total").asInt());
        JsonNode contract = contracts.path("records").get(0);
        assertEquals(formId, contract.path("contractReviewFormPartybId").asText());
        JsonNode nodes = call(get("/busContractManagementDetail/queryGridById").param("id", contract.path("id").asText()))
                .path("result");
        assertEquals(2, nodes.size());
        // The sum 300 + 700 = 1000 is checked rather than each node, so the order the nodes come
        // back in does not matter.
        assertEquals(1000.0, nodes.get(0).path("paymentAmount").asDouble() + nodes.get(1).path("paymentAmount").asDouble(), 0.001);
        assertTrue(nodes.toString().contains("首付") && nodes.toString().contains("尾款"));
    }
}
