/*
 * Wraps Spring's RestTemplate for JSON calls. get and post fill in defaults, return only the reply
 * body, and reach the seven-argument request, which builds the URL, headers and body. A shared
 * RestTemplate serves calls without a timeout, while a timeout builds a new one for that call.
 * getBaseUrl reads the port and context path from the Spring environment, so it works only after
 * SpringContextUtils holds the context.
 */
package org.jeecg.common.util;

import com.alibaba.fastjson.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP calls to other services (JSON in, JSON out) and the address of this server.
 */
public class RestUtil {

    /**
     * Shared across threads and never reconfigured after construction.
     */
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    /** This server's own address: http://127.0.0.1:{server.port}{context-path}. */
    public static String getBaseUrl() {
        Environment env = SpringContextUtils.getApplicationContext().getEnvironment();
        String contextPath = env.getProperty("server.servlet.context-path", "");
        return "http://127.0.0.1:" + env.getProperty("server.port", "8080") + ("/".equals(contextPath) ? "" : contextPath);
    }

    public static JSONObject get(String url, JSONObject variables) {
        // getBody is null when the reply has no body.
        return request(url, HttpMethod.GET, null, variables, null, JSONObject.class).getBody();
    }

    public static JSONObject post(String url, JSONObject params) {
        return post(url, null, params);
    }

    public static JSONObject post(String url, JSONObject variables, Object params) {
        return request(url, HttpMethod.POST, null, variables, params, JSONObject.class).getBody();
    }

    public static <T> ResponseEntity<T> request(String url, HttpMethod method, HttpHeaders headers, JSONObject variables,
                                                Object params, Class<T> responseType) {
        return request(url, method, headers, variables, params, responseType, 0);
    }

    /**
     * Sends the request: variables go into the query string, params are the JSON body; a timeout
     * above 0 (milliseconds) limits connecting and reading.
     */
    public static <T> ResponseEntity<T> request(String url, HttpMethod method, HttpHeaders headers, JSONObject variables,
                                                Object params, Class<T> responseType, int timeout) {
        HttpHeaders h = headers == null ? new HttpHeaders() : headers;
        // When the caller's headers object has no content type, it is changed in place.
        if (h.getContentType() == null) {
            h.setContentType(MediaType.APPLICATION_JSON);
        }
        String query = asUrlVariables(variables);
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        // Maps, strings and null go out as they are; any other object is first turned into
        // fastjson's JSON tree so that it is written as JSON.
        Object body = params instanceof Map || params instanceof String || params == null ? params : JSONObject.toJSON(params);
        HttpEntity<Object> entity = new HttpEntity<>(body, h);
        RestTemplate template = REST_TEMPLATE;
        if (timeout > 0) {
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            factory.setConnectTimeout(timeout);
            factory.setReadTimeout(timeout);
            template = new RestTemplate(factory);
        }
        // Passing a URI rather than a String keeps RestTemplate from encoding the already-encoded
        // query a second time or expanding braces as template variables. Under the default error
        // handler, a 4xx or 5xx reply throws.
        return template.exchange(java.net.URI.create(fullUrl), method, entity, responseType);
    }

    /** a=1&b=2, values URL-encoded; empty for none. */
    public static String asUrlVariables(JSONObject variables) {
        if (variables == null || variables.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as empty, so {n:null} gives n=; URLEncoder writes a space as +,
            // so "a b" gives a+b.
            String value = e.getValue() == null ? "" : e.getValue().toString();
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
