/*
 * Walks one form design through the designer controller end to end. The form is added under a
 * random code, a second add under the same code is refused, and the form is listed by code with
 * delFlag 0. Its design is then saved with a second field, read back by code, and deleted so it
 * leaves the non-deleted list. The design helper builds the designer's JSON of input widgets whose
 * key, model and name all come from one model name.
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

/** The form designs (design_form, through DesignFormServiceImpl): added, listed, their design saved, read and deleted (to the recycle bin: del_flag 1). */
class DesignFormControllerTest extends ServerTestBase {

    /**
     * Builds a design whose list holds one input widget per model, in the order given; for example
     * design("title", "days") gives widgets k_title and k_days, and config is an empty object.
     */
    private static String design(String... models) {
        JSONArray list = new JSONArray();
        for (String model : models) {
            list.add(JSONObject.parseObject("{\"type\":\"input\",\"key\":\"k_" + model + "\",\"model\":\"" + model
                    + "\",\"name\":\"" + model + "\",\"options\":{}}"));
        }
        JSONObject json = new JSONObject();
        json.put("list", list);
        json.put("config", new JSONObject());
        return json.toJSONString();
    }

    @Test
    void keepsDesigns() throws Exception {
        String token = adminToken();
        String code = "f" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "leave");
        form.put("desformDesignJson", design("title"));
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));
        // a second form under the same code is refused
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .andExpect(jsonPath("$.message").value("该code已存在"));

        // delFlag 0 keeps only forms outside the recycle bin, and the code filter narrows the list
        // to this test's form.
        JSONArray rows = JSONObject.parseObject(mockMvc.perform(get("/desform/list").header("X-Access-Token", token).param("desformCode", code).param("delFlag", "0"))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records");
        assertThat(rows).hasSize(1);
        JSONObject row = rows.getJSONObject(0);
        assertThat(row.getString("desformName")).isEqualTo("leave");
        String id = row.getString("id");

        // saving the design adds a field
        JSONObject edit = new JSONObject();
        // The edit body carries the row id, the new design with a second field, and the
        // updateCount the list returned for the row.
        edit.put("id", id);
        edit.put("desformDesignJson", design("title", "days"));
        edit.put("updateCount", row.getInteger("updateCount"));
        mockMvc.perform(put("/desform/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));
        String read = mockMvc.perform(get("/desform/queryByCode").header("X-Access-Token", token).param("desformCode", code))
                .andReturn().getResponse().getContentAsString();
        // desformDesignJson comes back as a string, so it is parsed a second time to reach the
        // widget list.
        JSONArray widgets = JSONObject.parseObject(JSONObject.parseObject(read).getJSONObject("result").getString("desformDesignJson")).getJSONArray("list");
        // containsExactly also checks the saved order: title stays first and the new days field
        // follows it.
        assertThat(widgets.stream().map(w -> ((JSONObject) w).getString("model"))).containsExactly("title", "days");

        mockMvc.perform(delete("/desform/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        JSONArray after = JSONObject.parseObject(mockMvc.perform(get("/desform/list").header("X-Access-Token", token).param("desformCode", code).param("delFlag", "0"))
                .andReturn().getResponse().getContentAsString()).getJSONObject("result").getJSONArray("records");
        // The deleted form no longer appears among non-deleted forms; whether its row remains is
        // not checked here.
        assertThat(after).isEmpty();
    }
}
