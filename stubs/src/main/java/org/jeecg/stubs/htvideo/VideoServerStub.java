package org.jeecg.stubs.htvideo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * STAND-IN for the two outside servers of 048_htvideo, which cannot be had here: the video
 * platform's admin API (ht.apiPath, answers {code: 10000, msg, data}) and the domain monitor
 * (ht.monitorPath, /api/detect/*, answers {code: 200, msg, data}). It keeps what it is sent in
 * memory: addX stores a row, editX, modifyX, setX and replaceX change it, deleteX removes it, queryX and
 * searchX list the rows (filtered by the fields sent, paged from 0). It listens on 127.0.0.1 at
 * ht.stub-port (0: a free port, which is then written back into ht.stub-port; below 0: not started).
 */
public class VideoServerStub implements EnvironmentPostProcessor {

    private static HttpServer server;
    private static final Map<String, List<JSONObject>> STORES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> MONITOR = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** list keys of the replies where they are not the resource's name followed by List */
    private static final Map<String, String> LIST_KEYS = Map.of("appAdv", "advList", "h5Adv", "advList",
            "videoFeedback", "feedbackList", "yBConsume", "ybConsumeResponseList", "dailyStatData", "dailyStatList",
            "aiToolInfo", "aiToolStatList", "jinBiRecord", "recordList");
    private static final List<String> VERBS = List.of("query", "search", "add", "edit", "modify", "set", "replace", "delete");

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        Integer port = env.getProperty("ht.stub-port", Integer.class, -1);
        if (port < 0) {
            return;
        }
        env.getPropertySources().addFirst(new MapPropertySource("htVideoServerStub",
                Collections.singletonMap("ht.stub-port", start(port))));
    }

    static synchronized int start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("video server stand-in cannot listen on port " + port, e);
            }
            server.createContext("/", VideoServerStub::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    body.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            reply = path.startsWith("/api/detect/") ? monitor(path.substring(12), body) : admin(path.substring(path.lastIndexOf('/') + 1), body);
        } catch (RuntimeException e) {
            reply = answer(50000, e.getMessage(), null);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return json;
    }

    /** The domain monitor: groups and domains, each domain once. */
    private static JSONObject monitor(String op, JSONObject body) {
        String domain = body.getString("domainName");
        switch (op) {
            case "domains":
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject d : MONITOR.values()) {
                    if (body.getString("groupName") == null || body.getString("groupName").equals(d.getString("groupName"))) {
                        list.add(d);
                    }
                }
                return answer(200, "ok", list);
            case "groupCreate":
                return answer(200, "ok", body.getString("groupName"));
            case "domainCreate":
                if (MONITOR.containsKey(domain)) {
                    return answer(409, "domain exists", null);
                }
                JSONObject row = new JSONObject();
                row.put("domainName", domain);
                row.put("groupName", body.getString("groupName"));
                row.put("remark", body.getString("remark"));
                row.put("telegramGroupId", body.getString("telegramGroupId"));
                row.put("status", 1);
                row.put("httpStatus", "200");
                row.put("nodeCount", 1);
                row.put("nodeAvailableCount", 1);
                MONITOR.put(domain, row);
                return answer(200, "ok", row);
            case "domainDel":
                return MONITOR.remove(domain) == null ? answer(404, "no such domain", null) : answer(200, "ok", null);
            default:
                return answer(404, "no such api", null);
        }
    }

    /** The video platform's admin API. */
    private static JSONObject admin(String op, JSONObject body) {
        body.remove("loginName");
        String verb = VERBS.stream().filter(op::startsWith).findFirst().orElse("query");
        String resource = op.startsWith(verb) ? op.substring(verb.length()) : op;
        resource = resource.endsWith("List") ? resource.substring(0, resource.length() - 4) : resource;
        resource = resource.isEmpty() ? op : Character.toLowerCase(resource.charAt(0)) + resource.substring(1);
        List<JSONObject> rows = STORES.computeIfAbsent(resource, k -> Collections.synchronizedList(new ArrayList<>()));
        switch (verb) {
            case "add":
                JSONObject row = new JSONObject(new LinkedHashMap<>(body));
                if (row.get("id") == null) {
                    row.put("id", IDS.incrementAndGet());
                }
                rows.add(row);
                return answer(10000, "ok", row);
            case "delete":
                boolean removed = false;
                String resourceName = resource;
                for (List<JSONObject> store : STORES.values()) {
                    removed |= store.removeIf(r -> matches(r, body, keyOf(body, resourceName)));
                }
                return removed ? answer(10000, "ok", null) : answer(40004, "记录不存在", null);
            case "query":
            case "search":
                int pageNo = body.getIntValue("pageNo");
                int pageSize = body.containsKey("pageSize") ? body.getIntValue("pageSize") : 10;
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject r : new ArrayList<>(rows)) {
                    if (body.entrySet().stream().allMatch(e -> e.getKey().startsWith("page") || e.getValue() == null
                            || !r.containsKey(e.getKey()) || String.valueOf(e.getValue()).equals(String.valueOf(r.get(e.getKey()))))) {
                        found.add(r);
                    }
                }
                JSONObject data = new JSONObject();
                data.put(LIST_KEYS.getOrDefault(resource, resource + "List"),
                        new JSONArray(new ArrayList<>(found.subList(Math.min(pageNo * pageSize, found.size()), Math.min((pageNo + 1) * pageSize, found.size())))));
                data.put("total", found.size());
                return answer(10000, "ok", data);
            default:
                String key = keyOf(body, resource);
                if (body.get(key) == null) {
                    rows.add(new JSONObject(new LinkedHashMap<>(body)));
                    return answer(10000, "ok", null);
                }
                for (JSONObject r : rows) {
                    if (matches(r, body, key)) {
                        r.putAll(body);
                        return answer(10000, "ok", r);
                    }
                }
                return answer(40004, "记录不存在", null);
        }
    }

    /** The row's key: id, else the field named after the resource (advId of appAdv), else the first field ending in Id. */
    private static String keyOf(JSONObject body, String resource) {
        if (body.containsKey("id")) {
            return "id";
        }
        return body.keySet().stream().filter(k -> k.endsWith("Id") && resource.toLowerCase().endsWith(k.substring(0, k.length() - 2).toLowerCase()))
                .findFirst().orElse(body.keySet().stream().filter(k -> k.endsWith("Id")).findFirst().orElse("id"));
    }

    private static boolean matches(JSONObject row, JSONObject body, String key) {
        return body.get(key) != null && String.valueOf(body.get(key)).equals(String.valueOf(row.get(key)));
    }
}
