package org.jeecg.modules.online.low.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deleting an app closes, and deleting it from the recycle bin deletes, its processes (IBpmBaseExtApi);
 * copying and backing up reach the simple-flow module (ISignalProcessStartApi): each stops there and undoes
 * what it had written. Copying a form menu reaches the form designer (IDesformBaseApi), which copies the form.
 */
class LowAppProcessStepTest extends LowAppTestSupport {

    @Autowired
    JdbcTemplate jdbcTemplate;

    private int count(String sql, String value) {
        return jdbcTemplate.queryForObject(sql, Integer.class, value);
    }

    @Test
    void deleteReachesTheProcessesCopyAndBackupStopAndLeaveNothingHalfDone() throws Exception {
        String token = adminToken();
        String name = "processes " + UUID.randomUUID().toString().substring(0, 8);
        String app = addApp(token, name);

        mockMvc.perform(delete("/online/lowApp/delete").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(1, count("SELECT COUNT(*) FROM low_app WHERE id = ? AND del_flag = 1", app), "the app is in the recycle bin, its processes closed");

        mockMvc.perform(get("/online/lowApp/copy").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(false));
        assertEquals(1, count("SELECT COUNT(*) FROM low_app WHERE app_name LIKE CONCAT(?, '%')", name), "no copy is left");

        String refused = JSONObject.parseObject(mockMvc.perform(get("/online/lowApp/doBackup").header("X-Access-Token", token).param("originAppId", app))
                .andExpect(jsonPath("$.success").value(false)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).getString("message");
        assertEquals(0, count("SELECT COUNT(*) FROM low_app_backup WHERE origin_app_id = ?", app), "no backup is left");

        mockMvc.perform(delete("/online/lowApp/deleteCompletely").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(0, count("SELECT COUNT(*) FROM low_app WHERE id = ?", app), "the recycled app and its processes are deleted");

        app = addApp(token, name + " menus");
        // a form menu's copy reaches the form designer, which copies the form under a new code
        String code = "m" + UUID.randomUUID().toString().substring(0, 8);
        jdbcTemplate.update("INSERT INTO design_form (id, desform_code, desform_name, desform_design_json) VALUES (?, ?, 'form', '{\"list\":[],\"config\":{}}')",
                code, code);
        mockMvc.perform(post("/online/lowAppMenu/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"appId\":\"" + app + "\",\"menuName\":\"form\",\"type\":\"form\",\"menuUrl\":\"" + code + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
        String menu = jdbcTemplate.queryForObject("SELECT id FROM low_app_menu WHERE app_id = ?", String.class, app);
        mockMvc.perform(post("/online/lowAppMenu/copy").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + menu + "\"}")).andExpect(jsonPath("$.success").value(true));
        // a form menu holds its form's id (the form id and code are the same here)
        String copiedId = jdbcTemplate.queryForObject("SELECT menu_url FROM low_app_menu WHERE app_id = ? AND id <> ?", String.class, app, menu);
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM design_form WHERE id = ? AND desform_code <> ?", Integer.class, copiedId, code),
                "the copied menu opens a copy of the form");
        // backing up an app whose form has a generated id writes that id with the backup suffix, and stops where the app without forms did
        mockMvc.perform(get("/online/lowApp/doBackup").header("X-Access-Token", token).param("originAppId", app))
                .andExpect(jsonPath("$.message").value(refused));
    }
}
