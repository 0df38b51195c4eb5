/*
 * Exercises the designer's component routes under /drag/page/comp through mockMvc, reading each
 * JSON wrapper's result, success and code. It then checks onl_drag_page_comp and the owning page's
 * template with JdbcTemplate. Each test inserts its own page with a random id and an empty
 * template "[]", so rows are not shared. The first test takes one component through add, read, a
 * partial edit, a copy and both delete routes. The second shows that the template-aware delete
 * leaves an unlisted component in place and that editing an unknown id fails.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The dashboard designer's component editing (/drag/page/comp). */
class OnlDragPageCompControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every route here answers with a JSON wrapper, so the body is parsed once; callers pick
     * result, success or code from it.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * The count is 1 while the row exists and 0 once it is removed.
     */
    private int count(String id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(1) FROM onl_drag_page_comp WHERE id = ?", Integer.class, id);
    }

    private String template(String pageId) {
        return jdbcTemplate.queryForObject("SELECT template FROM onl_drag_page WHERE id = ?", String.class, pageId);
    }

    @Test
    void aComponentIsAddedReadEditedCopiedAndDeletedFromItsPage() throws Exception {
        String token = adminToken();
        String page = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        // The page starts with an empty template array, so no component is listed until the test
        // writes one.
        jdbcTemplate.update("INSERT INTO onl_drag_page (id, name, template, update_count) VALUES (?,?,?,1)", page, "p", "[]");

        JSONObject comp = new JSONObject();
        comp.put("pageId", page);
        comp.put("component", "JBar");
        // The config travels as a JSON string and is stored as text, which is why the edit check
        // below compares the exact string.
        comp.put("config", "{\"title\":\"a\"}");
        // The server assigns the id and returns the saved component under "result".
        String id = call(post("/drag/page/comp/add").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(comp.toJSONString())).getJSONObject("result").getString("id");
        assertEquals("JBar", call(get("/drag/page/comp/queryById").header("X-Access-Token", token).param("id", id))
                .getJSONObject("result").getString("component"));

        // an edit that sends the config alone keeps the component's page and kind
        JSONObject edit = new JSONObject();
        edit.put("id", id);
        edit.put("config", "{\"title\":\"b\"}");
        call(post("/drag/page/comp/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()));
        assertEquals("{\"title\":\"b\"}", jdbcTemplate.queryForObject("SELECT config FROM onl_drag_page_comp WHERE id = ?", String.class, id));
        assertEquals("JBar", jdbcTemplate.queryForObject("SELECT component FROM onl_drag_page_comp WHERE id = ?", String.class, id));
        assertEquals(page, jdbcTemplate.queryForObject("SELECT page_id FROM onl_drag_page_comp WHERE id = ?", String.class, id));

        // copyById creates a second row with a new id on the same page.
        String copy = call(get("/drag/page/comp/copyById").header("X-Access-Token", token).param("id", id)).getJSONObject("result").getString("id");
        assertNotEquals(id, copy);
        assertEquals(page, jdbcTemplate.queryForObject("SELECT page_id FROM onl_drag_page_comp WHERE id = ?", String.class, copy));

        // a component that the page's template lists leaves the template and the table together
        jdbcTemplate.update("UPDATE onl_drag_page SET template = ? WHERE id = ?",
                "[{\"pageCompId\":\"" + id + "\"},{\"pageCompId\":\"" + copy + "\"}]", page);
        // delete drops the row and its template entry: two entries become one, and the one left is
        // the copy.
        call(delete("/drag/page/comp/delete").header("X-Access-Token", token).param("id", id));
        assertEquals(0, count(id));
        JSONArray left = JSONArray.parseArray(template(page));
        assertEquals(1, left.size());
        assertEquals(copy, left.getJSONObject(0).getString("pageCompId"));

        // deleteById removes the row alone
        call(delete("/drag/page/comp/deleteById").header("X-Access-Token", token).param("id", copy));
        assertEquals(0, count(copy));
        assertEquals(1, JSONArray.parseArray(template(page)).size());
    }

    @Test
    void aComponentTheTemplateDoesNotListStaysAndAMissingOneIsNotEdited() throws Exception {
        String token = adminToken();
        String page = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        jdbcTemplate.update("INSERT INTO onl_drag_page (id, name, template, update_count) VALUES (?,?,?,1)", page, "p", "[]");
        // The component id is the page id plus "c", inserted without a config.
        String id = page + "c";
        jdbcTemplate.update("INSERT INTO onl_drag_page_comp (id, page_id, component) VALUES (?,?,?)", id, page, "JBar");

        // The page's template "[]" does not list the component, so this delete leaves the row in
        // place and the count stays at 1.
        call(delete("/drag/page/comp/delete").header("X-Access-Token", token).param("id", id));
        assertEquals(1, count(id));

        JSONObject missing = new JSONObject();
        missing.put("id", "no-such-comp");
        // An edit of an id with no row is refused with success false and code 500.
        JSONObject answer = call(post("/drag/page/comp/edit").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(missing.toJSONString()));
        assertEquals(false, answer.getBoolean("success"));
        assertEquals(500, answer.getIntValue("code"));
    }
}
