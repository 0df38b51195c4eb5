package org.jeecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The program as the launcher starts it (profile desktop): an empty SQLite file in a new data
 * folder gets the parts' tables from their sql/*.sql, so the parts' routes answer there.
 */
@ActiveProfiles("desktop")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class DesktopProfileTest extends ServerTestBase {

    @DynamicPropertySource
    static void dataFolder(DynamicPropertyRegistry registry) throws Exception {
        Path dataDir = Files.createTempDirectory("desktop-data");
        Files.createDirectories(dataDir.resolve("db"));
        registry.add("user.data.dir", dataDir::toString);
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void partsRoutesAnswerOnSqlite() throws Exception {
        String[] lists = {"/mahjong/desk/list", "/wms/wmsPallet/list", "/busPlanning/list", "/eoa/files/list",
                "/pay/vipMembership/list", "/sys/zbgl/page", "/qcsb.qyxx/qcQyxx/list"};
        for (String list : lists) {
            JSONObject answer = call(get(list));
            assertTrue(answer.getBooleanValue("success"), list + ": " + answer);
        }
        call(post("/teams/teams/add").contentType(MediaType.APPLICATION_JSON).content("{\"userId\":\"desk\",\"name\":\"研发\"}"));
        JSONObject teams = call(get("/teams/teams/list").param("userId", "desk"));
        assertEquals("研发", teams.getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("name"));
    }
}
