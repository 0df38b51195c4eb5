/*
 * Drives the category routes through MockMvc; `call` decodes replies as UTF-8 JSON, `list` reads a
 * key's records, and `save` posts a JSON body and returns `success`. The lifecycle test saves a
 * category and exports it. It imports the workbook again over real HTTP, updates the original and
 * deletes both records. The template test makes sure the template library folder exists for the
 * admin. It then signs in a new plain user and compares what each one lists with and without
 * `flag`.
 */
package org.jeecg.modules.jmreport.visual.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/** The big screens' folders (/bigscreen/category): their records, and the template library that only the admin lists. */
class BigScreenCategoryControllerTest extends ServerTestBase {

    /**
     * Base path shared by every category route below.
     */
    private static final String ROUTE = "/bigscreen/category";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Decoded as UTF-8 explicitly, since category keys include Chinese text.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * `flag` = true adds the parameter `flag` = 1; otherwise the parameter is not sent at all.
     */
    private JSONArray list(String token, String key, boolean flag) throws Exception {
        return call(flag ? get(ROUTE + "/list").header("X-Access-Token", token).param("categoryKey", key).param("flag", "1")
                : get(ROUTE + "/list").header("X-Access-Token", token).param("categoryKey", key)).getJSONArray("result");
    }

    private boolean save(String token, String path, String body) throws Exception {
        return call(post(ROUTE + path).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(body))
                .getBooleanValue("success");
    }

    @Test
    void categoriesAreSavedListedExportedImportedUpdatedAndRemoved() throws Exception {
        String token = adminToken();
        // `nanoTime` makes a key no earlier run has used, so the list holds only this test's
        // records.
        String key = "cat" + System.nanoTime();
        assertTrue(save(token, "/save", "{\"categoryKey\":\"" + key + "\"}"));
        JSONObject saved = list(token, key, false).getJSONObject(0);
        assertEquals("0", saved.getString("delFlag"));
        // `ADMIN` comes from the test base and is the user behind `adminToken()`.
        assertEquals(ADMIN, saved.getString("createBy"));

        // The exported workbook bytes for this key, fed straight back into the import.
        byte[] workbook = mockMvc.perform(get(ROUTE + "/exportXls").header("X-Access-Token", token).param("categoryKey", key))
                .andReturn().getResponse().getContentAsByteArray();
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // `ByteArrayResource` has no filename of its own; overriding it gives the multipart part a
        // file name with an .xls extension.
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "categories.xls";
            }
        });
        // The import goes over real HTTP to the running server's `port` through `RestTemplate`;
        // the reply text is kept as the assertion message.
        String reply = new RestTemplate().postForObject("http://127.0.0.1:" + port + ROUTE + "/importExcel", new HttpEntity<>(form, headers), String.class);
        assertTrue(JSONObject.parseObject(reply).getBooleanValue("success"), reply);
        // The import adds a copy next to the saved record, so the key now lists two.
        assertEquals(2, list(token, key, false).size());

        String id = saved.getString("id");
        // Renames the original to key + "E", leaving only the imported copy under the old key.
        assertTrue(save(token, "/update", "{\"id\":\"" + id + "\",\"categoryKey\":\"" + key + "E\"}"));
        assertEquals(key + "E", call(get(ROUTE + "/detail").header("X-Access-Token", token).param("id", id)).getJSONObject("result").getString("categoryKey"));

        assertTrue(call(delete(ROUTE + "/remove").header("X-Access-Token", token).param("ids", id)).getBooleanValue("success"));
        // After the original is removed, the one record left under the key is the imported copy.
        String copy = list(token, key, false).getJSONObject(0).getString("id");
        assertTrue(call(delete(ROUTE + "/deleteBatch").header("X-Access-Token", token).param("ids", copy)).getBooleanValue("success"));
        assertTrue(list(token, key, false).isEmpty());
        // The renamed original is gone too, so neither key lists anything.
        assertTrue(list(token, key + "E", false).isEmpty());
    }

    @Test
    void theTemplateLibraryIsHiddenFromOtherUsers() throws Exception {
        String token = adminToken();
        // Saves the template library folder only when the admin sees none, so the test passes
        // whether or not it already exists.
        if (list(token, "模板库", false).isEmpty()) {
            assertTrue(save(token, "/save", "{\"categoryKey\":\"模板库\"}"));
        }
        String user = "bc" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // A plain user in org A01 with a placeholder password and salt; its token is built
        // directly rather than through a login.
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, '分类', 'x', 'x', 'A01', 1, 0)", user, user);
        // Signs a token for the new user and caches it so the server accepts it.
        String other = cacheToken(JwtUtil.sign(user, "x"));

        // With `flag` the admin lists exactly one template library folder.
        assertEquals(1, list(token, "模板库", true).size());
        assertEquals(1, list(other, "模板库", false).size());
        // The same `flag` query as the admin's returns nothing for the other user, who still sees
        // the folder without it.
        assertTrue(list(other, "模板库", true).isEmpty());
    }
}
