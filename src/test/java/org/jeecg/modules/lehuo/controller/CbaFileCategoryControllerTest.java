/*
 * Builds a three-level category chain under a random tag and checks how the parent's hasChild flag
 * follows its children. The add helper posts a node and finds its id through the root or child
 * list, since the add answer is not read. A title search with hasQuery answers with the root of
 * the match, and deleting the middle node removes the grandchild with it and turns the root back
 * into a leaf.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The file category tree: a parent is marked as having children when one is added under it and
 * as a leaf when its last child goes; deleting a node deletes what lies below it.
 */
class CbaFileCategoryControllerTest extends ServerTestBase {

    private static final String BASE = "/lehuo/cba/file/category";

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Finds the new id by title among roots, or as the first child of pid; this works because each
     * parent here gets only one child and each title carries the unique tag.
     */
    private String add(String title, String pid) throws Exception {
        JSONObject node = new JSONObject();
        node.put("title", title);
        node.put("pid", pid);
        call(post(BASE + "/add").contentType(MediaType.APPLICATION_JSON).content(node.toJSONString()));
        JSONArray found = pid == null
                ? call(get(BASE + "/rootList").param("title", title)).getJSONObject("result").getJSONArray("records")
                : call(get(BASE + "/childList").param("pid", pid)).getJSONObject("result").getJSONArray("records");
        return found.getJSONObject(0).getString("id");
    }

    private JSONObject byId(String id) throws Exception {
        return call(get(BASE + "/queryById").param("id", id));
    }

    @Test
    void parentFollowsItsChildrenAndDeleteTakesTheSubtree() throws Exception {
        // An 8-hex-digit tag keeps titles unique across runs.
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String root = add("root" + tag, null);
        // hasChild is read as the string "0" or "1".
        assertEquals("0", byId(root).getJSONObject("result").getString("hasChild"));
        // A node posted with pid null is stored with pid "0".
        assertEquals("0", byId(root).getJSONObject("result").getString("pid"), "a node without parent is a root");

        String child = add("child" + tag, root);
        assertEquals("1", byId(root).getJSONObject("result").getString("hasChild"));
        // With hasQuery=true the search matches the child's title but answers with its root.
        assertEquals(root, call(get(BASE + "/rootList").param("hasQuery", "true").param("title", "child" + tag))
                .getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id"), "a search answers with the root");

        String grandchild = add("grand" + tag, child);
        // Deleting the child takes the grandchild with it and turns the root back into a leaf.
        call(delete(BASE + "/delete").param("id", child));
        assertFalse(byId(grandchild).getBooleanValue("success"), "the subtree goes with its node");
        assertEquals("0", byId(root).getJSONObject("result").getString("hasChild"), "the parent is a leaf again");

        // Removes the root so the test leaves no rows behind.
        call(delete(BASE + "/delete").param("id", root));
        assertFalse(byId(root).getBooleanValue("success"));
    }
}
