package org.jeecg.modules.openApi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Function;

/** The warehouse system of the order push tests that read what was pushed: it records each pushed order and its token, and answers as given; the plans point at it. */
final class OrderPushWarehouse {

    private OrderPushWarehouse() {
    }

    static HttpServer start(JdbcTemplate jdbc, long n, String planCode, String path, String planId, Timestamp lastTime,
                            List<JSONObject> pushed, List<String> auth, Function<JSONObject, String> answer) throws IOException {
        HttpServer wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wms.createContext("/token", ex -> reply(ex, "{\"access_token\":\"T1\"}"));
        wms.createContext(path, ex -> {
            auth.add(ex.getRequestHeaders().getFirst("Authorization"));
            JSONObject order = JSONArray.parseArray(JSONObject.parseObject(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getString("payload")).getJSONObject(0);
            pushed.add(order);
            reply(ex, answer.apply(order));
        });
        wms.start();
        plans(jdbc, n, planCode, "http://127.0.0.1:" + wms.getAddress().getPort(), "/token", path, planId, lastTime);
        return wms;
    }

    /** Points the token plan and the order plan (account one:001) at the warehouse system on host. */
    static void plans(JdbcTemplate jdbc, long n, String planCode, String host, String tokenPath, String path, String planId, Timestamp lastTime) {
        jdbc.update("DELETE FROM dxp_data_plan WHERE code IN ('senYu_token', ?)", planCode);
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url) VALUES (?,?,?,?)", "T" + n, "senYu_token", host, tokenPath);
        jdbc.update("INSERT INTO dxp_data_plan (id, code, item_ip, item_url, pk_org, last_time) VALUES (?,?,?,?,?,?)",
                planId, planCode, host, path, "one:001", lastTime);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
