/*
 * Tests the app group endpoints through MockMvc, reading group memberships straight from the
 * low_app_group_relation table with JdbcTemplate. One group is created, found by its unique name
 * to get its id, and edited. It is then given two apps, one of them posted twice, reordered,
 * emptied of one app and deleted. orderIn returns an app's order number within a group, or null
 * when no relation row exists.
 */
package org.jeecg.modules.online.low.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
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

class LowAppGroupControllerTest extends LowAppTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The extractor maps an empty result to null, which the removal check below relies on.
     */
    private Integer orderIn(String group, String app) {
        return jdbcTemplate.query("select order_num from low_app_group_relation where group_id = ? and app_id = ?",
                rs -> rs.next() ? rs.getInt(1) : null, group, app);
    }

    @Test
    void groupsAreAddedEditedGivenAppsAndDeleted() throws Exception {
        String token = adminToken();
        String word = UUID.randomUUID().toString().substring(0, 8);
        // The name carries the run's random word, so the list filter below finds just this group.
        mockMvc.perform(post("/online/lowAppGroup/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"groupName\":\"g " + word + "\",\"createBy\":\"admin\"}")).andExpect(jsonPath("$.success").value(true));
        String list = mockMvc.perform(get("/online/lowAppGroup/list").header("X-Access-Token", token).param("groupName", "g " + word))
                .andExpect(jsonPath("$.result.records[0].groupName").value("g " + word))
                .andReturn().getResponse().getContentAsString();
        // The group's id is taken from the list record found by that unique name.
        String group = JSONObject.parseObject(list).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        mockMvc.perform(put("/online/lowAppGroup/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + group + "\",\"iconType\":\"star\"}")).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/online/lowAppGroup/queryById").header("X-Access-Token", token).param("id", group))
                .andExpect(jsonPath("$.result.iconType").value("star"));

        // apps go last into the group, an app only once
        String first = addApp(token, "g1 " + word);
        String second = addApp(token, "g2 " + word);
        // Posting first, second, first gives orders 1 and 2: the repeat neither fails nor takes
        // order 3.
        for (String app : new String[] {first, second, first}) {
            mockMvc.perform(post("/online/lowAppGroup/addAppGroupRelation").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"groupId\":\"" + group + "\",\"appId\":\"" + app + "\"}")).andExpect(jsonPath("$.success").value(true));
        }
        assertEquals(1, orderIn(group, first));
        assertEquals(2, orderIn(group, second));
        // appIds lists the apps in their new order, so second becomes 1 and first becomes 2.
        mockMvc.perform(post("/online/lowAppGroup/resetGroupAppOrderNum").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"groupId\":\"" + group + "\",\"appIds\":[\"" + second + "\",\"" + first + "\"]}")).andExpect(jsonPath("$.success").value(true));
        assertEquals(2, orderIn(group, first));
        assertEquals(1, orderIn(group, second));
        mockMvc.perform(post("/online/lowAppGroup/removeAppGroupRelation").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"groupId\":\"" + group + "\",\"appId\":\"" + first + "\"}")).andExpect(jsonPath("$.success").value(true));
        // With the relation row gone, orderIn finds no row and returns null.
        assertEquals(null, orderIn(group, first));

        // After the delete, queryById on the group answers success false.
        mockMvc.perform(delete("/online/lowAppGroup/delete").header("X-Access-Token", token).param("id", group)).andExpect(jsonPath("$.success").value(true));
        mockMvc.perform(get("/online/lowAppGroup/queryById").header("X-Access-Token", token).param("id", group))
                .andExpect(jsonPath("$.success").value(false));
    }
}
