/*
 * Runs one parameterized round trip against each of the fourteen records endpoints listed below,
 * each given as a base path and the field the list is filtered by. The call and send helpers add
 * the admin token, optionally a JSON body, and parse every answer into a Jackson tree, so each
 * step reads success, result or total from it. The steps depend on each other and must stay in
 * order: add, find by value, edit to value plus x, export the edited row, import that workbook as
 * a second row, then delete both rows so nothing matching the filter is left.
 */
package org.jeecg.modules.projectstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The records controllers of the project start and the ledgers whose add, list, edit and delete
 * go straight to their table: a row is added, found by a field in the list, edited, exported,
 * imported again and deleted.
 */
class ProjectRecordsTest extends ServerTestBase {

    /**
     * One parser shared by every call; it holds no per-request state.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Sends the request with the admin token and reads the body as UTF-8 JSON without looking at
     * the HTTP status, so a failed call only shows up as a false or missing field in the asserts
     * that follow.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return json.readTree(body);
    }

    /**
     * Marks the body as JSON before passing it to call; callers build the JSON text by hand.
     */
    private JsonNode send(MockHttpServletRequestBuilder request, String body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @ParameterizedTest
    @CsvSource({
        "/busAqfxqd, projectId",
        "/busContractGjch, projectId",
        "/busContractZscq, projectId",
        "/busImplementZybzch, projectId",
        "/busProjectFinancialPlanning, projectId",
        "/busProjectOutsourcingExpenditurePlanning, projectId",
        "/busStartOrderFile, startOrderId",
        "/busStartOrderFunds, startOrderId",
        "/busContractFpPartybDetail, pid",
        "/busContractReviewFormPartyaDetail, pid",
        "/busContractReviewFormPartybDetail, pid",
        "/busPaymentReceivingRecordDetail, pid",
        "/busContractManagementDetail, contractManagementId",
        "/busRegionalManagement, name",
    })
    void addListEditExportDelete(String path, String field) throws Exception {
        // A fresh 32-character id without dashes keeps this run's rows apart from any others. The
        // filter value is v plus its first 12 characters, e.g. v1a2b3c4d5e6f.
        String id = UUID.randomUUID().toString().replace("-", "");
        String value = "v" + id.substring(0, 12);

        assertTrue(send(post(path + "/add"), "{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "\"}")
                .path("success").asBoolean());
        // Exactly one hit under the filter shows the add stored both the field and the id given in
        // the body.
        JsonNode page = call(get(path + "/list").param(field, value)).path("result");
        assertEquals(1, page.path("total").asInt());
        assertEquals(id, page.path("records").get(0).path("id").asText());

        // Appending x means the old value should no longer find the row: it must be read back
        // edited by id, and the list under the old value must give a total of 0.
        send(put(path + "/edit"), "{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "x\"}");
        assertEquals(value + "x", call(get(path + "/queryById").param("id", id)).path("result").path(field).asText());
        assertEquals(0, call(get(path + "/list").param(field, value)).path("result").path("total").asInt());

        // Filtered by the edited value, the export holds just this row; its bytes are uploaded
        // unchanged as rows.xls.
        byte[] xls = mockMvc.perform(get(path + "/exportXls").param(field, value + "x")
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsByteArray();
        assertTrue(call(multipart(path + "/importExcel")
                .file(new MockMultipartFile("file", "rows.xls", "application/vnd.ms-excel", xls))).path("success").asBoolean());
        // After the import, the edited value finds two rows, the original and the imported copy,
        // so the copy was stored as a new row.
        JsonNode twice = call(get(path + "/list").param(field, value + "x")).path("result");
        assertEquals(2, twice.path("total").asInt());

        // Once the original is deleted, queryById for it must fail. The copy's id is the other id
        // on the two-row page, and it is removed through deleteBatch, which brings the total back
        // to 0.
        assertTrue(call(delete(path + "/delete").param("id", id)).path("success").asBoolean());
        assertFalse(call(get(path + "/queryById").param("id", id)).path("success").asBoolean());
        String imported = twice.path("records").findValuesAsText("id").stream().filter(i -> !i.equals(id)).findFirst().get();
        call(delete(path + "/deleteBatch").param("ids", imported));
        assertEquals(0, call(get(path + "/list").param(field, value + "x")).path("result").path("total").asInt());
    }
}
