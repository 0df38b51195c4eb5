/*
 * Runs one full round for each listed warehouse record route, each paired with a text field that
 * add accepts and list filters on. A row is added with a random value and found by list. It is
 * then exported to a workbook and imported back over real HTTP, which leaves two rows with that
 * value. The original is edited, found under its new value and deleted, and the imported copy is
 * removed through deleteBatch. Each step reads what the step before left, so the order cannot
 * change.
 */
package org.jeecg.modules.wms.controller;

import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.MediaType;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/** Each warehouse records controller: add, list with a query, export and import, edit, delete, delete a batch. */
class WmsRecordsControllersTest extends ServerTestBase {

    /**
     * Each entry is a route prefix followed by the field used both in the add body and as the list
     * filter.
     */
    @ParameterizedTest
    @CsvSource({
        "/wms/wmsCheckBillDetail, checkBillId",
        "/wms/wmsCheckBillFlow, orderNo",
        "/wms/wmsCheckBillList, orderNo",
        "/wms/wmsContainerConfig, containerType",
        "/wms/wmsContainerGoods, containerId",
        "/wms/wmsContainerLog, containerCode",
        "/wms/wmsPallet, palletCode",
        "/wms/wmsPutAndOutRecord, recordType",
        "/wms/wmsSku, sku",
        "/wms/wmsSoItem, soId",
        "/wms/wmsStation, stationCode",
        "/wms/wmsStationPoint, stationCode",
        "/wms/wmsStockLocSku, wareCode",
        "/wms/wmsTaskItem, taskId",
        "/wms/wmsWare, wareCode",
        "/wms/xhGoodsPushError, sku",
        "/wms/xhOutOrderBox, orderNo",
        "/wms/xhOutOrderDeliveryItem, deliveryId",
        "/wms/xhOutOrderFirstPick, orderNo",
        "/wms/xhOutOrderPallet, orderNo",
        "/wms/xhOutOrderRequirementItem, orderNo",
        "/wms/xhOutOrderSecondPick, orderNo",
        "/wms/xhSortLoc, locCode",
        "/wms/xhTaskPushError, taskId",
    })
    void addListExportImportEditDelete(String route, String field) throws Exception {
        String token = adminToken();
        // T plus twelve UUID characters, so no earlier row matches the filter.
        String value = "T" + UUID.randomUUID().toString().substring(0, 12);
        mockMvc.perform(post(route + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"" + field + "\":\"" + value + "\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        String list = mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andReturn().getResponse().getContentAsString();
        // The id of the single matched row is kept for the edit and delete steps.
        String id = JsonPath.read(list, "$.result.records[0].id");

        // The export uses the same filter; the total of 2 after import shows the workbook brought
        // back one row.
        byte[] workbook = mockMvc.perform(get(route + "/exportXls").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsByteArray();
        // The import goes over the server's port instead of MockMvc.
        importOverHttp(route, token, workbook);
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(2)));

        // edit takes the id and the changed field as a JSON body sent with PUT.
        mockMvc.perform(put(route + "/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "E\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value + "E"))
                .andExpect(jsonPath("$.result.records[0].id", is(id)));

        mockMvc.perform(delete(route + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value + "E"))
                .andExpect(jsonPath("$.result.total", is(0)));
        // With the original deleted, the first row left for the old value is the imported copy.
        String copy = JsonPath.read(mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andReturn().getResponse().getContentAsString(), "$.result.records[0].id");
        // deleteBatch takes its ids in one parameter; a single id is sent here.
        mockMvc.perform(delete(route + "/deleteBatch").header("X-Access-Token", token).param("ids", copy))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(0)));
    }

    /** Over the server's port: a multipart request goes through the servlet's multipart resolver as a browser's does. */
    private void importOverHttp(String route, String token, byte[] workbook) {
        // The token goes in the same header used for the MockMvc requests.
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A plain ByteArrayResource reports no filename, so getFilename is overridden to make the
        // part go out as a file named rows.xls.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "rows.xls";
            }
        });
        // port is the running server's port, taken from ServerTestBase.
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + route + "/importExcel",
                new HttpEntity<>(form, headers), String.class);
        // The reply text is the assertion message, so a failed import shows the server's answer.
        assertEquals(Boolean.TRUE, JsonPath.read(reply, "$.success"), reply);
    }
}
