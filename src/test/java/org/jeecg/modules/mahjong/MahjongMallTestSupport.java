package org.jeecg.modules.mahjong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calls of the mahjong and mall tests: each request carries the log-in token of the user it is
 * made for, and answers the parsed Result.
 */
public abstract class MahjongMallTestSupport extends ServerTestBase {

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /** The token the calls carry: the admin's, until a test logs in as a user of its own. */
    protected String token;

    @BeforeEach
    void logInAsAdmin() {
        token = adminToken();
    }

    /** A user that this test alone uses; the calls that follow carry its token. */
    protected String logInAsNewUser() {
        String id = newId();
        String username = "u" + id.substring(0, 12);
        jdbcTemplate.update("insert into sys_user (id, username, nickname, password, status, del_flag) values (?, ?, ?, ?, 1, 0)",
                id, username, username, "secret" + id);
        token = cacheToken(JwtUtil.sign(username, "secret" + id));
        return id;
    }

    protected static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        request.header("X-Access-Token", token);
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        String answer = mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return objectMapper.readTree(answer);
    }

    protected JsonNode getOk(String url) throws Exception {
        return ok(call(get(url), null));
    }

    protected JsonNode postOk(String url, Object body) throws Exception {
        return ok(call(post(url), body));
    }

    protected JsonNode putOk(String url, Object body) throws Exception {
        return ok(call(put(url), body));
    }

    protected JsonNode deleteOk(String url) throws Exception {
        return ok(call(delete(url), null));
    }

    /**
     * Exports the rows the query selects and imports the workbook again over the server's port (a
     * multipart upload as a browser sends it): the rows are then there twice.
     */
    protected void exportAndImport(String base, String query) throws Exception {
        byte[] workbook = mockMvc.perform(get(base + "/exportXls?" + query).header("X-Access-Token", token))
                .andReturn().getResponse().getContentAsByteArray();
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(workbook) {
            @Override
            public String getFilename() {
                return "rows.xls";
            }
        });
        String answer = new RestTemplate().postForObject("http://127.0.0.1:" + port + base + "/importExcel",
                new HttpEntity<>(form, headers), String.class);
        ok(objectMapper.readTree(answer));
    }

    /** The call is refused with this message. */
    protected void refused(MockHttpServletRequestBuilder request, Object body, String message) throws Exception {
        JsonNode answer = call(request, body);
        assertFalse(answer.path("success").asBoolean(), answer.toString());
        assertEquals(message, answer.path("message").asText());
    }

    protected static JsonNode ok(JsonNode answer) {
        assertTrue(answer.path("success").asBoolean(), answer.toString());
        return answer.path("result");
    }
}
