/*
 * Exercises the report folder endpoints through MockMvc and checks the results through the
 * endpoints and directly in the database with JdbcTemplate. Tests add folders under parent "0" or
 * under each other, file designs in them by saving a design whose type is a folder id, then delete
 * folders or move their designs. add and byId go through call, which sends the admin token and
 * fails the test on any reply without success. Tests that expect a refusal call mockMvc directly
 * instead, and they undo any change to shared settings or users in a finally block.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The report list's folders: a folder made under another turns that one into a branch; the
 * tree lists it under its parent; deleting the parent takes the folder out of the tree too.
 */
class JimuReportCategoryControllerTest extends ServerTestBase {

    /**
     * Used to read report and folder rows, to change a design's creator and to insert a temporary
     * user.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Its saas mode is switched for one request and then restored.
     */
    @Autowired
    private JmReportBaseConfig baseConfig;

    @Test
    void makesListsAndDeletesFoldersInATree() throws Exception {
        // A new top-level folder starts as a leaf (izLeaf 1).
        String top = add("{\"name\":\"sales\",\"parentId\":\"0\"}").getString("id");
        assertEquals(1, byId(top).getIntValue("izLeaf"));
        String child = add("{\"name\":\"2026\",\"parentId\":\"" + top + "\"}").getString("id");
        // Adding a child turns the parent into a branch (izLeaf 0).
        assertEquals(0, byId(top).getIntValue("izLeaf"));

        // The tree node uses key for the folder id and title for its name.
        JSONArray tree = call(get("/jmreport/category/list").param("parentId", top)).getJSONArray("result");
        assertEquals(1, tree.size());
        assertEquals(child, tree.getJSONObject(0).getString("key"));
        assertEquals("2026", tree.getJSONObject(0).getString("title"));

        call(delete("/jmreport/category/deleteById").param("id", top));
        assertEquals(0, call(get("/jmreport/category/list").param("parentId", top)).getJSONArray("result").size());
        // After the parent is deleted, the child is no longer listed but can still be read,
        // flagged with delFlag 2.
        assertEquals(2, byId(child).getIntValue("delFlag"));
    }

    /** Deleting a folder for good takes every folder under it, however deep, and their designs. */
    @Test
    void completeDeleteTakesNestedFoldersAndTheirDesigns() throws Exception {
        String top = add("{\"name\":\"archive\",\"parentId\":\"0\"}").getString("id");
        String child = add("{\"name\":\"2025\",\"parentId\":\"" + top + "\"}").getString("id");
        String grandchild = add("{\"name\":\"q4\",\"parentId\":\"" + child + "\"}").getString("id");
        // The design's type holds the folder id, which files it in the grandchild folder; its id
        // is made unique per run by prefixing the folder id.
        call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"designerObj\":{\"id\":\"D" + grandchild + "\",\"name\":\"q4\",\"type\":\"" + grandchild + "\"},\"rows\":{}}"));

        call(delete("/jmreport/category/completelyDeleteById").param("id", top));
        // All three folders are gone from the table, not merely flagged.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM jimu_report_category WHERE id IN (?, ?, ?)", Integer.class, top, child, grandchild));
        // The design filed in the deepest folder is gone too.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM jimu_report WHERE type = ?", Integer.class, grandchild));
    }

    @Test
    void filesADesignInAFolderAndMovesTheFoldersDesigns() throws Exception {
        String folder = add("{\"name\":\"filed\",\"parentId\":\"0\"}").getString("id");
        String other = add("{\"name\":\"moved\",\"parentId\":\"0\"}").getString("id");
        call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"designerObj\":{\"id\":\"D" + folder + "\",\"name\":\"filed\",\"type\":\"" + folder + "\"},\"rows\":{}}"));
        assertEquals(1, call(get("/jmreport/category/query/report/count").param("categoryId", folder)).getIntValue("result"));

        // Every design in folder gets type other, so the counts below move from 1 to 0 and from 0
        // to 1.
        call(post("/jmreport/category/updateJmTypeByCategoryId").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + folder + "\",\"type\":\"" + other + "\"}"));
        assertEquals(0, call(get("/jmreport/category/query/report/count").param("categoryId", folder)).getIntValue("result"));
        assertEquals(1, call(get("/jmreport/category/query/report/count").param("categoryId", other)).getIntValue("result"));
    }

    /** Chosen designs move to another folder; with creator isolation, another user's design stays where it is. */
    @Test
    void movesChosenDesignsButNotAnotherUsersInCreatorIsolation() throws Exception {
        String folder = add("{\"name\":\"from\",\"parentId\":\"0\"}").getString("id");
        String other = add("{\"name\":\"to\",\"parentId\":\"0\"}").getString("id");
        // Both design ids derive from the new folder's id, so they differ on each run.
        String mine = "M" + folder;
        String theirs = "T" + folder;
        for (String id : new String[]{mine, theirs}) {
            call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"designerObj\":{\"id\":\"" + id + "\",\"name\":\"moved\",\"type\":\"" + folder + "\"},\"rows\":{}}"));
        }
        // Sets the creator directly, since saving through the endpoint records the token's user.
        jdbc.update("UPDATE jimu_report SET create_by = 'someone' WHERE id = ?", theirs);
        // %s takes the design id, so the same move request serves both designs.
        String move = "{\"jimuReportList\":[{\"id\":\"%s\",\"type\":\"" + folder + "\"}],\"toParentId\":\"" + other
                + "\",\"formParentId\":\"" + folder + "\"}";
        // In the saas mode in force before the switch, the admin's own design moves.
        call(post("/jmreport/category/batchMoveFilesAndFolder").contentType(MediaType.APPLICATION_JSON).content(String.format(move, mine)));
        assertEquals(other, jdbc.queryForObject("SELECT type FROM jimu_report WHERE id = ?", String.class, mine));

        // Restored in finally so later tests see the earlier mode even if the request throws.
        String before = baseConfig.getSaasMode();
        String body;
        try {
            baseConfig.setSaasMode("created");
            // This goes through mockMvc directly because call would fail the test on the refusal
            // expected here.
            body = mockMvc.perform(post("/jmreport/category/batchMoveFilesAndFolder").header("X-Access-Token", adminToken())
                    .contentType(MediaType.APPLICATION_JSON).content(String.format(move, theirs))).andReturn().getResponse().getContentAsString();
        } finally {
            baseConfig.setSaasMode(before);
        }
        // The reply body is the failure message, so it shows why the request was not refused.
        assertFalse(JSONObject.parseObject(body).getBooleanValue("success"), body);
        assertEquals(folder, jdbc.queryForObject("SELECT type FROM jimu_report WHERE id = ?", String.class, theirs));
    }

    /** A user who holds neither designer role cannot move a folder's designs to another folder. */
    @Test
    void aUserWithoutADesignerRoleCannotMoveTheFoldersDesigns() throws Exception {
        String folder = add("{\"name\":\"kept\",\"parentId\":\"0\"}").getString("id");
        String other = add("{\"name\":\"unmoved\",\"parentId\":\"0\"}").getString("id");
        call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"designerObj\":{\"id\":\"D" + folder + "\",\"name\":\"kept\",\"type\":\"" + folder + "\"},\"rows\":{}}"));
        // A random user name, "rc" plus 12 hex characters, for a user inserted with no role rows.
        String user = "rc" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, 'folders', 'x', 'x', 'A01', 1, 0)", user, user);

        String body;
        try {
            // A token signed for the new user is sent instead of the admin token; call is avoided
            // because it would add the admin header and require success.
            body = mockMvc.perform(post("/jmreport/category/updateJmTypeByCategoryId").header("X-Access-Token", cacheToken(JwtUtil.sign(user, "x")))
                    .contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + folder + "\",\"type\":\"" + other + "\"}"))
                    .andReturn().getResponse().getContentAsString();
        } finally {
            // The user is removed even if the request throws.
            jdbc.update("DELETE FROM sys_user WHERE id = ?", user);
        }
        assertFalse(JSONObject.parseObject(body).getBooleanValue("success"), body);
        // The design is still counted in its original folder.
        assertEquals(1, call(get("/jmreport/category/query/report/count").param("categoryId", folder)).getIntValue("result"));
    }

    private JSONObject add(String body) throws Exception {
        return call(post("/jmreport/category/add").contentType(MediaType.APPLICATION_JSON).content(body)).getJSONObject("result");
    }

    private JSONObject byId(String id) throws Exception {
        return call(get("/jmreport/category/getById").param("id", id)).getJSONObject("result");
    }

    /**
     * Every helper call fails the test when success is not true, with the body as the message.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
