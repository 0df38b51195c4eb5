/*
 * Inserts a template row directly through the mapper under a random type. It then asks getUrl for
 * that type and for a type that has no row, checking the URL in one case and the failure flag in
 * the other.
 */
package org.jeecg.modules.system.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.system.entity.TabSysTemplate;
import org.jeecg.modules.system.mapper.TabSysTemplateMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SysTemplateControllerTest extends ServerTestBase {

    @Autowired
    private TabSysTemplateMapper tabSysTemplateMapper;

    @Test
    void givesTheTemplateFileOfATypeOrSaysThereIsNone() throws Exception {
        // Eight UUID characters keep the type unique between runs, so the lookup can only hit the
        // row inserted here.
        String type = "type" + UUID.randomUUID().toString().substring(0, 8);
        TabSysTemplate template = new TabSysTemplate();
        template.setTemplateType(type);
        template.setTemplateUrl("temp/" + type + ".xlsx");
        tabSysTemplateMapper.insert(template);

        mockMvc.perform(get("/sys/template/getUrl").header("X-Access-Token", adminToken()).param("type", type))
                .andExpect(jsonPath("$.success").value(true))
                // Result.ok(String) is the message overload: the URL comes back as the message
                .andExpect(jsonPath("$.message").value("temp/" + type + ".xlsx"));
        // Appending x gives a type with no row, for which the reply must carry success false.
        mockMvc.perform(get("/sys/template/getUrl").header("X-Access-Token", adminToken()).param("type", type + "x"))
                .andExpect(jsonPath("$.success").value(false));
    }
}
