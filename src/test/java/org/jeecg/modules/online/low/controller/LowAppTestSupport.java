/*
 * Adds a low-code app through the add endpoint for this package's controller tests and returns its
 * id.
 */
package org.jeecg.modules.online.low.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.springframework.http.MediaType;

/** Makes a low-code app as the admin does, for the tests of the app's roles, menus and groups. */
abstract class LowAppTestSupport extends ServerTestBase {

    /**
     * Posts the name with createBy set to admin and requires success; the reply's result is
     * returned as the app id. The name is placed into the JSON unescaped, so it must not contain
     * quotes.
     */
    protected String addApp(String token, String name) throws Exception {
        String added = mockMvc.perform(post("/online/lowApp/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appName\":\"" + name + "\",\"createBy\":\"admin\"}"))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(added).getString("result");
    }
}
