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

/** The dashboards (/drag/page, 033's OnlDragPageController). */
class PageControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    private String token;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    private JSONObject byId(String id) throws Exception {
        return call(get("/drag/page/queryById").header("X-Access-Token", token).param("id", id)).getJSONObject("result");
    }

    private int compsOf(String pageId) {
        return jdbc.queryForObject("SELECT COUNT(1) FROM onl_drag_page_comp WHERE page_id = ?", Integer.class, pageId);
    }

    @Test
    void aDashboardIsAddedToItsAppFoundEditedCopiedAndDeleted() throws Exception {
        token = adminToken();
        String app = UUID.randomUUID().toString().substring(0, 8);
        String name = "sales " + app;
        // add and edit take one template: a list of components (add keeps no config)
        String template = new JSONArray().fluentAdd(new JSONObject().fluentPut("component", "JBar")
                .fluentPut("config", new JSONObject().fluentPut("title", "by month"))).toJSONString();
        JSONObject added = call(post("/drag/page/add").header("X-Access-Token", token).header("X-Low-App-ID", app).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("name", name).fluentPut("style", "dark").fluentPut("template", template).toJSONString())).getJSONObject("result");
        String id = added.getString("id");
        assertEquals("[{\"component\":\"JBar\"}]", added.getString("template"));
        assertEquals("/drag/page/view/" + id, added.getString("path"));
        // the app gets a menu that opens the new dashboard
        assertEquals(name, jdbc.queryForObject("SELECT menu_name FROM low_app_menu WHERE app_id = ? AND type = 'drag' AND menu_url = ?",
                String.class, app, id));

        JSONArray found = call(get("/drag/page/list").header("X-Access-Token", token).param("name", "les " + app).param("lowAppId", app))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, found.size());
        assertEquals(app, found.getJSONObject(0).getString("lowAppId"));

        // the template's components are stored apart from the page and joined to it again when it is read
        // an edit of the name and template alone keeps the page's other fields
        JSONObject page = new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("template", template);
        call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(page.toJSONString()));
        assertEquals(1, compsOf(id));
        assertEquals("dark", byId(id).getString("style"));
        JSONObject bar = JSONArray.parseArray(byId(id).getString("template")).getJSONObject(0);
        assertEquals("by month", bar.getJSONObject("config").getString("title"));

        // the copy is a page of its own, with its own components
        JSONObject copy = call(get("/drag/page/copyPage").header("X-Access-Token", token).param("id", id)).getJSONObject("result");
        assertNotEquals(id, copy.getString("id"));
        assertEquals("/drag/page/view/" + copy.getString("id"), copy.getString("path"));
        assertEquals(1, compsOf(copy.getString("id")));
        assertEquals(name, call(get("/drag/page/getShareInfo").header("X-Access-Token", token).param("id", copy.getString("id")).param("type", "1"))
                .getJSONObject("result").getString("title"));

        // a view of the page counts one visit more
        assertEquals(1, call(get("/drag/page/addVisitsNumber").header("X-Access-Token", token).param("id", id)).getJSONObject("result").getIntValue("visitsNum"));
        assertEquals(1, jdbc.queryForObject("SELECT visits_num FROM onl_drag_page WHERE id = ?", Integer.class, id));

        call(delete("/drag/page/delete").header("X-Access-Token", token).param("id", id));
        assertEquals(0, compsOf(id));
        assertEquals(500, call(get("/drag/page/queryById").header("X-Access-Token", token).param("id", id)).getIntValue("code"));
        assertEquals(1, compsOf(copy.getString("id")));
    }

    @Test
    void theOverviewCountsTheDatabasesTablesAndTheDashboards() throws Exception {
        token = adminToken();
        JSONObject counts = call(get("/drag/page/getCount").header("X-Access-Token", token)).getJSONObject("result");
        assertEquals(jdbc.queryForObject("SELECT COUNT(1) FROM information_schema.tables WHERE table_schema = DATABASE()", Integer.class),
                counts.getInteger("tableNum"));
        assertEquals(jdbc.queryForObject("SELECT COUNT(1) FROM onl_drag_page", Integer.class), counts.getInteger("pageNum"));
    }
}
