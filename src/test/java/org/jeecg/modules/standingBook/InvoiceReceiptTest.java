/*
 * Seeds a project with amount 1000 and an unused contract on it with JdbcTemplate. It then posts
 * an invoice application and a receipt record through MockMvc and reads back how they show on the
 * contract list and in the project's totals. The rows have distinct ids: the tag for the
 * responsible-department row, "p"+tag for the project and "c"+tag for the contract. Rows the
 * endpoints create are found again for cleanup by the item number "XM"+tag or by the contract id
 * kept in the application's name.
 */
package org.jeecg.modules.standingBook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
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
 * An invoice application on a contract uses the contract up, and its lines and the lines of a
 * receipt record count for the project with the same number.
 */
class InvoiceReceiptTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();

    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private final String orgCode = "A01I" + tag;

    @BeforeEach
    void contractOfAProject() {
        jdbc.update("insert into bus_user_responsible_department (id, user_id, org_code) values (?, ?, ?)",
                tag, sysBaseAPI.getUserByName(ADMIN).getId(), orgCode);
        jdbc.update("insert into bus_product_service (id, item_no, name, project_amount, del_flag) values (?, ?, ?, '1000', 0)",
                "p" + tag, "XM" + tag, "项目" + tag);
        // is_use 0 is what lets queryContractNot list this contract before the application is
        // made.
        jdbc.update("insert into bus_contract_management (id, project_id, contract_no, name, department_code, del_flag, is_use)"
                + " values (?, ?, ?, ?, ?, 0, 0)", "c" + tag, "p" + tag, "HT" + tag, "合同" + tag, orgCode);
    }

    @AfterEach
    void removeTheTestRows() {
        jdbc.update("delete from bus_user_responsible_department where id = ?", tag);
        jdbc.update("delete from bus_product_service where id = ?", "p" + tag);
        jdbc.update("delete from bus_contract_management where id = ?", "c" + tag);
        jdbc.update("delete from bus_contract_fp_partyb_detail where item_no = ?", "XM" + tag);
        // The application's name holds the contract id, which is the only handle the test has on
        // it.
        jdbc.update("delete from bus_contract_fp_partyb where name = ?", "c" + tag);
        // Receipt records are found through their detail rows, so they must be deleted before
        // those details.
        jdbc.update("delete from bus_payment_receiving_record where id in"
                + " (select pid from bus_payment_receiving_record_detail where item_code = ?)", "XM" + tag);
        jdbc.update("delete from bus_payment_receiving_record_detail where item_code = ?", "XM" + tag);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JsonNode add(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    @Test
    void invoiceApplicationUsesTheContractAndCountsForTheProject() throws Exception {
        assertTrue(call(get("/busContractManagement/queryContractNot")).toString().contains("HT" + tag));
        // Two lines on the same project, invoicing 200 and 50.
        add("/busContractFpPartyb/add", Map.of("name", "c" + tag, "taskBearingDepartment", orgCode,
                "busContractFpPartybDetailList", List.of(
                        Map.of("itemNo", "XM" + tag, "projectNode", "首付", "currentInvoicedAmount", "200"),
                        Map.of("itemNo", "XM" + tag, "projectNode", "二期", "currentInvoicedAmount", "50"))));
        // After the application the contract no longer appears among the unused ones.
        assertFalse(call(get("/busContractManagement/queryContractNot")).toString().contains("HT" + tag));

        JsonNode page = call(get("/busContractFpPartyb/list")).path("result");
        assertEquals(1, page.path("total").asInt());
        String applicationId = page.path("records").get(0).path("id").asText();
        JsonNode lines = call(get("/busContractFpPartybDetail/queryByProjectId").param("pid", applicationId)).path("result");
        // Serial numbers 0 and 1 follow the order in which the lines were posted.
        assertEquals(List.of(0, 1), List.of(lines.get(0).path("serialNumber").asInt(), lines.get(1).path("serialNumber").asInt()));
        JsonNode invoiced = call(get("/projectMxDetail/queryFpProjectById").param("projectId", "p" + tag)).path("result");
        // The project's invoiced figure is 200 + 50 = 250.
        assertEquals(250.0, invoiced.get(0).path("value").asDouble(), 0.001);
    }

    @Test
    void receiptRecordLinesCountForTheProject() throws Exception {
        // The record is posted with nothing but its detail list, so its id is read back from the
        // detail row by item code.
        add("/busPaymentReceivingRecord/add", Map.of("busPaymentReceivingRecordDetailList", List.of(
                Map.of("itemCode", "XM" + tag, "projectNode", "首付", "amountReceived", "120", "paymentArrivalTime", "2026-03-01"))));
        String recordId = jdbc.queryForObject("select pid from bus_payment_receiving_record_detail where item_code = ?",
                String.class, "XM" + tag);
        assertEquals("120", call(get("/busPaymentReceivingRecordDetail/queryByPid").param("pid", recordId))
                .path("result").get(0).path("amountReceived").asText());
        JsonNode received = call(get("/projectMxDetail/queryDkProjectById").param("projectId", "p" + tag)).path("result");
        assertEquals(120.0, received.get(0).path("value").asDouble(), 0.001);
        // Received 120 out of the project's 1000 leaves 1000 - 120 = 880 in the second entry.
        assertEquals(880.0, received.get(1).path("value").asDouble(), 0.001);
    }
}
