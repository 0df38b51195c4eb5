package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Public forms: /desform/pub by the form's id, /desform/ext by its code (068's controllers on
 * 069's DesignFormPubFormServiceImpl). A page is read with the designer's template loader, which
 * reads the project's encrypted templates and stops; a submitted record is saved through the data
 * service, whose design walk stops at the designer's feature check, so nothing is stored.
 */
class DesignFormPubControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void opensAndSubmitsPublicForm() throws Exception {
        String token = adminToken();
        String code = "p" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "sign up");
        form.put("desformDesignJson", "{\"list\":[{\"type\":\"input\",\"key\":\"k_name\",\"model\":\"name\",\"name\":\"name\",\"options\":{}}],"
                + "\"config\":{\"allowExternalLink\":true}}");
        assertThat(call(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .getBoolean("success")).isTrue();
        String id = jdbc.queryForObject("SELECT id FROM design_form WHERE desform_code = ?", String.class, code);

        // the page: the form is found and its page (or error page) goes to the template loader, which stops
        for (String url : new String[] {"/desform/pub/" + id, "/desform/ext/" + code}) {
            JSONObject page = call(get(url).header("X-Access-Token", token));
            assertThat(page.getBoolean("success")).isFalse();
            assertThat(page.getString("message")).isEqualTo("操作失败，null");
        }

        // submit: the record is handed to the data service, whose design walk stops; nothing is stored
        JSONObject data = new JSONObject();
        data.put("desformCode", code);
        data.put("desformData", JSONObject.parseObject("{\"name\":\"Ann\"}"));
        for (String url : new String[] {"/desform/pub/" + id, "/desform/ext/" + code}) {
            assertThat(call(post(url).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(data.toJSONString()))
                    .getString("message")).contains("encrypted classes are not part of this code base");
        }
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM design_form_data WHERE desform_code = ?", Integer.class, code)).isZero();
    }
}
