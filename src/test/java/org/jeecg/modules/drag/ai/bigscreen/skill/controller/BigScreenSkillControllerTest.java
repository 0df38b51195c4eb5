/*
 * Calls the big-screen AI skill routes as the admin with the skill's texts absent. Meta still
 * answers, with the name "jimubi-bigscreen" and zero references, while the main text and any
 * reference path fail.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The big-screen AI skill routes (/drag/bigscreen/skill). The skill's texts (skills/jimubi-bigscreen)
 * are not part of this code base, so the routes answer what they answer without them.
 */
class BigScreenSkillControllerTest extends ServerTestBase {

    /**
     * Performs the request and parses the UTF-8 body as JSON.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void withoutTheSkillTextsTheMetaFallsBackAndTheTextsAreNotFound() throws Exception {
        String token = adminToken();
        JSONObject meta = call(get("/drag/bigscreen/skill/meta").header("X-Access-Token", token)).getJSONObject("result");
        assertEquals("jimubi-bigscreen", meta.getString("name"));
        assertEquals(0, meta.getIntValue("referenceCount"));
        // The main text is not found, so the answer's success flag is false.
        assertFalse(call(get("/drag/bigscreen/skill/main").header("X-Access-Token", token)).getBoolean("success"));
        // A path that climbs out with ".." is refused, and the refusal message ends with the
        // requested path.
        JSONObject reference = call(get("/drag/bigscreen/skill/reference").header("X-Access-Token", token).param("path", "../application.yml"));
        assertFalse(reference.getBoolean("success"));
        assertEquals("参考资源不存在或路径非法: ../application.yml", reference.getString("message"));
    }
}
