/*
 * Stores a linked-table widget's default value through the service, then reads it back over HTTP
 * by form code and widget key. A widget key with no stored value returns success with no result
 * rather than an error.
 */
package org.jeecg.modules.online.desform.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A linked-table widget's default value, kept in Mongo (the in-process stand-in), is read back by form and widget. */
class DesignFormRefTableDefValControllerTest extends ServerTestBase {

    @Autowired
    private IDesignFormRefTableDefValService defaultValService;

    @Test
    void queriesTheWidgetsDefaultValue() throws Exception {
        // The random code keeps the lookup from finding values saved by other runs.
        String code = "f" + UUID.randomUUID().toString().substring(0, 8);
        DesignFormRefTableDefVal val = new DesignFormRefTableDefVal();
        val.setDesformCode(code);
        val.setWidgetKey("w1");
        val.setType("fixed");
        // The value is saved through the service bean, so only the query endpoint is under test.
        defaultValService.saveOrUpdate(val);
        mockMvc.perform(get("/desform/defaultVal/query").header("X-Access-Token", adminToken())
                        .param("desformCode", code).param("widgetKey", "w1"))
                .andExpect(jsonPath("$.result.type").value("fixed"))
                .andExpect(jsonPath("$.result.desformCode").value(code));
        // w2 was never saved for this form, so result is absent while success stays true.
        mockMvc.perform(get("/desform/defaultVal/query").header("X-Access-Token", adminToken())
                        .param("desformCode", code).param("widgetKey", "w2"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.result").doesNotExist());
    }
}
