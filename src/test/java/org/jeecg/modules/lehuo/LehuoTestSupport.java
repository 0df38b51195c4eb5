/*
 * Shares the request plumbing of the lehuo tests. call sends a MockMvc request with the admin
 * token and parses the UTF-8 body as JSON, json adds a JSON body, and ok asserts that the answer
 * reports success. tag and obj build unique names and insertion-ordered request bodies.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Calls of the lehuo routes as the admin, answers read as JSON. */
public abstract class LehuoTestSupport extends ServerTestBase {

    /**
     * The HTTP status is not checked; a failure shows only through the body's success field.
     */
    protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /** the answer of a call that must succeed */
    protected JSONObject ok(JSONObject answer) {
        // The whole answer is the failure message, so the server's error text appears in the test
        // report.
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
        return answer;
    }

    protected static String tag() {
        // "T" plus the first 12 hex digits of a random UUID, unique enough to keep test rows
        // apart.
        return "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException and a
     * key that is not a String throws ClassCastException.
     */
    protected static JSONObject obj(Object... keysAndValues) {
        // true makes fastjson keep insertion order, so the body is serialised in the order
        // written.
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }
}
