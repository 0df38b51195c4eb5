/*
 * Exercises the /act/api/hello test route with GET, POST and DELETE over the JDK HTTP client,
 * against the running port and without a token. Each test checks the result object of the JSON
 * answer.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/** The test routes an API node of a simple flow is tried against, called without a log-in. */
class MiniFlowApiControllerTest extends ServerTestBase {

    /**
     * query is appended to the path unchanged and must start with ? when present. A null body
     * sends no body. Returns the answer's result field.
     */
    private JSONObject call(String method, String query, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/act/api/hello" + query))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return JSONObject.parseObject(answer).getJSONObject("result");
    }

    @Test
    void getReturnsNamedRecords() throws Exception {
        JSONObject result = call("GET", "?name=node&count=2", null);
        assertEquals(2, result.getIntValue("total"));
        // Names are the name parameter followed by a 1-based index, so the second record is
        // node_2.
        assertEquals("node_2", result.getJSONArray("records").getJSONObject(1).getString("name"));
    }

    /** The record count is kept between 1 and 20. */
    @Test
    void countIsClamped() throws Exception {
        // 50 is cut down to 20, and 0 is raised to 1.
        assertEquals(20, call("GET", "?count=50", null).getJSONArray("records").size());
        assertEquals(1, call("GET", "?count=0", null).getJSONArray("records").size());
    }

    @Test
    void postEchoesTheInsertedName() throws Exception {
        assertEquals("Ann", call("POST", "", "{\"name\":\"Ann\"}").getJSONObject("inserted").getString("name"));
    }

    /** A delete without an id affects no row. */
    @Test
    void deleteWithoutIdAffectsNothing() throws Exception {
        assertEquals(0, call("DELETE", "", null).getIntValue("affectedRows"));
        // When an id is given, one row is reported as affected.
        assertEquals(1, call("DELETE", "?id=7", null).getIntValue("affectedRows"));
    }
}
