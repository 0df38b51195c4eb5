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
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** A form's Word templates: added to a form (refused without one), listed, edit, read through the API, render refused without data, delete. */
class WordTemplateControllerTest extends ServerTestBase {

    @Autowired
    DesignFormMapper designFormMapper;

    @Test
    void keepsTheFormsWordTemplates() throws Exception {
        String token = adminToken();
        String code = "w" + UUID.randomUUID().toString().substring(0, 8);
        DesignForm form = new DesignForm();
        form.setDesformCode(code);
        form.setDesformName("套打表单");
        form.setDesformDesignJson("{\"list\":[]}");
        designFormMapper.insert(form);
        String formId = form.getId();

        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"templateUrl\":\"t/none.docx\"}")).andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("请选择表单"));
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"missing-form\",\"templateUrl\":\"t/none.docx\"}")).andExpect(jsonPath("$.message").value("表单不存在"));
        // added by the form's code, the template is tied to the form's id too
        mockMvc.perform(post("/desform/wordtemplate/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"templateUrl\":\"t/first.docx\"}")).andExpect(jsonPath("$.success").value(true));
        JSONArray rows = rows(token, code);
        assertThat(rows).hasSize(1);
        JSONObject row = rows.getJSONObject(0);
        assertThat(row.getString("desformId")).isEqualTo(formId);
        String id = row.getString("id");

        // an edit changes the address, not the form the template belongs to
        mockMvc.perform(put("/desform/wordtemplate/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"desformCode\":\"other\",\"templateUrl\":\"t/second.docx\"}")).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/desform/wordtemplate/queryByCode").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.result.templateUrl").value("t/second.docx"));
        mockMvc.perform(get("/desform/wordtemplate/queryTempWordByDesformIdOrCode").header("X-Access-Token", token).param("desformId", formId))
                .andExpect(jsonPath("$.result[0].id").value(id));
        mockMvc.perform(get("/desform/api/getTempFileByFileId").header("X-Access-Token", token).param("fileId", id))
                .andExpect(jsonPath("$.templateUrl").value("t/second.docx")).andExpect(jsonPath("$.desformCode").value(code));
        mockMvc.perform(get("/desform/wordtemplate/genWordTemplateUrl").header("X-Access-Token", token)
                .param("desformCode", code).param("desformDataId", "missing").param("id", id))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("表单数据不存在!"));

        mockMvc.perform(delete("/desform/wordtemplate/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(rows(token, code)).isEmpty();
        designFormMapper.deleteById(formId);
    }

    private JSONArray rows(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/wordtemplate/list").header("X-Access-Token", token).param("desformCode", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records");
    }
}
