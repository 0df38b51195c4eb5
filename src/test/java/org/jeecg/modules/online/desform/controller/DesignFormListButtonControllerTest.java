/*
 * Drives the form-list button endpoints as the admin: a new form is created so that its base view
 * exists, and a button is saved on that view. The button is then unlinked, relinked, renamed and
 * removed. After each change the buttons helper re-reads the list, either narrowed to one view or
 * for the whole form, so the assertions check stored state. The calls share the token, the random
 * form code, the view id and the button id, and must run in this order because each one uses an id
 * that an earlier step returned.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** A form list's buttons: saved on a view, unlinked from and linked to it, listed, renamed and removed. */
class DesignFormListButtonControllerTest extends ServerTestBase {

    /**
     * Returns the list endpoint's result array for the form; passing a view id narrows it to that
     * view, and passing none lists the whole form. Success is not checked here, so a failed call
     * shows up as a missing array in the caller's size assertion.
     */
    private JSONArray buttons(String token, String code, String... viewId) throws Exception {
        MockHttpServletRequestBuilder list = get("/desform/button/list").header("X-Access-Token", token).param("designFormCode", code);
        return JSONObject.parseObject(mockMvc.perform(viewId.length > 0 ? list.param("viewId", viewId) : list)
                .andReturn().getResponse().getContentAsString()).getJSONArray("result");
    }

    @Test
    void keepsButtons() throws Exception {
        String token = adminToken();
        // A random eight-character suffix keeps this form's buttons apart from rows left by other
        // runs, so the counts start from zero.
        String code = "b" + UUID.randomUUID().toString().substring(0, 8);
        // a new form's base view, kept where the view service keeps views
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"desformName\":\"buttons\",\"desformDesignJson\":\"{\\\"list\\\":[],\\\"config\\\":{}}\"}"))
                .andExpect(jsonPath("$.success").value(true));
        // The first entry of the short view list, read inside a low-code app, is the base view
        // that /desform/add created for this form.
        String view = JSONObject.parseObject(mockMvc.perform(get("/desform/view/queryByCodeLite").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("code", code))
                .andReturn().getResponse().getContentAsString()).getJSONArray("result").getJSONObject(0).getString("id");
        String saved = mockMvc.perform(post("/desform/button/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"designFormCode\":\"" + code + "\",\"viewId\":\"" + view + "\",\"label\":\"approve\",\"clickThen\":\"update\"}"))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(saved).getJSONObject("result").getString("id");
        assertThat(id).isNotEmpty();
        // the view lists the button it was saved on, then none once unlinked, then it again once linked
        assertThat(buttons(token, code, view)).hasSize(1);
        // Unlinking drops only the link to the view; the button survives, which the relink and
        // rename steps below rely on.
        mockMvc.perform(delete("/desform/button/removeRelation").header("X-Access-Token", token).param("buttonId", id).param("viewId", view))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(buttons(token, code, view)).isEmpty();
        mockMvc.perform(post("/desform/button/addRelation").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"viewId\":\"" + view + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(buttons(token, code, view)).hasSize(1);

        mockMvc.perform(post("/desform/button/rename").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"label\":\"pass\"}"))
                .andExpect(jsonPath("$.success").value(true));
        JSONArray list = buttons(token, code);
        assertThat(list).hasSize(1);
        assertThat(list.getJSONObject(0).getString("label")).isEqualTo("pass");

        // Removal is keyed by button id and form code; the empty whole-form list then shows that
        // the button itself is gone, not just its link.
        mockMvc.perform(delete("/desform/button/remove").header("X-Access-Token", token).param("buttonId", id).param("designFormCode", code))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(buttons(token, code)).isEmpty();
    }
}
