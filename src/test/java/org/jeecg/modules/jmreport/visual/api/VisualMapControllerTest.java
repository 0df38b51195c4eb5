/*
 * Drives /bigscreen/map through MockMvc, as the admin and as a freshly inserted user. call parses
 * each reply, while list and detail unwrap the result. Every test saves maps under nanoTime-based
 * names, so the name searches see only its own rows. One test follows a map from save through
 * listing, the data route, lookup by code and removal. The others check the selectable list's
 * search and that updates are refused to anyone but the map's creator.
 */
package org.jeecg.modules.jmreport.visual.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The big screens' maps (/bigscreen/map): a map's GeoJSON uploaded, listed, read back and looked up by its region code. */
class VisualMapControllerTest extends ServerTestBase {

    private static final String ROUTE = "/bigscreen/map";

    /**
     * Used only to insert the second user in onlyItsOwnerEditsAMap.
     */
    @Autowired
    private JdbcTemplate jdbc;

    private JSONObject call(RequestBuilder request) throws Exception {
        // Decodes the reply as UTF-8 so the Chinese messages compare; the status code is not
        // checked.
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONArray list(String token, String name) throws Exception {
        // Unwraps result.records from the paged reply; a missing result ends in a
        // NullPointerException.
        return call(get(ROUTE + "/list").header("X-Access-Token", token).param("name", name)).getJSONObject("result").getJSONArray("records");
    }

    private JSONObject detail(String token, String id) throws Exception {
        return call(get(ROUTE + "/detail").header("X-Access-Token", token).param("id", id)).getJSONObject("result");
    }

    @Test
    void aMapsGeoJsonIsSavedReadAndFoundByItsCode() throws Exception {
        String token = adminToken();
        String name = "map" + System.nanoTime();
        // The last six digits of nanoTime give a code that changes per run, e.g. 123456789012 %
        // 1000000 = 789012.
        String code = String.valueOf(System.nanoTime() % 1000000);
        // A FeatureCollection with one Point whose properties.name is the map name, so the
        // read-back can be tied to this map.
        String geoJson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"" + name + "\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.4,39.9]}}]}";
        JSONObject map = new JSONObject();
        map.put("name", name);
        map.put("code", code);
        // The GeoJSON goes in as a string field, not as a nested object.
        map.put("data", geoJson);
        assertTrue(call(post(ROUTE + "/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(map.toJSONString()))
                .getBooleanValue("success"));
        JSONArray listed = list(token, name);
        assertEquals(1, listed.size());
        String id = listed.getJSONObject(0).getString("id");
        assertEquals(ADMIN, listed.getJSONObject(0).getString("createBy"));

        // This route answers with the GeoJSON itself, not wrapped in result, which is why type is
        // read from the top level.
        JSONObject data = call(get(ROUTE + "/data").header("X-Access-Token", token).param("id", id));
        assertEquals("FeatureCollection", data.getString("type"));
        assertEquals(name, data.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("name"));
        // An unknown id gets the map-not-found message instead of GeoJSON.
        assertEquals("地图不存在", call(get(ROUTE + "/data").header("X-Access-Token", token).param("id", "none")).getString("message"));

        // Looking up an existing code returns that map even though the name sent, x, differs from
        // the saved name.
        JSONObject byCode = call(get(ROUTE + "/querySaveByCode").header("X-Access-Token", token).param("code", code).param("name", "x"))
                .getJSONObject("result");
        assertEquals(id, byCode.getString("id"));
        // A seven-digit code ending in 9, e.g. 7890129, which this test has not saved.
        String newCode = code + "9";
        String saved = call(get(ROUTE + "/querySaveByCode").header("X-Access-Token", token).param("code", newCode).param("name", name + "N"))
                .getJSONObject("result").getString("id");
        // A second lookup of the new code with another name returns the same id, so the first
        // lookup stored a map under that code.
        assertEquals(saved, call(get(ROUTE + "/querySaveByCode").header("X-Access-Token", token).param("code", newCode).param("name", "y"))
                .getJSONObject("result").getString("id"));

        // The parameter is ids, the same name used for removal in the other map routes.
        assertTrue(call(delete(ROUTE + "/remove").header("X-Access-Token", token).param("ids", id)).getBooleanValue("success"));
        assertTrue(list(token, name).isEmpty());
    }

    /** The maps to choose from (the user's and admin's) still follow the search. */
    @Test
    void selectableMapsFollowTheSearch() throws Exception {
        String token = adminToken();
        String name = "sel" + System.nanoTime();
        // The second map's name starts with the first, so a prefix match would find both.
        for (String each : new String[] {name, name + "b"}) {
            JSONObject map = new JSONObject();
            map.put("name", each);
            map.put("data", "{}");
            assertTrue(call(post(ROUTE + "/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(map.toJSONString()))
                    .getBooleanValue("success"));
        }
        JSONArray selectable = call(get(ROUTE + "/mapSelList").header("X-Access-Token", token).param("name", name))
                .getJSONObject("result").getJSONArray("records");
        // Only one is returned for the shorter name, so this search does not match the longer
        // name.
        assertEquals(1, selectable.size());
        assertEquals(name, selectable.getJSONObject(0).getString("name"));
    }

    /** A map is edited by the user who made it; another user's edit of it is refused and changes nothing. */
    @Test
    void onlyItsOwnerEditsAMap() throws Exception {
        String token = adminToken();
        String name = "own" + System.nanoTime();
        JSONObject map = new JSONObject();
        map.put("name", name);
        map.put("data", "{}");
        assertTrue(call(post(ROUTE + "/save").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(map.toJSONString()))
                .getBooleanValue("success"));
        // With the id set, the same JSON object serves as the update body.
        map.put("id", list(token, name).getJSONObject(0).getString("id"));
        String user = "vm" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, '地图', 'x', 'x', 'A01', 1, 0)", user, user);
        // A token for the new user, who did not create the map.
        String other = cacheToken(JwtUtil.sign(user, "x"));

        map.put("name", name + "o");
        assertFalse(call(post(ROUTE + "/update").header("X-Access-Token", other).contentType(MediaType.APPLICATION_JSON).content(map.toJSONString()))
                .getBooleanValue("success"));
        // The stored name is still the original after the refused update.
        assertEquals(name, detail(token, map.getString("id")).getString("name"));
        map.put("name", name + "a");
        assertTrue(call(post(ROUTE + "/update").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(map.toJSONString()))
                .getBooleanValue("success"));
        assertEquals(name + "a", detail(token, map.getString("id")).getString("name"));
    }
}
