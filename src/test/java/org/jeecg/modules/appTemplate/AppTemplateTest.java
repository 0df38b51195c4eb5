/*
 * Calls the app template and template comment routes through MockMvc as the admin and parses each
 * JSON answer with fastjson, finding templates again through the list route's keyword search on a
 * random title. One test adds, edits and deletes a template while watching the "pass" status
 * count. Another posts two comments through two comment routes and reads back the template's
 * averaged rate, its comment and like counts, and the admin's own comment. The last checks that
 * the admin's own template list filters by keyword.
 */
package org.jeecg.modules.appTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * App templates of 077_modules: records, the user's status counts, and comments that set a
 * template's rate and likes (through 077's and 075's comment routes).
 */
class AppTemplateTest extends ServerTestBase {

    /**
     * Adds the admin token and returns the body decoded as UTF-8. The HTTP status is not checked,
     * so failures show up in the parsed JSON.
     */
    private String call(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * The body map is serialized with fastjson and sent as JSON.
     */
    private JSONObject post(String path, Object body) throws Exception {
        return JSON.parseObject(call(request(HttpMethod.POST, path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body))));
    }

    /**
     * params are name/value pairs that become query parameters.
     */
    private JSONObject get(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = request(HttpMethod.GET, path);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return JSON.parseObject(call(request));
    }

    /**
     * Returns the first record whose title matches the keyword, or null when none does. The random
     * titles make that record the test's own.
     */
    private JSONObject template(String title) throws Exception {
        JSONArray records = get("/appTemplate/lowAppTemplate/list", "keyword", title).getJSONObject("result").getJSONArray("records");
        return records.isEmpty() ? null : records.getJSONObject(0);
    }

    @Test
    void templatesAreKeptAndCountedByStatus() throws Exception {
        // The baseline is read first, so the count checks hold whatever templates already exist.
        int passed = get("/appTemplate/lowAppTemplate/getStatusCount").getJSONObject("result").getIntValue("pass");
        String title = "模版" + UUID.randomUUID().toString().substring(0, 8);
        // Status 2 counts as pass, which raises the count by one.
        post("/appTemplate/lowAppTemplate/add", Map.of("title", title, "status", 2, "createBy", ADMIN));
        String id = template(title).getString("id");
        assertEquals(passed + 1, get("/appTemplate/lowAppTemplate/getStatusCount").getJSONObject("result").getIntValue("pass"));

        // Editing the status to -1 takes the template out of pass, so the count falls back to the
        // baseline.
        post("/appTemplate/lowAppTemplate/edit", Map.of("id", id, "subTitle", "副标题", "status", -1));
        assertEquals("副标题", get("/appTemplate/lowAppTemplate/queryById", "id", id).getJSONObject("result").getString("subTitle"));
        assertEquals(passed, get("/appTemplate/lowAppTemplate/getStatusCount").getJSONObject("result").getIntValue("pass"));
        // After the delete, the keyword search finds nothing.
        call(request(HttpMethod.DELETE, "/appTemplate/lowAppTemplate/delete").param("id", id));
        assertEquals(null, template(title));
    }

    @Test
    void commentsSetTheTemplatesRateAndLikes() throws Exception {
        String title = "模版" + UUID.randomUUID().toString().substring(0, 8);
        post("/appTemplate/lowAppTemplate/add", Map.of("title", title, "status", 2, "createBy", ADMIN));
        String id = template(title).getString("id");
        // User "a" rates 5 and likes the template. The admin then rates 2 through the other route,
        // without a like.
        post("/appTemplate/lowAppTemplateComment/add", Map.of("templateId", id, "rate", 5, "izLike", 1, "createBy", "a"));
        // the low-code store's comment route (075_modules) over the same service
        post("/low/lowapp/template/comment/add", Map.of("templateId", id, "rate", 2, "createBy", ADMIN));

        JSONObject rated = get("/appTemplate/lowAppTemplate/queryById", "id", id).getJSONObject("result");
        // Two comments rated 5 and 2 average 3.5, which the template reports as 4.
        assertEquals(4, rated.getIntValue("rate"));
        assertEquals(2, rated.getIntValue("rateNum"));
        // Only the first comment has izLike set, so there is one like.
        assertEquals(1, rated.getIntValue("likeNum"));
        // the user's own comment among the template's comments, on both routes
        for (String route : new String[] {"/appTemplate/lowAppTemplateComment", "/low/lowapp/template/comment"}) {
            JSONObject mine = get(route + "/queryMyComment", "templateId", id).getJSONObject("result");
            assertEquals(2, mine.getIntValue("rate"));
            assertEquals(0, mine.getIntValue("delFlag"));
        }
    }

    @Test
    void myTemplatesAreFoundByKeyword() throws Exception {
        String title = "模版" + UUID.randomUUID().toString().substring(0, 8);
        post("/appTemplate/lowAppTemplate/add", Map.of("title", title, "createBy", ADMIN));
        // The second template has the same creator but does not contain the random title, so only
        // the keyword keeps it out of the result.
        post("/appTemplate/lowAppTemplate/add", Map.of("title", "其他", "createBy", ADMIN));
        JSONArray mine = get("/appTemplate/lowAppTemplate/queryMyList", "keyword", title).getJSONObject("result").getJSONArray("records");
        assertEquals(1, mine.size());
        assertEquals(title, mine.getJSONObject(0).getString("title"));
    }
}
