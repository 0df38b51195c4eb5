/*
 * Exercises the saved super queries of one random form code as the admin: save, update, rename,
 * copy, list and remove. It also checks the rule that only one query per user and form is
 * selected. The send helper posts JSON, requires success and returns the parsed answer; save and
 * copy return the new id in "message", and later calls reuse that id. The list helper re-reads the
 * stored queries and byId picks one of them, so every assertion checks stored state.
 */
package org.jeecg.modules.online.desform.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A form list's saved super queries (Mongo, the in-process stand-in). */
class DesignFormListSuperQueryControllerTest extends ServerTestBase {

    /** The new id comes back as the message (Result.ok(String)). */
    @Test
    void keepsTheUsersQueries() throws Exception {
        String token = adminToken();
        String code = "q" + UUID.randomUUID().toString().substring(0, 8);
        // The first query is saved as selected with one condition; its new id is read from the
        // message.
        String first = send(token, "/desform/superQuery/save", "{\"code\":\"" + code + "\",\"title\":\"a\",\"selected\":true,"
                + "\"conditions\":[{\"field\":\"name\",\"rule\":\"eq\",\"val\":\"x\"}]}").getString("message");
        // update sets both the title and conditionType; rename then changes only the title, so the
        // list must show a3 with "or" still in place.
        send(token, "/desform/superQuery/update", "{\"id\":\"" + first + "\",\"title\":\"a2\",\"conditionType\":\"or\"}");
        send(token, "/desform/superQuery/rename", "{\"id\":\"" + first + "\",\"title\":\"a3\"}");
        // The copy takes the title b and, as checked below, starts unselected, so copying the
        // selected query still leaves a single selection.
        String copy = send(token, "/desform/superQuery/copy", "{\"id\":\"" + first + "\",\"title\":\"b\"}").getString("message");

        JSONArray list = list(token, code);
        assertThat(list).hasSize(2);
        JSONObject a = byId(list, first);
        assertThat(a.getString("title")).isEqualTo("a3");
        assertThat(a.getString("conditionType")).isEqualTo("or");
        assertThat(a.getBooleanValue("selected")).isTrue();
        assertThat(byId(list, copy).getString("title")).isEqualTo("b");
        assertThat(byId(list, copy).getBooleanValue("selected")).isFalse();

        // Removing the copy leaves the original as the only row.
        mockMvc.perform(delete("/desform/superQuery/remove").header("X-Access-Token", token).param("id", copy))
                .andExpect(jsonPath("$.success").value(true));
        assertThat(list(token, code)).hasSize(1);
    }

    /** One query a user and form is the selected one: selecting another clears the first. */
    @Test
    void selectsOneQueryAtATime() throws Exception {
        String token = adminToken();
        String code = "q" + UUID.randomUUID().toString().substring(0, 8);
        // Both queries are saved as selected: the second save clears the first, so first ends
        // false and second ends true.
        String first = send(token, "/desform/superQuery/save", "{\"code\":\"" + code + "\",\"title\":\"a\",\"selected\":true}").getString("message");
        String second = send(token, "/desform/superQuery/save", "{\"code\":\"" + code + "\",\"title\":\"b\",\"selected\":true}").getString("message");
        JSONArray list = list(token, code);
        assertThat(byId(list, first).getBooleanValue("selected")).isFalse();
        assertThat(byId(list, second).getBooleanValue("selected")).isTrue();

        // Selecting the first query again flips the pair back, this time through updateSelected,
        // which carries the form code along with the id.
        send(token, "/desform/superQuery/updateSelected", "{\"id\":\"" + first + "\",\"code\":\"" + code + "\",\"selected\":true}");
        list = list(token, code);
        assertThat(byId(list, first).getBooleanValue("selected")).isTrue();
        assertThat(byId(list, second).getBooleanValue("selected")).isFalse();
    }

    /**
     * Posts JSON with the admin token and fails the test unless success is true.
     */
    private JSONObject send(String token, String url, String body) throws Exception {
        String answer = mockMvc.perform(post(url).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(answer);
    }

    private JSONArray list(String token, String code) throws Exception {
        String body = mockMvc.perform(get("/desform/superQuery/list").header("X-Access-Token", token).param("code", code))
                .andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getJSONArray("result");
    }

    /**
     * get() throws when no entry has the given id, which fails the test at that point.
     */
    private static JSONObject byId(JSONArray list, String id) {
        return list.stream().map(JSONObject.class::cast).filter(q -> id.equals(q.getString("id"))).findFirst().get();
    }
}
