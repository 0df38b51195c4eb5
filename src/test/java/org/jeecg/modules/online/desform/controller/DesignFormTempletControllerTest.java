/*
 * Runs one template record in design_form_templet through its endpoints: add, list filtered by
 * code, edit, read by code, the options list with ids as values, delete, and the failures that
 * follow the delete. The id taken from the first listing is shared by every later call. The steps
 * must run in this order because the deleted state is checked last.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The form templates (design_form_templet): added, found by code, edited and deleted. */
class DesignFormTempletControllerTest extends ServerTestBase {

    @Test
    void keepsTemplates() throws Exception {
        String token = adminToken();
        // The random code makes the filtered list below return only this run's template.
        String code = "t" + UUID.randomUUID().toString().substring(0, 8);
        mockMvc.perform(post("/desform/templet/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"templetName\":\"leave\",\"templetCode\":\"" + code + "\",\"templetJson\":\"{}\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // The list is paged, so the rows sit under result.records.
        JSONArray rows = JSONObject.parseObject(mockMvc.perform(get("/desform/templet/list").header("X-Access-Token", token).param("templetCode", code))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records");
        assertThat(rows).hasSize(1);
        String id = rows.getJSONObject(0).getString("id");

        // The edit sends only the id and the name; the queryByCode check below still finds
        // templetJson "{}", so fields left out keep their stored values.
        mockMvc.perform(put("/desform/templet/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"templetName\":\"leave2\"}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/desform/templet/queryByCode").header("X-Access-Token", token).param("code", code))
                .andExpect(jsonPath("$.result.templetName").value("leave2"))
                .andExpect(jsonPath("$.result.templetJson").value("{}"));
        // With useId=true each option carries the template id as its value, so the new template is
        // found by id, and its label is the edited name.
        String options = mockMvc.perform(get("/desform/templet/packageOptions").header("X-Access-Token", token).param("useId", "true"))
                .andReturn().getResponse().getContentAsString();
        assertThat(JSONObject.parseObject(options).getJSONArray("result").stream().map(JSONObject.class::cast)
                .filter(o -> id.equals(o.getString("value"))).map(o -> o.getString("label"))).containsExactly("leave2");

        mockMvc.perform(delete("/desform/templet/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        // After the delete, both reading by code and editing by the old id report failure, so the
        // edit does not recreate a missing template.
        mockMvc.perform(get("/desform/templet/queryByCode").header("X-Access-Token", token).param("code", code))
                .andExpect(jsonPath("$.success").value(false));
        mockMvc.perform(put("/desform/templet/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"templetName\":\"x\"}"))
                .andExpect(jsonPath("$.success").value(false));
    }
}
