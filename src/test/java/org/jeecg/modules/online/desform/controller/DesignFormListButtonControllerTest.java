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

/** A form list's buttons: saved, listed, renamed and removed. */
class DesignFormListButtonControllerTest extends ServerTestBase {

    private JSONArray buttons(String token, String code) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(get("/desform/button/list").header("X-Access-Token", token).param("designFormCode", code))
                .andReturn().getResponse().getContentAsString()).getJSONArray("result");
    }

    @Test
    void keepsButtons() throws Exception {
        String token = adminToken();
        String code = "b" + UUID.randomUUID().toString().substring(0, 8);
        String saved = mockMvc.perform(post("/desform/button/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"designFormCode\":\"" + code + "\",\"viewId\":\"" + code + "v\",\"label\":\"approve\",\"clickThen\":\"update\"}"))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        String id = JSONObject.parseObject(saved).getJSONObject("result").getString("id");
        assertThat(id).isNotEmpty();

        mockMvc.perform(post("/desform/button/rename").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"label\":\"pass\"}"))
                .andExpect(jsonPath("$.success").value(true));
        JSONArray list = buttons(token, code);
        assertThat(list).hasSize(1);
        assertThat(list.getJSONObject(0).getString("label")).isEqualTo("pass");

        mockMvc.perform(delete("/desform/button/remove").header("X-Access-Token", token).param("buttonId", id).param("designFormCode", code))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(buttons(token, code)).isEmpty();
    }
}
