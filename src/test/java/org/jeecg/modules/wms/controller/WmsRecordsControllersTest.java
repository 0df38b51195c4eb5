package org.jeecg.modules.wms.controller;

import static org.hamcrest.Matchers.is;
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

/** Each warehouse records controller: add, list with a query, edit, delete. */
class WmsRecordsControllersTest extends ServerTestBase {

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
    void addListEditDelete(String route, String field) throws Exception {
        String token = adminToken();
        String value = "T" + UUID.randomUUID().toString().substring(0, 12);
        mockMvc.perform(post(route + "/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"" + field + "\":\"" + value + "\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        String list = mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value))
                .andExpect(jsonPath("$.result.total", is(1)))
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(list, "$.result.records[0].id");

        mockMvc.perform(put(route + "/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"" + field + "\":\"" + value + "E\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value + "E"))
                .andExpect(jsonPath("$.result.records[0].id", is(id)));

        mockMvc.perform(delete(route + "/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get(route + "/list").header("X-Access-Token", token).param(field, value + "E"))
                .andExpect(jsonPath("$.result.total", is(0)));
    }
}
