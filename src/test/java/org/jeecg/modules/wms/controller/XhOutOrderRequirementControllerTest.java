/*
 * Exercises the out-order requirement controller end to end through MockMvc. It adds a main order
 * under a random requirement number and finds its server-assigned id through the list endpoint
 * filtered by that number. It then adds a detail whose orderNo carries that id and lists details
 * by the id. Finally it deletes the order and checks that no detail is left. The random number
 * keeps the list filter matching only this run's order, which reading records[0] relies on.
 */
package org.jeecg.modules.wms.controller;

import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** 出库需求单 with its detail rows: deleting the order deletes its details. */
class XhOutOrderRequirementControllerTest extends ServerTestBase {

    @Test
    void anOrderAndItsDetailsAreAddedListedAndDeletedTogether() throws Exception {
        String token = adminToken();
        // An R followed by the first eight characters of a UUID, e.g. R1a2b3c4d, so the list
        // filter below finds just this order.
        String no = "R" + UUID.randomUUID().toString().substring(0, 8);
        mockMvc.perform(post("/wms/xhOutOrderRequirement/add").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content("{\"requirementNo\":\"" + no + "\"}"))
                .andExpect(jsonPath("$.success", is(true)));
        // The server assigns the id, so it is read from the first list record; every later detail
        // call depends on it.
        String id = JsonPath.read(mockMvc.perform(get("/wms/xhOutOrderRequirement/list").header("X-Access-Token", token)
                .param("requirementNo", no)).andReturn().getResponse().getContentAsString(), "$.result.records[0].id");
        // A detail is tied to its order by orderNo holding the main row's id, not the requirement
        // number.
        mockMvc.perform(post("/wms/xhOutOrderRequirement/addXhOutOrderRequirementItem").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content("{\"orderNo\":\"" + id + "\",\"sku\":\"SKU-R\",\"qty\":2}"))
                .andExpect(jsonPath("$.success", is(true)));
        mockMvc.perform(get("/wms/xhOutOrderRequirement/listXhOutOrderRequirementItemByMainId").header("X-Access-Token", token)
                .param("orderNo", id)).andExpect(jsonPath("$.result.records[0].sku", is("SKU-R")));

        mockMvc.perform(delete("/wms/xhOutOrderRequirement/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success", is(true)));
        // A total of 0, rather than an empty first page, shows that no detail row remains under
        // that order id.
        mockMvc.perform(get("/wms/xhOutOrderRequirement/listXhOutOrderRequirementItemByMainId").header("X-Access-Token", token)
                .param("orderNo", id)).andExpect(jsonPath("$.result.total", is(0)));
    }
}
