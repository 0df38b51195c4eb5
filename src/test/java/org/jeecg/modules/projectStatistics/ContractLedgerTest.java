/*
 * Creates a project in a random test department for each test, keyed by a random tag, and
 * afterwards removes every row the test or the endpoints wrote. Contracts with two payment nodes
 * are added through the API, while invoices and receipts are booked on the project's number. The
 * tests compare the figures that the project detail and project ledger endpoints derive against a
 * project amount of 1000. Other tests cover planned versus actual costs, a project without a start
 * order, and the edit right needed to mark a project completed. Every call carries the admin token
 * and is parsed as a Jackson tree.
 */
package org.jeecg.modules.projectStatistics;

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
 * A contract with its payment nodes, the invoices and receipts booked on the project's number,
 * and the figures that the project detail and the project ledger compute from them.
 */
class ContractLedgerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Ten hex characters that make every key below unique to this test instance.
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01C" + tag;

    private final String projectId = "p" + tag;

    private final String itemNo = "XM" + tag;

    /**
     * Links the admin to the test department. It then adds the project (amount 1000, status 1, not
     * finished, issf 0), its start order with estimated funds 900, and the department whose name
     * the detail shows.
     */
    @BeforeEach
    void projectOfTheTestDepartment() {
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
        jdbc.update("insert into bus_product_service (id, item_no, name, department_code, task_bearing_department,"
                + " project_amount, project_status, proposal_finsh, issf, del_flag, create_user) values (?,?,?,?,?,?,?,?,?,?,?)",
                projectId, itemNo, "项目" + tag, orgCode, orgCode, "1000", 1, 0, 0, 0, "someone");
        jdbc.update("insert into bus_start_order (id, project_id, product_service_id, department_code, estimated_project_funds)"
                + " values (?,?,?,?,?)", "s" + tag, projectId, projectId, orgCode, "900");
        jdbc.update("insert into sys_depart (id, depart_name, org_code) values (?, ?, ?)", "d" + tag, "部门" + tag, orgCode);
    }

    @AfterEach
    void removeTheTestRows() {
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
        jdbc.update("delete from bus_product_service where id = ?", projectId);
        jdbc.update("delete from bus_start_order where id = ?", "s" + tag);
        jdbc.update("delete from sys_depart where id = ?", "d" + tag);
        // Contract nodes are deleted before their contracts, because the subquery finds them
        // through the contract rows.
        jdbc.update("delete from bus_contract_management_detail where contract_management_id in"
                + " (select id from bus_contract_management where project_id = ?)", projectId);
        jdbc.update("delete from bus_contract_management where project_id = ?", projectId);
        jdbc.update("delete from bus_contract_fp_partyb_detail where item_no = ?", itemNo);
        jdbc.update("delete from bus_payment_receiving_record_detail where item_code = ?", itemNo);
        jdbc.update("delete from bus_capital_detail where project_code = ?", itemNo);
        jdbc.update("delete from bus_completion_confirmation where project_id = ?", projectId);
    }

    /**
     * Parses the body regardless of status; callers check success or result themselves.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    /**
     * Adds a contract with two nodes worth 300 and 700, where only the first has billing and
     * arrival dates. Finds the new contract's id by listing on its contract number.
     */
    private String addContract() throws Exception {
        add("/busContractManagement/add", Map.of("projectId", projectId, "contractNo", "HT" + tag, "name", "合同" + tag,
                "busContractManagementDetailList", List.of(
                        Map.of("nodeName", "首付", "nodeTime", "2026-01-10", "billingTime", "2026-01-12",
                                "paymentArrivalTime", "2026-02-01", "paymentAmount", "300"),
                        Map.of("nodeName", "尾款", "nodeTime", "2026-12-10", "paymentAmount", "700"))));
        JsonNode page = call(get("/busContractManagement/list").param("contractNo", "HT" + tag)).path("result");
        assertEquals(1, page.path("total").asInt());
        return page.path("records").get(0).path("id").asText();
    }

    @Test
    void contractNodesCarryTheirInvoiceAndPaymentFlagsAndContractNumbersStayUnique() throws Exception {
        String contractId = addContract();
        JsonNode nodes = call(get("/busContractManagementDetail/queryGridById").param("id", contractId)).path("result");
        assertEquals(2, nodes.size());
        assertEquals("首付", nodes.get(0).path("nodeName").asText());
        // The first node, which has a billing time and a payment arrival time, is flagged 1 for
        // both; the second, which has neither, is flagged 0.
        assertEquals(1, nodes.get(0).path("invoiceNot").asInt());
        assertEquals(1, nodes.get(0).path("isPayment").asInt());
        assertEquals(0, nodes.get(1).path("invoiceNot").asInt());
        assertEquals(0, nodes.get(1).path("isPayment").asInt());

        // The number check fails for an existing number with no id, passes when the id is that
        // contract's own, and passes for an unused number.
        assertFalse(call(get("/busContractManagement/contractNoCheck").param("contractNo", "HT" + tag).param("id", ""))
                .path("success").asBoolean());
        assertTrue(call(get("/busContractManagement/contractNoCheck").param("contractNo", "HT" + tag).param("id", contractId))
                .path("success").asBoolean());
        assertTrue(call(get("/busContractManagement/contractNoCheck").param("contractNo", "HN" + tag).param("id", ""))
                .path("success").asBoolean());

        call(delete("/busContractManagement/delete").param("id", contractId));
        // Deleting the contract also removes its nodes.
        assertEquals(0, call(get("/busContractManagementDetail/queryGridById").param("id", contractId)).path("result").size());
    }

    @Test
    void projectFiguresComeFromTheInvoicesAndReceiptsOfItsNumber() throws Exception {
        String contractId = addContract();
        // One invoice of 250 and two receipts of 100 and 50 on different nodes, all keyed by the
        // project's number.
        add("/busContractFpPartybDetail/add", Map.of("itemNo", itemNo, "projectNode", "首付", "currentInvoicedAmount", "250", "serialNumber", 1));
        add("/busPaymentReceivingRecordDetail/add", Map.of("itemCode", itemNo, "projectNode", "首付", "amountReceived", "100",
                "paymentArrivalTime", "2026-02-01"));
        add("/busPaymentReceivingRecordDetail/add", Map.of("itemCode", itemNo, "projectNode", "二期", "amountReceived", "50",
                "paymentArrivalTime", "2026-03-01"));

        JsonNode invoiced = call(get("/projectMxDetail/queryFpProjectById").param("projectId", projectId)).path("result");
        // Invoiced 250, and not yet invoiced 1000 − 250 = 750.
        assertEquals(250.0, invoiced.get(0).path("value").asDouble(), 0.001);
        assertEquals(750.0, invoiced.get(1).path("value").asDouble(), 0.001);
        JsonNode received = call(get("/projectMxDetail/queryDkProjectById").param("projectId", projectId)).path("result");
        // Received 100 + 50 = 150 across both nodes, and outstanding 1000 − 150 = 850.
        assertEquals(150.0, received.get(0).path("value").asDouble(), 0.001);
        assertEquals(850.0, received.get(1).path("value").asDouble(), 0.001);

        JsonNode detail = call(get("/projectMxDetail/queryProjectById").param("projectId", projectId)).path("result");
        assertEquals(itemNo, detail.path("itemNo").asText());
        assertEquals("部门" + tag, detail.path("taskBearingDepartment").asText());
        // The estimated funds come from the start order, not from the project.
        assertEquals("900", detail.path("estimatedProjectFunds").asText());
        JsonNode ht = detail.path("htMap");
        assertEquals(List.of("首付"), List.of(ht.path("titleList").get(0).asText()));
        // The contract row mixes stored strings and computed values: 250 invoiced, 250/1000 =
        // 25.00%, 1000 − 250 = 750.0, and 100 + 50 = 150.0 received.
        assertEquals("[\"250\",\"250.0\",\"25.00%\",\"750.0\",\"100\",\"50\",\"150.0\"]", ht.path("list").toString());

        JsonNode ledger = call(get("/projectAccount/list").param("itemNo", itemNo)).path("result").path("records");
        assertEquals(1, ledger.size());
        JsonNode row = ledger.get(0);
        // The ledger row repeats the invoice figures and adds the received share, 150/1000 =
        // 15.00%.
        assertEquals(250.0, row.path("dkfpHj").asDouble(), 0.001);
        assertEquals(750.0, row.path("dkfp").asDouble(), 0.001);
        assertEquals("25.00%", row.path("ljkfp").asText());
        assertEquals(150.0, row.path("dktitle").asDouble(), 0.001);
        assertEquals("15.00%", row.path("htlj").asText());
        // proposal_finsh 0 shows as 未完成, and issf 0 as 否.
        assertEquals("未完成", row.path("proposalFinsh").asText());
        // Each contract number is followed by a newline.
        assertEquals("HT" + tag + "\n", row.path("jfbhName").asText());
        assertEquals("否", row.path("issf").asText());
        // Two receipts and one invoice are booked on the project's number.
        assertEquals(2, call(get("/projectAccount/queryDk").param("projectId", projectId)).path("result").size());
        assertEquals(1, call(get("/projectAccount/queryFp").param("projectId", projectId)).path("result").size());

        // The update reports one changed row, and issf 1 then shows as 是.
        assertEquals(1, add("/projectAccount/updateByItemNo", Map.of("itemNo", itemNo, "issf", "1")).path("result").asInt());
        assertEquals("是", call(get("/projectAccount/list").param("itemNo", itemNo)).path("result").path("records").get(0)
                .path("issf").asText());
        assertFalse(contractId.isEmpty());
    }

    @Test
    void plannedCostsComeFromTheCapitalDetailsAndActualOnesFromTheCompletion() throws Exception {
        // Debits are stored as text with thousands separators. The account type 1 rows sum to
        // 1,200 + 300 = 1500.0, and the type 0 row gives 80.0.
        for (Object[] row : new Object[][] {{"1", "1,200"}, {"1", "300"}, {"0", "80"}}) {
            jdbc.update("insert into bus_capital_detail (id, project_code, account_type, debit) values (?, ?, ?, ?)",
                    UUID.randomUUID().toString().substring(0, 30), itemNo, row[0], row[1]);
        }
        JsonNode costs = call(get("/projectMxDetail/queryFyProjectById").param("projectId", projectId)).path("result");
        // Planned costs list type 1 first, then type 0; actual costs are 0 while no completion
        // confirmation exists.
        assertEquals("[\"1500.0\",\"80.0\"]", costs.path("jhList").toString());
        assertEquals("[\"0\",\"0\"]", costs.path("sjList").toString());

        jdbc.update("insert into bus_completion_confirmation (id, project_id, direct_cost, indirect_costs, del_flag) values (?, ?, ?, ?, 0)",
                "cc" + tag, projectId, "1400", "90");
        costs = call(get("/projectMxDetail/queryFyProjectById").param("projectId", projectId)).path("result");
        // With a completion row present, the actual costs are its direct and indirect costs as
        // stored.
        assertEquals("[\"1400\",\"90\"]", costs.path("sjList").toString());
    }

    /** A project with no start order yet still shows its detail and its planned costs. */
    @Test
    void projectWithoutStartOrderShowsItsDetailAndCosts() throws Exception {
        // Removes the start order seeded for this test, leaving the project without one.
        jdbc.update("delete from bus_start_order where id = ?", "s" + tag);
        JsonNode detail = call(get("/projectMxDetail/queryProjectById").param("projectId", projectId));
        assertEquals(itemNo, detail.path("result").path("itemNo").asText());
        // With no start order, advance funding shows as 否.
        assertEquals("否", detail.path("result").path("applicationAdvanceFunds").asText());
        JsonNode costs = call(get("/projectMxDetail/queryFyProjectById").param("projectId", projectId)).path("result");
        // No capital details were seeded in this test, so both planned costs are zero.
        assertEquals("[\"0.0\",\"0.0\"]", costs.path("jhList").toString());
    }

    /** Only a user one of whose roles may edit (sys_role.is_edit = 1) marks a project completed. */
    @Test
    void completingAProjectTakesARoleThatMayEdit() throws Exception {
        // Without an editing role the call fails and the status stays 1.
        assertFalse(call(get("/projectMxDetail/updateStatusById").param("id", projectId)).path("success").asBoolean());
        assertEquals(1, jdbc.queryForObject("select project_status from bus_product_service where id = ?", Integer.class, projectId));
        // Grants the admin a role with is_edit 1 for this test only.
        jdbc.update("insert into sys_role (id, role_name, role_code, is_edit) values (?, ?, ?, '1')", "r" + tag, "编辑" + tag, "edit" + tag);
        jdbc.update("insert into sys_user_role (id, user_id, role_id) values (?, ?, ?)", "ur" + tag, sysBaseAPI.getUserByName(ADMIN).getId(), "r" + tag);
        try {
            assertTrue(call(get("/projectMxDetail/updateStatusById").param("id", projectId)).path("success").asBoolean());
            assertEquals(2, jdbc.queryForObject("select project_status from bus_product_service where id = ?", Integer.class, projectId));
        } finally {
            jdbc.update("delete from sys_user_role where id = ?", "ur" + tag);
            jdbc.update("delete from sys_role where id = ?", "r" + tag);
        }
    }
}
