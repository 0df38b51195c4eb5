package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A form's list views: a new form gets its base view, which the view list returns with the form and which is read back by its id. */
class DesignFormListViewControllerTest extends ServerTestBase {

    @Test
    void listsTheBaseViewOfANewForm() throws Exception {
        String token = adminToken();
        String code = "v" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "views");
        form.put("desformDesignJson", "{\"list\":[{\"type\":\"input\",\"key\":\"k_title\",\"model\":\"title\",\"name\":\"title\",\"options\":{}}],\"config\":{}}");
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));

        // inside a low-code app, past the permission interceptor's hidden mock-user check
        JSONObject result = JSONObject.parseObject(mockMvc.perform(get("/desform/view/list").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("code", code))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result");
        assertThat(result.getJSONObject("designForm").getString("desformName")).isEqualTo("views");
        assertThat(result.getJSONArray("viewList")).isNotEmpty();

        // the short list names each view by id; a view is read back by that id, an unknown id is refused
        JSONObject lite = JSONObject.parseObject(mockMvc.perform(get("/desform/view/queryByCodeLite").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("code", code))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONArray("result").getJSONObject(0);
        mockMvc.perform(get("/desform/view/queryById").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("id", lite.getString("id")))
                .andExpect(jsonPath("$.result.name").value(lite.getString("name")));
        mockMvc.perform(get("/desform/view/queryById").header("X-Access-Token", token).header("X-Low-App-ID", "app1").param("id", "none"))
                .andExpect(jsonPath("$.success").value(false));
    }
}
