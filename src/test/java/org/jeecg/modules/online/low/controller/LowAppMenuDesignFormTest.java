/*
 * Checks that renaming a form menu renames the design_form row it points to, and that moving a
 * desform menu to another app also moves its form's low_app_id. The test seeds two design_form
 * rows through JdbcTemplate and adds one menu of each type with addFormMenu. It then edits and
 * moves the menus over MockMvc and reads the rows back with form. A random eight-character word
 * goes into the app names and form ids, so each run's rows do not clash with rows left by earlier
 * runs.
 */
package org.jeecg.modules.online.low.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** A form menu of an app and its form of the form designer (table design_form). */
class LowAppMenuDesignFormTest extends LowAppTestSupport {

    /**
     * Seeds the design_form rows that the menus point to, and reads back the columns that the menu
     * endpoints should have changed.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Adds a menu of the given type and returns its id. The add reply is only checked for success,
     * so the id comes from listing the app's menus of that type and taking the first record. This
     * relies on the app having just one menu of that type, which holds here because the two calls
     * use different types.
     */
    private String addFormMenu(String token, String app, String type, String menuUrl) throws Exception {
        mockMvc.perform(post("/online/lowAppMenu/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appId\":\"" + app + "\",\"menuName\":\"form\",\"type\":\"" + type + "\",\"menuUrl\":\"" + menuUrl + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
        String body = mockMvc.perform(get("/online/lowAppMenu/list").header("X-Access-Token", token).param("appId", app).param("type", type))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
    }

    /**
     * The column name is concatenated into the SQL, so only the fixed column names of this test
     * may be passed; queryForObject throws when no row has the id.
     */
    private String form(String column, String id) {
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM design_form WHERE id = ?", String.class, id);
    }

    @Test
    void renamingOrMovingAFormMenuRenamesOrMovesItsForm() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        String app = addApp(token, "forms " + word);
        String byCode = "f" + word;
        String byId = "i" + word;
        // The first form's id equals its code, so a desform menu that names it by code still finds
        // it. The second form's code is 'c' plus the word, which differs from its id, so the form
        // menu's lookup by id is tested on its own.
        jdbcTemplate.update("INSERT INTO design_form (id, desform_code, desform_name, low_app_id) VALUES (?, ?, 'old', ?)", byCode, byCode, app);
        jdbcTemplate.update("INSERT INTO design_form (id, desform_code, desform_name, low_app_id) VALUES (?, ?, 'old', ?)", byId, "c" + word, app);

        // a desform menu names its form by code, a form menu by id
        String desformMenu = addFormMenu(token, app, "desform", byCode);
        String formMenu = addFormMenu(token, app, "form", byId);
        mockMvc.perform(put("/online/lowAppMenu/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + desformMenu + "\",\"menuName\":\"orders\"}")).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(put("/online/lowAppMenu/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + formMenu + "\",\"menuName\":\"invoices\"}")).andExpect(jsonPath("$.success").value(true));
        assertEquals("orders", form("desform_name", byCode));
        assertEquals("invoices", form("desform_name", byId));

        // moved to another app, the desform menu takes its form along
        String other = addApp(token, "other forms " + word);
        mockMvc.perform(put("/online/lowAppMenu/moveMenu2App").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + desformMenu + "\",\"appId\":\"" + other + "\"}")).andExpect(jsonPath("$.success").value(true));
        assertEquals(other, form("low_app_id", byCode));
        // The form menu stayed in the first app, so its form must stay there too; only the moved
        // menu's form follows it.
        assertEquals(app, form("low_app_id", byId));
    }
}
