package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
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

/** The dashboards' category tree (/drag/category). */
class DragCategoryControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private String add(String token, String name, String parentId) throws Exception {
        JSONObject category = new JSONObject();
        category.put("name", name);
        category.put("parentId", parentId);
        category.put("delFlag", 1);
        return call(post("/drag/category/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(category.toJSONString())).getJSONObject("result").getString("id");
    }

    private int leaf(String id) {
        return jdbcTemplate.queryForObject("SELECT iz_leaf FROM jimu_report_category WHERE id = ?", Integer.class, id);
    }

    private JSONArray list(String token, String name) throws Exception {
        return call(get("/drag/category/list").header("X-Access-Token", token).param("name", name)).getJSONArray("result");
    }

    private int delFlag(String id) {
        return jdbcTemplate.queryForObject("SELECT del_flag FROM jimu_report_category WHERE id = ?", Integer.class, id);
    }

    @Test
    void aCategoryTreeIsBuiltListedEditedDeletedAndRestored() throws Exception {
        String token = adminToken();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String root = add(token, "root" + tag, "0");
        String child = add(token, "child" + tag, root);
        String grandchild = add(token, "grandchild" + tag, child);
        // a new category is in use and a leaf; its parent stops being one
        assertEquals(0, delFlag(child));
        assertEquals("drag", jdbcTemplate.queryForObject("SELECT source_type FROM jimu_report_category WHERE id = ?", String.class, child));
        assertEquals(0, leaf(root));
        assertEquals(0, leaf(child));
        assertEquals(1, leaf(grandchild));

        JSONArray found = list(token, "grandchild" + tag);
        assertEquals(1, found.size());
        assertEquals(grandchild, found.getJSONObject(0).getString("key"));
        assertEquals(child, found.getJSONObject(0).getString("parentId"));
        assertTrue(found.getJSONObject(0).getBoolean("isLeaf"));

        JSONObject edit = call(get("/drag/category/getById").header("X-Access-Token", token).param("id", child)).getJSONObject("result");
        edit.put("name", "renamed" + tag);
        call(post("/drag/category/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()));
        assertEquals("renamed" + tag, jdbcTemplate.queryForObject("SELECT name FROM jimu_report_category WHERE id = ?", String.class, child));

        // deleting moves the child to the recycle bin, its own children wait with it (flag 2):
        // the list leaves them out and the parent is a leaf again
        call(delete("/drag/category/deleteById").header("X-Access-Token", token).param("id", child));
        assertEquals(1, delFlag(child));
        assertEquals(2, delFlag(grandchild));
        assertTrue(list(token, "renamed" + tag).isEmpty());
        assertTrue(list(token, "grandchild" + tag).isEmpty());
        assertEquals(1, leaf(root));

        JSONObject restore = new JSONObject();
        restore.put("id", child);
        call(post("/drag/category/reductionById").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(restore.toJSONString()));
        assertEquals(1, list(token, "renamed" + tag).size());
        assertEquals(1, list(token, "grandchild" + tag).size());
        assertEquals(0, leaf(root));
    }

    @Test
    void aMissingCategoryIsNotEdited() throws Exception {
        JSONObject missing = new JSONObject();
        missing.put("id", "no-such-category");
        missing.put("name", "x");
        JSONObject answer = call(post("/drag/category/edit").header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(missing.toJSONString()));
        assertEquals(false, answer.getBoolean("success"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM jimu_report_category WHERE id = ?", Integer.class, "no-such-category"));
    }
}
