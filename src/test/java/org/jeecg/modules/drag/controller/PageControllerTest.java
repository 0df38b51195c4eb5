/*
 * Tests the dashboards under /drag/page through mockMvc, with the logged-in token kept in a field
 * that the byId and listed helpers read, so each test sets it before calling them. The first test
 * follows one page from add, which also creates an app menu, through list filters, edit, copy,
 * visit counting and the recycle bin. Another test shows that edits are guarded by updateCount and
 * refused once the stored count has moved on. The rest cover batch deletion and bin clearing by
 * style, export and re-import, the sign ticket and the overview counts.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.config.JeecgBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

/** The dashboards (/drag/page, 033's OnlDragPageController with 034's recycle bin, export and sign ticket). */
class PageControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /**
     * Each test assigns this first; the helpers send it as X-Access-Token, and until it is set
     * they would send null.
     */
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
        // The app id is 8 UUID characters and also part of the name, so a name search finds only
        // this test's page.
        String app = UUID.randomUUID().toString().substring(0, 8);
        String name = "sales " + app;
        // add and edit take one template: a list of components (add keeps no config)
        String template = new JSONArray().fluentAdd(new JSONObject().fluentPut("component", "JBar")
                .fluentPut("config", new JSONObject().fluentPut("title", "by month"))).toJSONString();
        // The app id travels in the X-Low-App-ID header; the answer's template shows that add
        // stored the component without its config.
        JSONObject added = call(post("/drag/page/add").header("X-Access-Token", token).header("X-Low-App-ID", app).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("name", name).fluentPut("style", "dark").fluentPut("template", template).toJSONString())).getJSONObject("result");
        String id = added.getString("id");
        assertEquals("[{\"component\":\"JBar\"}]", added.getString("template"));
        assertEquals("/drag/page/view/" + id, added.getString("path"));
        // the app gets a menu that opens the new dashboard
        assertEquals(name, jdbc.queryForObject("SELECT menu_name FROM low_app_menu WHERE app_id = ? AND type = 'drag' AND menu_url = ?",
                String.class, app, id));

        // "les " + app is a substring of "sales " + app, so the list matches names by fragment.
        JSONArray found = call(get("/drag/page/list").header("X-Access-Token", token).param("name", "les " + app).param("lowAppId", app))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, found.size());
        assertEquals(app, found.getJSONObject(0).getString("lowAppId"));
        // the list of another style (the big screens) or another tenant leaves the dashboard out
        for (String[] other : new String[][] {{"style", "bigScreen"}, {"tenantId", "987654"}}) {
            assertEquals(0, call(get("/drag/page/list").header("X-Access-Token", token).param("name", "les " + app).param("lowAppId", app)
                    .param(other[0], other[1])).getJSONObject("result").getJSONArray("records").size(), other[0]);
        }

        // the template's components are stored apart from the page and joined to it again when it is read
        // an edit of the name and template alone keeps the page's other fields
        JSONObject page = new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("template", template);
        call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(page.toJSONString()));
        assertEquals(1, compsOf(id));
        assertEquals("dark", byId(id).getString("style"));
        // The config "by month" was dropped on add, so on reading it can only come from the
        // component row the edit stored.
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

        // a deleted page waits in the recycle bin out of the list; restored, it is listed again; deleted for good, it is gone
        call(delete("/drag/page/delete").header("X-Access-Token", token).param("id", id));
        assertEquals(1, delFlag(id));
        assertEquals(1, compsOf(id));
        assertEquals(0, listed(app, name));
        call(post("/drag/page/recoveryDelete").header("X-Access-Token", token).param("id", id));
        assertEquals(0, delFlag(id));
        assertEquals(1, listed(app, name));
        call(delete("/drag/page/physicalDelete").header("X-Access-Token", token).param("id", id));
        assertEquals(0, compsOf(id));
        assertEquals(500, call(get("/drag/page/queryById").header("X-Access-Token", token).param("id", id)).getIntValue("code"));
        assertEquals(1, compsOf(copy.getString("id")));
    }

    @Test
    void anEditPassesWithTheCountThatAddOrCopyAnsweredAndIsStampedAStaleCountIsRefused() throws Exception {
        token = adminToken();
        String name = "lock " + UUID.randomUUID().toString().substring(0, 8);
        JSONObject added = call(post("/drag/page/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("name", name).fluentPut("style", "default").toJSONString())).getJSONObject("result");
        JSONObject copy = call(get("/drag/page/copyPage").header("X-Access-Token", token).param("id", added.getString("id"))).getJSONObject("result");
        for (JSONObject page : new JSONObject[] {added, copy}) {
            String id = page.getString("id");
            JSONObject edit = new JSONObject().fluentPut("id", id).fluentPut("name", name + "x").fluentPut("updateCount", page.getInteger("updateCount"));
            JSONObject edited = call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()));
            assertEquals(200, edited.getIntValue("code"), edited.toJSONString());
            assertEquals(name + "x", byId(id).getString("name"));
            assertEquals(ADMIN, jdbc.queryForObject("SELECT update_by FROM onl_drag_page WHERE id = ?", String.class, id));
            edit.put("name", name + "y");
            // The second edit reuses the count the first one consumed, so it must fail and leave
            // the name at the "x" value.
            assertNotEquals(200, call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                    .content(edit.toJSONString())).getIntValue("code"), "the count before the edit is stale");
            assertEquals(name + "x", byId(id).getString("name"));
        }
        // a write without the path (components saved) raises the count too: the count read before it is stale
        String id = added.getString("id");
        int read = jdbc.queryForObject("SELECT update_count FROM onl_drag_page WHERE id = ?", Integer.class, id);
        call(post("/drag/page/saveCompToPage").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("id", id).fluentPut("name", name + "c").toJSONString()));
        assertNotEquals(200, call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("id", id).fluentPut("name", name + "z").fluentPut("updateCount", read).toJSONString()))
                .getIntValue("code"));
        assertEquals(name + "c", byId(id).getString("name"));
    }

    /**
     * A null del_flag would throw on unboxing into int; pages made by this class always have the
     * column set.
     */
    private int delFlag(String id) {
        return jdbc.queryForObject("SELECT del_flag FROM onl_drag_page WHERE id = ?", Integer.class, id);
    }

    /**
     * Counts list records with this exact name in this app, which drop to 0 while the page is in
     * the bin.
     */
    private int listed(String app, String name) throws Exception {
        return call(get("/drag/page/list").header("X-Access-Token", token).param("name", name).param("lowAppId", app))
                .getJSONObject("result").getJSONArray("records").size();
    }

    @Test
    void pagesDeletedInABatchAreClearedFromTheBinByTheirStyle() throws Exception {
        token = adminToken();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // Rows are inserted directly with del_flag 0 and no template or components; two share the
        // style "s"+tag and one has another style.
        String sql = "INSERT INTO onl_drag_page (id, name, style, del_flag) VALUES (?, ?, ?, 0)";
        jdbc.update(sql, "a" + tag, "a", "s" + tag);
        jdbc.update(sql, "b" + tag, "b", "s" + tag);
        jdbc.update(sql, "c" + tag, "c", "other" + tag);
        // All three ids go in one comma-separated parameter and are only marked deleted.
        call(delete("/drag/page/deleteBatch").header("X-Access-Token", token).param("ids", "a" + tag + ",b" + tag + ",c" + tag));
        assertEquals(1, delFlag("a" + tag));
        assertEquals(1, delFlag("c" + tag));
        // Clearing the bin for style "s"+tag removes a and b for good, so only c, still flagged 1,
        // remains: a count of 1.
        call(post("/drag/page/clearRecovery").header("X-Access-Token", token).param("pageType", "s" + tag));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(1) FROM onl_drag_page WHERE id IN (?, ?, ?)", Integer.class,
                "a" + tag, "b" + tag, "c" + tag));
        assertEquals(1, delFlag("c" + tag));
    }

    @Test
    void anExportedDashboardIsImportedAsANewPageWithItsComponents() throws Exception {
        token = adminToken();
        String name = "export " + UUID.randomUUID().toString().substring(0, 8);
        String template = new JSONArray().fluentAdd(new JSONObject().fluentPut("component", "JPie")).toJSONString();
        // The page is added without a template and then edited so that its component exists as a
        // row that the export can include.
        String id = call(post("/drag/page/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("name", name).fluentPut("style", "default").toJSONString())).getJSONObject("result").getString("id");
        call(post("/drag/page/edit").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("template", template).toJSONString()));
        // The export answers the file as Base64 under result.file; the decoded bytes are uploaded
        // again as the multipart part "file".
        String file = call(get("/drag/page/exportDragConfig").header("X-Access-Token", token).param("id", id)).getJSONObject("result").getString("file");
        byte[] content = Base64.getDecoder().decode(file);
        assertEquals(200, call(multipart("/drag/page/importDragConfig").file(new MockMultipartFile("file", "page.json", "application/json", content))
                .header("X-Access-Token", token)).getIntValue("code"));
        // The import makes a new page with the same name, so it is found by name with the original
        // id excluded.
        String copy = jdbc.queryForObject("SELECT id FROM onl_drag_page WHERE name = ? AND id <> ?", String.class, name, id);
        assertEquals(1, compsOf(copy));
        assertEquals("JPie", jdbc.queryForObject("SELECT component FROM onl_drag_page_comp WHERE page_id = ?", String.class, copy));
        assertEquals("/drag/page/view/" + copy, jdbc.queryForObject("SELECT path FROM onl_drag_page WHERE id = ?", String.class, copy));
    }

    @Test
    void aSignTicketIsGivenToALoggedInUserOnly() throws Exception {
        JSONObject ticket = call(get("/drag/page/getSignTicket").header("X-Access-Token", adminToken()));
        // A valid token receives the signature secret Base64-encoded in UTF-8; an invalid token
        // gets success false and no result.
        assertEquals(jeecgBaseConfig.getSignatureSecret(), new String(Base64.getDecoder().decode(ticket.getString("result")), StandardCharsets.UTF_8));
        JSONObject refused = call(get("/drag/page/getSignTicket").header("X-Access-Token", "not-a-token"));
        assertEquals(false, refused.getBoolean("success"));
        assertEquals(null, refused.get("result"));
    }

    @Test
    void theOverviewCountsTheDatabasesTablesAndTheDashboards() throws Exception {
        token = adminToken();
        JSONObject counts = call(get("/drag/page/getCount").header("X-Access-Token", token)).getJSONObject("result");
        // tableNum must equal the number of tables in the current schema, as MySQL's DATABASE()
        // names it.
        assertEquals(jdbc.queryForObject("SELECT COUNT(1) FROM information_schema.tables WHERE table_schema = DATABASE()", Integer.class),
                counts.getInteger("tableNum"));
        // dashboards and big screens are counted apart, those in the recycle bin left out
        String count = "SELECT COUNT(1) FROM onl_drag_page WHERE style = ? AND COALESCE(del_flag, 0) = 0";
        assertEquals(jdbc.queryForObject(count, Integer.class, "default"), counts.getInteger("pageNum"));
        assertEquals(jdbc.queryForObject(count, Integer.class, "bigScreen"), counts.getInteger("bigScreenNum"));
    }
}
