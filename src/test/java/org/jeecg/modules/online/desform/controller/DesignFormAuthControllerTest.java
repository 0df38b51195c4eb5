/*
 * Checks the life of a form's field rights through the auth controller. A form is added whose
 * design holds one input widget keyed k_title, rights are added for k_title and for k_gone, and
 * the clean call must remove the k_gone rows while keeping those of k_title. The rights helper
 * reads the list with onlyEnabled=false so disabled rows are counted too.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A form's field rights (design_form_auth): added, listed, and the rights of a widget the design no longer holds cleaned away. */
class DesignFormAuthControllerTest extends ServerTestBase {

    /**
     * Lists every right of the form, disabled ones included, from the result array of the query
     * answer.
     */
    private JSONArray rights(String token, String code) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(get("/desform/auth/query/" + code).header("X-Access-Token", token).param("onlyEnabled", "false"))
                .andReturn().getResponse().getContentAsString()).getJSONArray("result");
    }

    @Test
    void keepsAndCleansFieldRights() throws Exception {
        String token = adminToken();
        String code = "a" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject form = new JSONObject();
        form.put("desformCode", code);
        form.put("desformName", "rights");
        form.put("desformDesignJson", "{\"list\":[{\"type\":\"input\",\"key\":\"k_title\",\"model\":\"title\",\"name\":\"title\",\"options\":{}}],\"config\":{}}");
        mockMvc.perform(post("/desform/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(form.toJSONString()))
                .andExpect(jsonPath("$.success").value(true));

        // Both fields get a right, but only title has a matching widget in the design; the key
        // k_gone points at no widget.
        for (String field : new String[] {"title", "gone"}) {
            JSONObject auth = new JSONObject();
            auth.put("desformCode", code);
            auth.put("authField", field);
            auth.put("authComKey", "k_" + field);
            auth.put("authTitle", field);
            mockMvc.perform(post("/desform/auth/addAuth").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(auth.toJSONString()))
                    .andExpect(jsonPath("$.success").value(true));
        }
        // distinct() is needed because each added field yields more than one right row, as the
        // clean count below shows.
        assertThat(rights(token, code).stream().map(r -> ((JSONObject) r).getString("authComKey")).distinct()).containsExactlyInAnyOrder("k_title", "k_gone");

        // the design holds no widget k_gone: its rights are cleaned
        String cleaned = mockMvc.perform(post("/desform/auth/cleanAuthData/" + code).header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // two rows (visible and editable) of the one stale widget
        assertThat(JSONObject.parseObject(cleaned).getString("message")).contains("已清理 2 ");
        // After cleaning, only the widget still present in the design keeps its rights.
        assertThat(rights(token, code).stream().map(r -> ((JSONObject) r).getString("authComKey")).distinct()).containsExactly("k_title");
    }
}
