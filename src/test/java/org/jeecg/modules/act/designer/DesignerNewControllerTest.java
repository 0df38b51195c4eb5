package org.jeecg.modules.act.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The designer's page: with a good token it gets as far as the page's template, which the project's
 * encrypted classes load (not part of this code base), and stops there instead of writing a page.
 */
class DesignerNewControllerTest extends ServerTestBase {

    @Test
    void pageStopsAtTheHiddenTemplate() throws Exception {
        MvcResult result = mockMvc.perform(get("/act/designer/index").header("X-Access-Token", adminToken())).andReturn();
        assertFalse("text/html;charset=UTF-8".equals(result.getResponse().getContentType()));
        JSONObject answer = JSONObject.parseObject(result.getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertEquals(500, answer.getIntValue("code"));
        assertFalse(answer.getBooleanValue("success"));
    }
}
