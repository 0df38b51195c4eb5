/*
 * Builds a three-level category tree through /drag/category and checks its stored flags (del_flag,
 * iz_leaf, source_type) directly with JdbcTemplate. The first test lists, renames, deletes and
 * restores a middle category. The second test deletes and restores a folder holding a page, reads
 * the recycle bin and its counts, and then clears the bin. Names carry a random tag, so list
 * filters find only this run's rows.
 */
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

/** The dashboards' category tree and recycle bin (/drag/category). */
class JimuDragCategoryControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * Adds a category and returns its new id. The delFlag of 1 sent here is stored as 0, as the
     * check after the three adds shows.
     */
    private String add(String token, String name, String parentId) throws Exception {
        JSONObject category = new JSONObject();
        category.put("name", name);
        category.put("parentId", parentId);
        category.put("delFlag", 1);
        return call(post("/drag/category/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(category.toJSONString())).getJSONObject("result").getString("id");
    }

    /**
     * 1 means a leaf, 0 means the category has children.
     */
    private int leaf(String id) {
        return jdbcTemplate.queryForObject("SELECT iz_leaf FROM jimu_report_category WHERE id = ?", Integer.class, id);
    }

    private JSONArray list(String token, String name) throws Exception {
        return call(get("/drag/category/list").header("X-Access-Token", token).param("name", name)).getJSONArray("result");
    }

    /**
     * 0 means in use, 1 means deleted itself, 2 means waiting in the bin under a deleted parent.
     */
    private int delFlag(String id) {
        return jdbcTemplate.queryForObject("SELECT del_flag FROM jimu_report_category WHERE id = ?", Integer.class, id);
    }

    @Test
    void aCategoryTreeIsBuiltListedEditedDeletedAndRestored() throws Exception {
        String token = adminToken();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // A parent id of "0" makes a top-level category.
        String root = add(token, "root" + tag, "0");
        String child = add(token, "child" + tag, root);
        String grandchild = add(token, "grandchild" + tag, child);
        // a new category is in use and a leaf; its parent stops being one
        assertEquals(0, delFlag(child));
        // Categories added through this route are stored with source type "drag".
        assertEquals("drag", jdbcTemplate.queryForObject("SELECT source_type FROM jimu_report_category WHERE id = ?", String.class, child));
        assertEquals(0, leaf(root));
        assertEquals(0, leaf(child));
        assertEquals(1, leaf(grandchild));

        JSONArray found = list(token, "grandchild" + tag);
        assertEquals(1, found.size());
        // The list returns tree nodes keyed by the category id, each carrying its parent id and a
        // leaf flag.
        assertEquals(grandchild, found.getJSONObject(0).getString("key"));
        assertEquals(child, found.getJSONObject(0).getString("parentId"));
        assertTrue(found.getJSONObject(0).getBoolean("isLeaf"));

        JSONObject edit = call(get("/drag/category/getById").header("X-Access-Token", token).param("id", child)).getJSONObject("result");
        assertEquals("child" + tag, edit.getString("name"));
        // a rename sends the name alone: the category keeps its place in the tree
        JSONObject rename = new JSONObject().fluentPut("id", child).fluentPut("name", "renamed" + tag);
        // Only id and name are sent. The list below still shows root as the parent.
        call(post("/drag/category/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(rename.toJSONString()));
        assertEquals(root, list(token, "renamed" + tag).getJSONObject(0).getString("parentId"));

        // deleting moves the child to the recycle bin, its own children wait with it (flag 2):
        // the list leaves them out and the parent is a leaf again
        call(delete("/drag/category/deleteById").header("X-Access-Token", token).param("id", child));
        // The deleted category gets flag 1 and its child gets 2, so restoring it can bring both
        // back.
        assertEquals(1, delFlag(child));
        assertEquals(2, delFlag(grandchild));
        assertTrue(list(token, "renamed" + tag).isEmpty());
        assertTrue(list(token, "grandchild" + tag).isEmpty());
        assertEquals(1, leaf(root));

        // Restoring the child brings its waiting grandchild back too, and root again has a child.
        call(post("/drag/category/reductionById").header("X-Access-Token", token).param("id", child));
        assertEquals(1, list(token, "renamed" + tag).size());
        assertEquals(1, list(token, "grandchild" + tag).size());
        assertEquals(0, leaf(root));
    }

    /**
     * The bin's totals: categoryTotal for deleted categories and dragTotal for deleted pages.
     */
    private JSONObject recycleCount(String token) throws Exception {
        return call(get("/drag/category/queryRecycleCount").header("X-Access-Token", token)).getJSONObject("result");
    }

    /**
     * Returns the bin row's type ("category" or "page") for the id, or null when the id is not in
     * the bin. A page size of 1000 lets the row be found among older bin entries.
     */
    private String binned(String token, String id) throws Exception {
        JSONArray bin = call(get("/drag/category/queryRecycleList").header("X-Access-Token", token).param("pageSize", "1000"))
                .getJSONObject("result").getJSONArray("records");
        return bin.stream().map(JSONObject.class::cast).filter(row -> id.equals(row.getString("id")))
                .map(row -> row.getString("type")).findFirst().orElse(null);
    }

    /**
     * Counts pages with this id. It reads 0 once the page row is gone.
     */
    private int pages(String id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(1) FROM onl_drag_page WHERE id = ?", Integer.class, id);
    }

    @Test
    void theRecycleBinListsDeletedCategoriesAndPagesRestoresAndIsCleared() throws Exception {
        String token = adminToken();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String folder = add(token, "bin" + tag, "0");
        String page = "page" + tag;
        String binnedPage = "binned" + tag;
        // A page's type column holds its category id. The first page lives in the folder and is in
        // use, the second sits at the top level ("0") already deleted. Both share the style "s" +
        // tag used by the clear below.
        String sql = "INSERT INTO onl_drag_page (id, name, style, type, del_flag, update_time) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
        jdbcTemplate.update(sql, page, "in the folder", "s" + tag, folder, 0);
        jdbcTemplate.update(sql, binnedPage, "in the bin", "s" + tag, "0", 1);
        // Counts taken before the delete, so the check compares differences rather than absolute
        // totals.
        JSONObject before = recycleCount(token);

        call(delete("/drag/category/deleteById").header("X-Access-Token", token).param("id", folder));
        // Only the folder and the page that was deleted on its own are listed. The page inside the
        // folder is not listed on its own.
        assertEquals("category", binned(token, folder));
        assertEquals("page", binned(token, binnedPage));
        assertEquals(null, binned(token, page));
        JSONObject after = recycleCount(token);
        // The folder adds one category to the bin, and the page inside it leaves dragTotal
        // unchanged.
        assertEquals(before.getIntValue("categoryTotal") + 1, after.getIntValue("categoryTotal"));
        assertEquals(before.getIntValue("dragTotal"), after.getIntValue("dragTotal"));

        call(post("/drag/category/reductionById").header("X-Access-Token", token).param("id", folder));
        assertEquals(null, binned(token, folder));
        // After the restore the folder is gone from the bin and back in use.
        assertEquals(0, delFlag(folder));

        // clearing the bin removes the deleted categories with their pages, and the deleted pages of the style
        call(delete("/drag/category/deleteById").header("X-Access-Token", token).param("id", folder));
        // The clear is limited to source type "drag" and this run's page style, so it reaches this
        // test's deleted pages.
        JSONObject clear = new JSONObject();
        clear.put("sourceType", "drag");
        clear.put("dragType", "s" + tag);
        assertTrue(call(post("/drag/category/clearRecovery").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(clear.toJSONString())).getBooleanValue("success"));
        // After the clear the folder row is gone, and with it the page it held as well as the page
        // deleted on its own.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM jimu_report_category WHERE id = ?", Integer.class, folder));
        assertEquals(0, pages(page));
        assertEquals(0, pages(binnedPage));
    }

    /**
     * Editing an id that no category has fails, and no row with that id is created.
     */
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
