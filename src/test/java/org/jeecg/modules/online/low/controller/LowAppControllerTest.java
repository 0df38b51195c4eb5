/*
 * Tests the app endpoints through MockMvc on apps created by the inherited addApp helper, each
 * with a random word in its name. The first test covers ownership and ordering on creation, search
 * by name, editing and moving into a label group. It also covers the delete rules: a single delete
 * or a batch is refused when an app has another owner, and a refused batch removes none. The
 * second test only checks that an export call reports success false. app() reads one app back by
 * id.
 */
package org.jeecg.modules.online.low.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class LowAppControllerTest extends LowAppTestSupport {

    /**
     * Returns the "result" object of queryById without checking success; the asserts on the
     * returned object decide.
     */
    private JSONObject app(String token, String id) throws Exception {
        String body = mockMvc.perform(get("/online/lowApp/queryById").header("X-Access-Token", token).param("id", id))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result");
    }

    @Test
    void appsAreAddedListedEditedGroupedAndDeleted() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        String first = addApp(token, "crm " + word);
        String second = addApp(token, "erp " + word);
        // the creator owns the app; a new app goes last into the apps without label
        JSONObject firstApp = app(token, first);
        assertEquals(sysBaseAPI.getUserByName(ADMIN).getId(), firstApp.getString("ownerId"));
        // Two apps made one after the other get consecutive order numbers, for example 7 then 8.
        assertEquals(firstApp.getIntValue("orderNum") + 1, app(token, second).getIntValue("orderNum"));

        // The name is unique to this run, so exactly one record is expected, the first app.
        mockMvc.perform(get("/online/lowApp/list").header("X-Access-Token", token).param("appName", "crm " + word))
                .andExpect(jsonPath("$.result.records", hasSize(1)))
                .andExpect(jsonPath("$.result.records[0].id").value(first));

        // Only appNote is sent, and the read-back checks that field alone.
        mockMvc.perform(put("/online/lowApp/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + first + "\",\"appNote\":\"customers\"}"))
                .andExpect(jsonPath("$.success").value(true));
        assertEquals("customers", app(token, first).getString("appNote"));

        // moved into a label group of its own, the app is that group's first
        mockMvc.perform(post("/online/lowApp/moveToGroup").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + second + "\",\"appLabel\":\"L" + word + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
        JSONObject moved = app(token, second);
        assertEquals("L" + word, moved.getString("appLabel"));
        assertEquals(0, moved.getIntValue("orderNum"));

        // only the owner may delete an app
        mockMvc.perform(put("/online/lowApp/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + second + "\",\"ownerId\":\"someone else\"}"));
        // The edit just above hands the second app to another owner id without checking its
        // response, so from here the admin is no longer its owner.
        mockMvc.perform(delete("/online/lowApp/delete").header("X-Access-Token", token).param("id", second))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value(containsString("无权删除")));
        // delFlag 0 shows the refused delete left the app in place, not marked deleted.
        assertEquals(0, app(token, second).getIntValue("delFlag"));

        // nor a batch that holds someone else's app: then none of them is deleted
        mockMvc.perform(delete("/online/lowApp/deleteBatch").header("X-Access-Token", token).param("ids", first + "," + second))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value(containsString("无权删除")));
        // The first app, owned by the admin, is still there after the refused batch.
        assertEquals(first, app(token, first).getString("id"));
        // A batch holding only the admin's own app succeeds.
        mockMvc.perform(delete("/online/lowApp/deleteBatch").header("X-Access-Token", token).param("ids", first))
                .andExpect(jsonPath("$.success").value(true));
        // After a successful delete, queryById for that id answers success false.
        mockMvc.perform(get("/online/lowApp/queryById").header("X-Access-Token", token).param("id", first))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void anAppExportStopsAtTheEncryptionThatIsNotBuilt() throws Exception {
        String token = adminToken();
        String app = addApp(token, "export " + UUID.randomUUID().toString().substring(0, 8));
        // export files are encrypted by the project's encrypted classes, which are not in the build
        mockMvc.perform(get("/online/lowApp/exportLowApp").header("X-Access-Token", token).param("id", app))
                .andExpect(jsonPath("$.success").value(false));
    }
}
