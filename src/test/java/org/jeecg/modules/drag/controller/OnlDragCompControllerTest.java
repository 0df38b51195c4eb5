/*
 * Drives the component library's routes over a small tree: a top-level group (parent "0") with two
 * child components, all named with a random tag. The comp helper adds a component and takes its id
 * from the list route. The shared token field is set at the start of the test, before any helper
 * runs. The test then checks paging by parent, the synchronous tree route by pid and by ids,
 * keyword search, and the unique-name rule on edit. It ends by showing that a group can be deleted
 * only once its children are gone.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

/** The dashboards' component library (/drag/comp). */
class OnlDragCompControllerTest extends ServerTestBase {

    /**
     * Set by the test itself before the helpers are called; every helper sends it as
     * X-Access-Token.
     */
    private String token;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private JSONObject send(String path, JSONObject comp) throws Exception {
        return call(post("/drag/comp/" + path).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(comp.toJSONString()));
    }

    /**
     * Puts the name into both compName and compType with status "1", then takes the first list hit
     * for that name, which is only reliable because each tagged name is unique.
     */
    private JSONObject comp(String parentId, String name) throws Exception {
        send("add", new JSONObject().fluentPut("parentId", parentId).fluentPut("compName", name).fluentPut("compType", name).fluentPut("status", "1"));
        return call(get("/drag/comp/list").header("X-Access-Token", token).param("compName", name))
                .getJSONArray("result").getJSONObject(0);
    }

    /**
     * Returns the tree nodes directly under pid; each node carries key (the id), title (the name)
     * and a leaf flag.
     */
    private JSONArray children(String pid) throws Exception {
        return call(get("/drag/comp/queryCompTreeSync").header("X-Access-Token", token).param("pid", pid)).getJSONArray("result");
    }

    @Test
    void componentsAreAddedUnderAGroupFoundEditedAndDeleted() throws Exception {
        token = adminToken();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JSONObject group = comp("0", "group-" + tag);
        JSONObject bar = comp(group.getString("id"), "bar-" + tag);
        comp(group.getString("id"), "pie-" + tag);

        // The page route filtered by the group's id counts exactly its two children, bar and pie.
        assertEquals(2, call(get("/drag/comp/page").header("X-Access-Token", token).param("parentId", group.getString("id")))
                .getJSONObject("result").getJSONArray("records").size());
        JSONArray nodes = children(group.getString("id"));
        assertEquals(2, nodes.size());
        assertTrue(nodes.getJSONObject(0).getBooleanValue("leaf"));
        // Asking by ids instead of pid returns the group's own node, which is not a leaf because
        // it now has children.
        JSONObject groupNode = call(get("/drag/comp/queryCompTreeSync").header("X-Access-Token", token).param("ids", group.getString("id")))
                .getJSONArray("result").getJSONObject(0);
        assertEquals("group-" + tag, groupNode.getString("title"));
        assertFalse(groupNode.getBooleanValue("leaf"));
        // "-" plus the tag occurs in all three names, so all three match; the second search uses
        // "bar-" plus the first four tag characters, which only the bar component's name begins
        // with.
        assertEquals(3, call(get("/drag/comp/searchByKeywords").header("X-Access-Token", token).param("keyWord", "-" + tag))
                .getJSONArray("result").size());
        assertEquals(1, call(get("/drag/comp/searchByKeywords").header("X-Access-Token", token).param("keyWord", "bar-" + tag.substring(0, 4)))
                .getJSONArray("result").size(), "a keyword at the start of a name finds it");

        // a name that another component has is refused; a free one is taken
        assertFalse(send("edit", bar.fluentPut("compName", "pie-" + tag)).getBooleanValue("success"));
        // fluentPut changes bar in place, so after the refused edit this one sends the same id
        // with a free name; the test then expects the renamed component as the first child.
        assertTrue(send("edit", bar.fluentPut("compName", "line-" + tag)).getBooleanValue("success"));
        assertEquals("line-" + tag, children(group.getString("id")).getJSONObject(0).getString("title"));

        // a group that still holds components is not deleted
        assertFalse(call(delete("/drag/comp/delete").header("X-Access-Token", token).param("id", group.getString("id"))).getBooleanValue("success"));
        // Children are read again because deleteBatch takes the keys of the tree nodes as its ids.
        nodes = children(group.getString("id"));
        call(delete("/drag/comp/deleteBatch").header("X-Access-Token", token)
                .param("ids", nodes.getJSONObject(0).getString("key") + "," + nodes.getJSONObject(1).getString("key")));
        assertEquals(0, children(group.getString("id")).size());
        // Only once both children are removed and the tree under the group is empty does deleting
        // the group succeed.
        assertTrue(call(delete("/drag/comp/delete").header("X-Access-Token", token).param("id", group.getString("id"))).getBooleanValue("success"));
    }
}
