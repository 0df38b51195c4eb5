/*
 * Calls two demo endpoints with an admin token and compares their plain-text answers exactly:
 * getName with only a name and multiline set, and getMultiple with a JSON array and with a plain
 * comma list.
 */
package org.jeecg.modules.online.desform.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.nio.charset.StandardCharsets;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/** The form designer's demo routes, which remote-API widgets call: they describe what they are sent. */
class DesignFormDemoControllerTest extends ServerTestBase {

    @Test
    void describesNameAndChoices() throws Exception {
        String token = adminToken();
        String name = mockMvc.perform(get("/desform/demo/getName").header("X-Access-Token", token)
                        .param("name", "Li").param("multiline", "true"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Only name was sent, so the three other parts all show the same fallback text, and
        // multiline=true puts a newline after each comma.
        assertEquals("你的名字是：Li，\n年龄是：保密，\n生日是：保密，\n性别是：保密。", name);
        // For four choices the answer gives the count, the first, the last and the middle ones in
        // choice order.
        mockMvc.perform(get("/desform/demo/getMultiple").header("X-Access-Token", token)
                        .param("value", "[\"a\",\"b\",\"c\",\"d\"]"))
                .andExpect(content().string("你共选择了4个选项，其中第一个是：a，最后一个是：d，其余的是：b、c（按照选择的顺序）"));
        // a,b is not a JSON array, so parsing fails and the raw value is echoed back.
        mockMvc.perform(get("/desform/demo/getMultiple").header("X-Access-Token", token).param("value", "a,b"))
                .andExpect(content().string("解析失败：a,b"));
    }
}
