package org.jeecg.modules.online.desform.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The designer's data tools refuse a request that does not name what to change. */
class DesignFormToolsControllerTest extends ServerTestBase {

    @Test
    void toolsRefuseIncompleteRequests() throws Exception {
        String token = adminToken();
        mockMvc.perform(put("/desform/tools/index/changeModel").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"f1\",\"oldKey\":\"a\"}"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("以下参数不能为空：oldKey|newKey|desformCode"));
        mockMvc.perform(put("/desform/tools/index/formatData").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"f1\",\"widgetType\":\"date\",\"model\":\"d\"}"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("以下参数不能为空：widgetType|action|model|desformCode"));
    }
}
