/*
 * Exercises the app template endpoints: add, keyword list, status counts, edit, lookup, logical
 * delete, the caller's own templates, and the app detail that lists an app's menus before the app
 * itself. This run's templates carry a random eight-character word in a subtitle or title, so
 * keyword searches match only them. The app detail test writes its low_app and low_app_menu rows
 * straight through JdbcTemplate.
 */
package org.jeecg.modules.online.lowextend.appTemplate.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

class LowAppTemplateControllerTest extends ServerTestBase {

    /**
     * Seeds the app and its menu, and reads the delete flag, which the endpoints do not return
     * once a row is deleted.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void templatesAreAddedFoundCountedEditedAndDeleted() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        // nothing fills create_by on insert here, so the body names the creator
        String added = mockMvc.perform(post("/low/lowapp/template/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"title\":\"CRM\",\"subTitle\":\"sales " + word + "\",\"status\":0,\"createBy\":\"admin\"}"))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        // The add reply carries the new template's id as its result.
        String id = JSONObject.parseObject(added).getString("result");

        mockMvc.perform(get("/low/lowapp/template/list").header("X-Access-Token", token).param("keyword", word))
                .andExpect(jsonPath("$.result.records", hasSize(1)))
                .andExpect(jsonPath("$.result.records[0].id").value(id));
        // The counts are taken before and after the status change instead of being checked against
        // fixed numbers, since other templates in the database add to them.
        String before = mockMvc.perform(get("/low/lowapp/template/getStatusCount").header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsString();

        mockMvc.perform(put("/low/lowapp/template/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + id + "\",\"status\":2}"))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/low/lowapp/template/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.result.status").value(2))
                .andExpect(jsonPath("$.result.title").value("CRM"));
        String after = mockMvc.perform(get("/low/lowapp/template/getStatusCount").header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsString();
        JSONObject b = JSONObject.parseObject(before).getJSONObject("result");
        JSONObject a = JSONObject.parseObject(after).getJSONObject("result");
        // The counts are keyed by status as strings. Moving this template from status 0 to 2
        // lowers '0' by one and raises '2' by one; for example, 5 and 3 become 4 and 4.
        assertEquals(b.getIntValue("0") - 1, a.getIntValue("0"));
        assertEquals(b.getIntValue("2") + 1, a.getIntValue("2"));

        mockMvc.perform(delete("/low/lowapp/template/delete").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/low/lowapp/template/queryById").header("X-Access-Token", token).param("id", id))
                .andExpect(jsonPath("$.success").value(false));
        // the delete is logical: the row stays, flagged
        assertEquals(1, jdbcTemplate.queryForObject("select del_flag from low_app_template where id = ?", Integer.class, id));
    }

    @Test
    void myTemplatesAreFoundByKeyword() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        // Only the first title holds the word, so a search that ignored the keyword would return
        // both templates.
        for (String title : new String[] {"CRM " + word, "ERP"}) {
            mockMvc.perform(post("/low/lowapp/template/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"title\":\"" + title + "\",\"createBy\":\"admin\"}")).andExpect(jsonPath("$.success").value(true));
        }
        // Both templates were made as the admin who now asks, so the one-record result comes from
        // the keyword alone.
        mockMvc.perform(get("/low/lowapp/template/queryMyList").header("X-Access-Token", token).param("keyword", word))
                .andExpect(jsonPath("$.result.records", hasSize(1)))
                .andExpect(jsonPath("$.result.records[0].title").value("CRM " + word));
    }

    @Test
    void appDetailListsTheMenusThenTheApp() throws Exception {
        String appId = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("insert into low_app (id, app_name, del_flag) values (?, ?, 0)", appId, "Sales");
        jdbcTemplate.update("insert into low_app_menu (id, menu_name, app_id, order_num, del_flag) values (?, ?, ?, 1, 0)",
                UUID.randomUUID().toString().replace("-", ""), "Customers", appId);

        // One array mixes both kinds of entry: index 0 is the menu, with menuName, and index 1 is
        // the app, with appName.
        mockMvc.perform(get("/low/lowapp/template/queryAppDetail").header("X-Access-Token", adminToken()).param("id", appId))
                .andExpect(jsonPath("$.result", hasSize(2)))
                .andExpect(jsonPath("$.result[0].menuName").value("Customers"))
                .andExpect(jsonPath("$.result[1].appName").value("Sales"));
    }
}
