package org.jeecg.modules.jmreport.desreport.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The report list's folders: a folder made under another turns that one into a branch; the
 * tree lists it under its parent; deleting the parent takes the folder out of the tree too.
 */
class JimuReportCategoryControllerTest extends ServerTestBase {

    @Test
    void makesListsAndDeletesFoldersInATree() throws Exception {
        String top = add("{\"name\":\"sales\",\"parentId\":\"0\"}").getString("id");
        assertEquals(1, byId(top).getIntValue("izLeaf"));
        String child = add("{\"name\":\"2026\",\"parentId\":\"" + top + "\"}").getString("id");
        assertEquals(0, byId(top).getIntValue("izLeaf"));

        JSONArray tree = call(get("/jmreport/category/list").param("parentId", top)).getJSONArray("result");
        assertEquals(1, tree.size());
        assertEquals(child, tree.getJSONObject(0).getString("key"));
        assertEquals("2026", tree.getJSONObject(0).getString("title"));

        call(delete("/jmreport/category/deleteById").param("id", top));
        assertEquals(0, call(get("/jmreport/category/list").param("parentId", top)).getJSONArray("result").size());
        assertEquals(2, byId(child).getIntValue("delFlag"));
    }

    @Test
    void filesADesignInAFolderAndMovesTheFoldersDesigns() throws Exception {
        String folder = add("{\"name\":\"filed\",\"parentId\":\"0\"}").getString("id");
        String other = add("{\"name\":\"moved\",\"parentId\":\"0\"}").getString("id");
        call(post("/jmreport/save").contentType(MediaType.APPLICATION_JSON)
                .content("{\"designerObj\":{\"id\":\"D" + folder + "\",\"name\":\"filed\",\"type\":\"" + folder + "\"},\"rows\":{}}"));
        assertEquals(1, call(get("/jmreport/category/query/report/count").param("categoryId", folder)).getIntValue("result"));

        call(post("/jmreport/category/updateJmTypeByCategoryId").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + folder + "\",\"type\":\"" + other + "\"}"));
        assertEquals(0, call(get("/jmreport/category/query/report/count").param("categoryId", folder)).getIntValue("result"));
        assertEquals(1, call(get("/jmreport/category/query/report/count").param("categoryId", other)).getIntValue("result"));
    }

    private JSONObject add(String body) throws Exception {
        return call(post("/jmreport/category/add").contentType(MediaType.APPLICATION_JSON).content(body)).getJSONObject("result");
    }

    private JSONObject byId(String id) throws Exception {
        return call(get("/jmreport/category/getById").param("id", id)).getJSONObject("result");
    }

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(true, json.getBoolean("success"), body);
        return json;
    }
}
