/*
 * Drives the drag module's /drag/api routes end to end through the inherited mockMvc, then checks
 * what they left in the database with JdbcTemplate. seedPage writes a page whose template JSON
 * names one component and a component row that refers to form_a. compOf and configOf read back the
 * component id and its config, because the endpoints here answer with bare ids. The first test
 * chains copy, repointing, backup, restore and delete on one page, each step using ids the
 * previous one produced. The second covers copying a single component and the empty answers for
 * ids that do not exist.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** What the low-code apps ask of the dashboards (IDragBaseApi), over the drag module's /drag/api routes. */
class OnlDragPageApiControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** A page of the app with one component whose config points at the form form_a. */
    private String seedPage(String appId) {
        // The page id is the first 20 hex characters of a random UUID with the dashes removed, so
        // repeated runs do not collide; the component id appends "c", giving 21 characters.
        String page = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        String comp = page + "c";
        // The template's first array element carries the component's id as pageCompId; compOf
        // depends on that element being first.
        jdbcTemplate.update("INSERT INTO onl_drag_page (id, name, template, low_app_id, tenant_id, update_count) VALUES (?,?,?,?,?,1)",
                page, "sales", "[{\"pageCompId\":\"" + comp + "\",\"component\":\"JBar\"}]", appId, 1);
        // Both formId and tableName start as "form_a", the key that the repointing step maps to
        // another form.
        jdbcTemplate.update("INSERT INTO onl_drag_page_comp (id, page_id, component, config) VALUES (?,?,?,?)",
                comp, page, "JBar", "{\"formId\":\"form_a\",\"tableName\":\"form_a\"}");
        return page;
    }

    private Map<String, Object> page(String id) {
        return jdbcTemplate.queryForMap("SELECT * FROM onl_drag_page WHERE id = ?", id);
    }

    /**
     * The new component id after a copy or restore is found only through the page's template,
     * since those calls return page ids alone.
     */
    private String compOf(String pageId) {
        String template = (String) page(pageId).get("template");
        return JSONArray.parseArray(template).getJSONObject(0).getString("pageCompId");
    }

    private String configOf(String compId) {
        return jdbcTemplate.queryForObject("SELECT config FROM onl_drag_page_comp WHERE id = ?", String.class, compId);
    }

    /**
     * The body is returned as a raw string because these routes answer with a bare id, or with
     * nothing, rather than a JSON wrapper.
     */
    private String call(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    @Test
    void aPageIsCopiedRepointedBackedUpRevertedAndDeleted() throws Exception {
        String token = adminToken();
        String appId = "app" + UUID.randomUUID().toString().substring(0, 8);
        String source = seedPage(appId);
        String sourceComp = compOf(source);

        // the copy goes into the other tenant, with a copy of the component that its template names
        String copy = call(get("/drag/api/copyDragPage").header("X-Access-Token", token).param("id", source).param("tenantId", "7"));
        assertNotEquals(source, copy);
        assertEquals("sales", page(copy).get("name"));
        assertEquals(7, ((Number) page(copy).get("tenant_id")).intValue());
        assertEquals("/drag/page/view/" + copy, page(copy).get("path"));
        String copyComp = compOf(copy);
        assertNotEquals(sourceComp, copyComp);
        // The copied component row points at the copied page, so the copy made a new row rather
        // than sharing the source's.
        assertEquals(copy, jdbcTemplate.queryForObject("SELECT page_id FROM onl_drag_page_comp WHERE id = ?", String.class, copyComp));

        // the copied app's pages are pointed at the copied forms; the source page keeps its form
        JSONObject dto = new JSONObject();
        dto.put("formCodeMap", Map.of("form_a", "form_b"));
        dto.put("formIdMap", Map.of());
        dto.put("dragIdMap", Map.of(source, copy));
        dto.put("viewIdMap", Map.of());
        dto.put("bpmIdMap", Map.of());
        call(post("/drag/api/replacePageRelIdsCrossApp").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(dto.toJSONString()));
        // Both config keys that held "form_a" are rewritten to "form_b", not only formId.
        assertEquals("form_b", JSONObject.parseObject(configOf(copyComp)).getString("formId"));
        assertEquals("form_b", JSONObject.parseObject(configOf(copyComp)).getString("tableName"));
        assertEquals("form_a", JSONObject.parseObject(configOf(sourceComp)).getString("formId"));

        // a backup takes the key as the suffix of the page's and the app's id
        String backup = call(get("/drag/api/backupsPageCrossApp").header("X-Access-Token", token).param("id", source).param("backupKey", "_bak1"));
        assertEquals(source + "_bak1", backup);
        assertEquals(appId + "_bak1", page(backup).get("low_app_id"));
        // the restore rebuilds the page from its backup under the original id
        jdbcTemplate.update("UPDATE onl_drag_page SET name = 'changed' WHERE id = ?", source);
        call(get("/drag/api/revertPageCrossApp").header("X-Access-Token", token).param("id", backup).param("backupKey", "_bak1"));
        assertEquals("sales", page(source).get("name"));
        assertEquals(appId, page(source).get("low_app_id"));
        assertEquals("form_a", JSONObject.parseObject(configOf(compOf(source))).getString("formId"));
        // The old component row is gone after the restore, so components are rebuilt under new
        // ids; compOf must be read again instead of reusing sourceComp.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM onl_drag_page_comp WHERE id = ?", Integer.class, sourceComp));

        // a deleted page takes its components with it
        call(delete("/drag/api/deleteDragPage").header("X-Access-Token", token).param("id", copy));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM onl_drag_page WHERE id = ?", Integer.class, copy));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(1) FROM onl_drag_page_comp WHERE page_id = ?", Integer.class, copy));
    }

    @Test
    void aComponentCopiedAcrossAppsIsRepointedAndAMissingSourceCopiesNothing() throws Exception {
        String token = adminToken();
        String sourceComp = compOf(seedPage("app" + UUID.randomUUID().toString().substring(0, 8)));
        // a component's own config sits under "config" when it is copied on its own
        jdbcTemplate.update("UPDATE onl_drag_page_comp SET config = ? WHERE id = ?",
                "{\"config\":{\"formId\":\"form_a\",\"tableName\":\"form_a\"}}", sourceComp);
        // The request carries the component id and a form-code map from form_a to form_c; the
        // answer is the new component's id.
        JSONObject dto = new JSONObject();
        dto.put("id", sourceComp);
        dto.put("formCodeMap", Map.of("form_a", "form_c"));
        String copied = call(post("/drag/api/copyPageCrossApp").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(dto.toJSONString()));
        assertNotEquals(sourceComp, copied);
        assertEquals("form_c", JSONObject.parseObject(configOf(copied)).getJSONObject("config").getString("formId"));
        assertEquals("form_a", JSONObject.parseObject(configOf(sourceComp)).getJSONObject("config").getString("formId"));

        // the app copy skips a dashboard menu whose page is gone: the page copy answers nothing
        assertTrue(call(get("/drag/api/copyDragPage").header("X-Access-Token", token).param("id", "no-such-page").param("tenantId", "7")).isEmpty());
        // The same dto is reused with an unknown component id, which must also produce an empty
        // body.
        dto.put("id", "no-such-comp");
        assertTrue(call(post("/drag/api/copyPageCrossApp").header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(dto.toJSONString())).isEmpty());
    }
}
