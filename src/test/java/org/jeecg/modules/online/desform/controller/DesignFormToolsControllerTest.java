/*
 * Drives the form designer's data-tool endpoints through MockMvc as an admin, then reads the
 * database directly to see what they changed. The first test sends each tool a body that lacks one
 * required field and expects a failed result whose message lists the tool's required parameters.
 * The second test seeds a form and one record over JDBC, runs the number and date formatters on
 * two of its fields, and checks the stored JSON. The tests share no state: each gets its own
 * token, and the second uses a form code of its own.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** The designer's data tools refuse a request that does not name what to change, and reformat a field in every record of a form. */
class DesignFormToolsControllerTest extends ServerTestBase {

    @Autowired
    DesignFormMapper designFormMapper;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void toolsRefuseIncompleteRequests() throws Exception {
        String token = adminToken();
        // The body omits newKey, yet the expected message names all three required fields in a
        // fixed order, so the check reports the whole list rather than only the missing field.
        mockMvc.perform(put("/desform/tools/index/changeModel").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"f1\",\"oldKey\":\"a\"}"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("以下参数不能为空：oldKey|newKey|desformCode"));
        // Here action is the absent field, and the expected list has four names with widgetType
        // first.
        mockMvc.perform(put("/desform/tools/index/formatData").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"f1\",\"widgetType\":\"date\",\"model\":\"d\"}"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value("以下参数不能为空：widgetType|action|model|desformCode"));
    }

    @Test
    void formatsDecimalNumbersAndKeepsTheTimeOfDay() throws Exception {
        String token = adminToken();
        // "t" plus the first eight characters of a random UUID, e.g. "t3f9a1c2b", gives each run
        // its own form code so records left by earlier runs are never matched.
        String code = "t" + UUID.randomUUID().toString().substring(0, 8);
        DesignForm form = new DesignForm();
        form.setDesformCode(code);
        form.setDesformName("tools");
        form.setDesformDesignJson("{\"list\":[]}");
        designFormMapper.insert(form);
        // Removing the dashes leaves a 32-character hex id.
        String id = UUID.randomUUID().toString().replace("-", "");
        // The record goes in over JDBC with n held as the string "3.5" and d as a full date-time,
        // so both formatters have something to convert; del_flag 0 keeps it a live record.
        jdbc.update("INSERT INTO design_form_data (id, desform_code, desform_name, desform_data_json, del_flag, create_by, create_time)"
                + " VALUES (?, ?, 'tools', ?, 0, 'admin', NOW())", id, code, "{\"n\":\"3.5\",\"d\":\"2024-01-02 10:20:30\"}");

        // Neither formatter call's response is asserted; the stored row alone shows what they did.
        mockMvc.perform(put("/desform/tools/index/formatData").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"widgetType\":\"number\",\"action\":\"str2num\",\"model\":\"n\"}"));
        mockMvc.perform(put("/desform/tools/index/formatData").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"desformCode\":\"" + code + "\",\"widgetType\":\"date\",\"action\":\"add_time\",\"model\":\"d\"}"));
        // the record is written before the search-index write that follows it stops the request
        JSONObject data = JSONObject.parseObject(jdbc.queryForObject("SELECT desform_data_json FROM design_form_data WHERE id = ?", String.class, id));
        // str2num must store a JSON number whose text is still "3.5", so the fractional part
        // survives the conversion.
        assertThat(data.get("n")).isInstanceOf(Number.class).hasToString("3.5");
        // add_time on a value that already carries a time leaves "10:20:30" as it was.
        assertThat(data.getString("d")).isEqualTo("2024-01-02 10:20:30");
    }
}
