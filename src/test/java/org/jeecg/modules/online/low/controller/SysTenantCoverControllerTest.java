/*
 * Runs a tenant cover through add, getList, edit, queryById and delete over MockMvc as the admin.
 * The random tenant id keeps this run's list to the one cover it adds. The list can therefore be
 * required to hold exactly one row, and the cover's id is read from it, since add's reply is only
 * checked for success.
 */
package org.jeecg.modules.online.low.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.concurrent.ThreadLocalRandom;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SysTenantCoverControllerTest extends ServerTestBase {

    @Test
    void coversAreAddedListedEditedAndDeleted() throws Exception {
        String token = adminToken();
        // The upper bound of nextInt is exclusive, so the tenant id falls between 100000 and
        // 999999.
        int tenantId = ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
        // nothing fills create_by on insert here, so the body names the creator
        mockMvc.perform(post("/online/sysTenantCover/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"fileName\":\"a.png\",\"url\":\"covers/a.png\",\"createBy\":\"admin\",\"tenantId\":" + tenantId + "}"))
                .andExpect(jsonPath("$.success").value(true));
        String list = mockMvc.perform(get("/online/sysTenantCover/getList").header("X-Access-Token", token).param("tenantId", String.valueOf(tenantId)))
                .andExpect(jsonPath("$.result", hasSize(1)))
                .andExpect(jsonPath("$.result[0].url").value("covers/a.png"))
                .andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(list).getJSONArray("result").getJSONObject(0).getString("id");

        // The edit body sends only id and url. The read after it shows that fileName keeps
        // 'a.png', so a field left out of the body is not cleared.
        mockMvc.perform(put("/online/sysTenantCover/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"url\":\"covers/b.png\"}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/online/sysTenantCover/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.url").value("covers/b.png"))
                .andExpect(jsonPath("$.result.fileName").value("a.png"));

        mockMvc.perform(delete("/online/sysTenantCover/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete, queryById reports failure instead of returning the row.
        mockMvc.perform(get("/online/sysTenantCover/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(false));
    }
}
