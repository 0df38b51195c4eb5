package org.jeecg.modules.online.low.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deleting an app closes, and deleting it from the recycle bin deletes, its processes (IBpmBaseExtApi);
 * copying and backing up reach the simple-flow module (ISignalProcessStartApi), copying a form menu the
 * form designer (IDesformBaseApi), which are not in the build: each stops there and undoes what it had written.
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

        mockMvc.perform(get("/online/lowApp/doBackup").header("X-Access-Token", token).param("originAppId", app))
                .andExpect(jsonPath("$.success").value(false));
        assertEquals(0, count("SELECT COUNT(*) FROM low_app_backup WHERE origin_app_id = ?", app), "no backup is left");

        mockMvc.perform(delete("/online/lowApp/deleteCompletely").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(0, count("SELECT COUNT(*) FROM low_app WHERE id = ?", app), "the recycled app and its processes are deleted");

        app = addApp(token, name + " menus");
        mockMvc.perform(post("/online/lowAppMenu/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"appId\":\"" + app + "\",\"menuName\":\"form\",\"type\":\"form\",\"menuUrl\":\"f1\"}"))
                .andExpect(jsonPath("$.success").value(true));
        String menu = jdbcTemplate.queryForObject("SELECT id FROM low_app_menu WHERE app_id = ?", String.class, app);
        mockMvc.perform(post("/online/lowAppMenu/copy").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + menu + "\"}")).andExpect(jsonPath("$.success").value(false));
        assertEquals(1, count("SELECT COUNT(*) FROM low_app_menu WHERE app_id = ?", app), "no menu copy is left");
    }
}
