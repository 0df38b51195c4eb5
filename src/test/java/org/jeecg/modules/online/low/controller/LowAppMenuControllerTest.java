/*
 * Tests an app's menu endpoints through MockMvc: menus are made under a group, reordered, edited,
 * deleted into a recycle bin, restored and deleted for good. menu() finds a menu by app and name,
 * add() posts a url-type menu under a parent group, and the test reads order numbers after each
 * step. Recycle bin calls name the app through the X-Low-App-ID header instead of a parameter. The
 * restore step uses this to show that the header decides whose bin is touched.
 */
package org.jeecg.modules.online.low.controller;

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

class LowAppMenuControllerTest extends LowAppTestSupport {

    /**
     * Takes the first record of the name-filtered list, so the names used must be unique within
     * the app; here they are "a" and "b".
     */
    private JSONObject menu(String token, String app, String name) throws Exception {
        String body = mockMvc.perform(get("/online/lowAppMenu/list").header("X-Access-Token", token).param("appId", app).param("menuName", name))
                .andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records").getJSONObject(0);
    }

    /**
     * Each menu gets menuUrl "/" plus its name, for example "/a"; a failing add fails the test
     * here.
     */
    private void add(String token, String app, String group, String name) throws Exception {
        mockMvc.perform(post("/online/lowAppMenu/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"appId\":\"" + app + "\",\"parentId\":\"" + group + "\",\"menuName\":\"" + name + "\",\"type\":\"url\",\"menuUrl\":\"/" + name + "\"}"))
                .andExpect(jsonPath("$.success").value(true));
    }

    @Test
    void menusAreAddedOrderedEditedRecycledAndRestored() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        String app = addApp(token, "menus " + word);
        // createGroup answers with the new group's id in "result", which becomes the parent of
        // both menus.
        String group = JSONObject.parseObject(mockMvc.perform(post("/online/lowAppMenu/createGroup").header("X-Access-Token", token)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"appId\":\"" + app + "\",\"menuName\":\"g\"}"))
                .andReturn().getResponse().getContentAsString()).getString("result");
        add(token, app, group, "a");
        add(token, app, group, "b");
        JSONObject a = menu(token, app, "a");
        String b = menu(token, app, "b").getString("id");
        // Menus added one after the other under the group are numbered from 1: a is 1 and b is 2.
        assertEquals(1, a.getIntValue("orderNum"));
        assertEquals(2, menu(token, app, "b").getIntValue("orderNum"));

        // moving a down swaps it with b
        mockMvc.perform(post("/online/lowAppMenu/orderToDown").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + a.getString("id") + "\"}")).andExpect(jsonPath("$.success").value(true));
        assertEquals(2, menu(token, app, "a").getIntValue("orderNum"));
        assertEquals(1, menu(token, app, "b").getIntValue("orderNum"));

        mockMvc.perform(put("/online/lowAppMenu/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + a.getString("id") + "\",\"menuNote\":\"first\"}")).andExpect(jsonPath("$.success").value(true));
        assertEquals("first", menu(token, app, "a").getString("menuNote"));

        // a deleted menu goes to the recycle bin and the menus after it move up
        mockMvc.perform(delete("/online/lowAppMenu/delete").header("X-Access-Token", token).param("id", b)).andExpect(jsonPath("$.success").value(true));
        // After the swap b had order 1 and a had 2; with b deleted, a moves up to 1.
        assertEquals(1, menu(token, app, "a").getIntValue("orderNum"));
        // The bin is read for the app named in the header and must hold b alone.
        mockMvc.perform(get("/online/lowAppMenu/recycleBin").header("X-Access-Token", token).header("X-Low-App-ID", app))
                .andExpect(jsonPath("$.result", hasSize(1))).andExpect(jsonPath("$.result[0].id").value(b));

        // another app's header restores nothing; the app's own does
        String other = addApp(token, "other " + word);
        // The call with the other app's header still reports success, so only the bin check below
        // shows that nothing was restored.
        mockMvc.perform(put("/online/lowAppMenu/revertRecycleBin").header("X-Access-Token", token).header("X-Low-App-ID", other)
                .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + b + "\"}")).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/online/lowAppMenu/recycleBin").header("X-Access-Token", token).header("X-Low-App-ID", app))
                .andExpect(jsonPath("$.result", hasSize(1)));
        mockMvc.perform(put("/online/lowAppMenu/revertRecycleBin").header("X-Access-Token", token).header("X-Low-App-ID", app)
                .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + b + "\"}")).andExpect(jsonPath("$.success").value(true));
        // After the restore, b is found again by id with its name.
        mockMvc.perform(get("/online/lowAppMenu/queryById").header("X-Access-Token", token).param("id", b))
                .andExpect(jsonPath("$.result.menuName").value("b"));

        // b is deleted again to put it back in the bin; this response is not checked.
        mockMvc.perform(delete("/online/lowAppMenu/delete").header("X-Access-Token", token).param("id", b));
        // Deleting b from the bin for good leaves the app's bin empty.
        mockMvc.perform(delete("/online/lowAppMenu/deleteRecycleBin").header("X-Access-Token", token).param("ids", b))
                .andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/online/lowAppMenu/recycleBin").header("X-Access-Token", token).header("X-Low-App-ID", app))
                .andExpect(jsonPath("$.result", hasSize(0)));
    }
}
