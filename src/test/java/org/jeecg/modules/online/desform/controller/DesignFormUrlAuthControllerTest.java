/*
 * Exercises a form's public-address endpoints through MockMvc as an admin. A form is inserted
 * through its mapper under a random code. The statuses helper turns queryAllStatus into a map from
 * urlType to urlStatus, and rows lists the records of one type, whose id then drives edit and
 * delete. The main test runs one fixed sequence: first read, bulk status change, single edit,
 * delete, re-add. Each step asserts on the state the previous one left, so the steps cannot be
 * reordered. A second test checks that a code no form has is refused.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** A form's public addresses (design_form_url_auth): add, edit and detail, each open or closed. */
class DesignFormUrlAuthControllerTest extends ServerTestBase {

    @Autowired
    private DesignFormMapper designFormMapper;

    @Test
    void opensAndClosesTheFormsAddresses() throws Exception {
        String token = adminToken();
        String code = newForm();
        // a form's three addresses are made on first read, open
        assertThat(statuses(token, code)).containsEntry("add", 1).containsEntry("edit", 1).containsEntry("detail", 1).hasSize(3);

        // Only add and detail are in the body; the next read shows edit still at 1, so a type left
        // out of the bulk change is not touched.
        mockMvc.perform(put("/desform/url/editAllStatus").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"add\":0,\"detail\":0}")).andExpect(jsonPath("$.success").value(true));
        assertThat(statuses(token, code)).containsEntry("add", 0).containsEntry("edit", 1).containsEntry("detail", 0);

        JSONArray rows = rows(token, code, "edit");
        // Exactly one edit row must exist, the one created by the first read; its id is the handle
        // for the edit and delete below.
        assertThat(rows).hasSize(1);
        mockMvc.perform(put("/desform/url/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + rows.getJSONObject(0).getString("id") + "\",\"urlStatus\":0}")).andExpect(jsonPath("$.success").value(true));
        assertThat(statuses(token, code)).containsEntry("edit", 0);
        // The delete reuses the id from the list taken before the edit, since editing the status
        // does not change the row's id.
        mockMvc.perform(delete("/desform/url/delete").header("X-Access-Token", token).param("id", rows.getJSONObject(0).getString("id")))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code, "edit")).isEmpty();
        // No status read happens between the delete and this add, so the edit row seen next can
        // only come from this add.
        mockMvc.perform(post("/desform/url/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"urlType\":\"edit\",\"urlStatus\":0}")).andExpect(jsonPath("$.success").value(true));
        // The map still has three entries and edit is 0, the status given in the add body.
        assertThat(statuses(token, code)).containsEntry("edit", 0).hasSize(3);
    }

    @Test
    void refusesAnUnknownForm() throws Exception {
        // "none" plus a random UUID gives a code that no form has.
        mockMvc.perform(get("/desform/url/queryAllStatus").header("X-Access-Token", adminToken()).param("desformCode", "none" + UUID.randomUUID()))
                .andExpect(jsonPath("$.success").value(false));
    }

    /**
     * Only code and name are set on the form; the mapper insert is enough for the address
     * endpoints to find it.
     */
    private String newForm() {
        DesignForm form = new DesignForm();
        form.setDesformCode("u" + UUID.randomUUID().toString().substring(0, 8));
        form.setDesformName("url test");
        designFormMapper.insert(form);
        return form.getDesformCode();
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated urlType, so two rows of one type
     * make this helper fail instead of silently keeping one of them.
     */
    private Map<String, Integer> statuses(String token, String code) throws Exception {
        // Each read also asserts success is true, so every call to the helper doubles as a check.
        String body = mockMvc.perform(get("/desform/url/queryAllStatus").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONArray("result").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(r -> r.getString("urlType"), r -> r.getInteger("urlStatus")));
    }

    private JSONArray rows(String token, String code, String urlType) throws Exception {
        String body = mockMvc.perform(get("/desform/url/list").header("X-Access-Token", token).param("desformCode", code).param("urlType", urlType))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        // The list endpoint answers with a page object, and its records array holds the rows.
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records");
    }
}
