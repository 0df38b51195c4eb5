/*
 * Saves a settings document as admin, then reads it back without any token. The read must return
 * the stored content, the user who saved it and the caller's address.
 */
package org.jeecg.modules.system.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SysSettingsControllerTest extends ServerTestBase {

    @Test
    void savedSettingsAreReadWithoutTokenWithTheCallersAddress() throws Exception {
        String content = "{\"systemName\":\"" + UUID.randomUUID() + "\"}";
        // The content is itself JSON, so toJSONString quotes and escapes it before it is nested as
        // a string inside the request body.
        mockMvc.perform(post("/sys/settings/saveSettings").header("X-Access-Token", adminToken())
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"content\":" + com.alibaba.fastjson.JSON.toJSONString(content) + "}"))
                .andExpect(jsonPath("$.success").value(true));

        mockMvc.perform(get("/sys/settings/querySettings").header("X-Forwarded-For", "10.0.0.7, 127.0.0.1"))
                .andExpect(jsonPath("$.result.content").value(content))
                .andExpect(jsonPath("$.result.updateBy").value(ADMIN))
                .andExpect(jsonPath("$.result.clientIp").value("10.0.0.7"));
    }
}
