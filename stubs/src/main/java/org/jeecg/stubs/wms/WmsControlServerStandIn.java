// Stands in for the warehouse control server (WMS/WCS) that the pad services call through the
// feign clients org.jeecg.modules.pad.api.WmsApi and WmsSoApi. That server commands the warehouse
// machines and is not rebuilt: this plain stand-in answers the routes the program calls, from what
// it was sent, on the stock tables of this program's database (the tables of wms-db).
package org.jeecg.stubs.wms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Started with the server when {@code feign.wms.stand-in=true}, on {@code feign.wms.port}; tests
 * start one themselves with {@link #start(int, DataSource)}.
 */
@Component
@ConditionalOnProperty(name = "feign.wms.stand-in", havingValue = "true")
public class WmsControlServerStandIn {

    private final ObjectMapper json = new ObjectMapper();
    private final JdbcTemplate jdbc;
    private final HttpServer server;

    public WmsControlServerStandIn(@Value("${feign.wms.port}") int port, DataSource dataSource) throws IOException {
        this.jdbc = new JdbcTemplate(dataSource);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WmsControlServerStandIn start(int port, DataSource dataSource) throws IOException {
        return new WmsControlServerStandIn(port, dataSource);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @PreDestroy
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> reply;
        try {
            JsonNode body = json.readTree(exchange.getRequestBody().readAllBytes());
            reply = route(path, body == null || body.isMissingNode() ? json.createObjectNode() : body);
        } catch (RuntimeException e) {
            reply = reply(500, e.getMessage(), null);
        }
        byte[] out = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Map<String, Object> route(String path, JsonNode body) {
        if (path.endsWith("/pda/api/createOutTask")) {
            String box = body.path("box").asText();
            String fromLoc = body.path("fromLoc").asText("");
            Integer stock = jdbc.queryForObject("SELECT COUNT(*) FROM wms_stock_loc_sku WHERE (box_code = ? OR pallet_code = ?)"
                    + " AND (? = '' OR loc_code = ?)", Integer.class, box, box, fromLoc, fromLoc);
            if (stock == 0) {
                return reply(500, "容器" + box + "不在库位" + fromLoc, null);
            }
            return moveOut("OUT", box, fromLoc, body);
        }
        if (path.endsWith("/pda/api/createEmptyOutTask")) {
            List<Map<String, Object>> empty = jdbc.queryForList("SELECT pallet_code, loc_code FROM wms_pallet p WHERE"
                    + " NOT EXISTS (SELECT 1 FROM wms_stock_loc_sku s WHERE s.pallet_code = p.pallet_code)"
                    + " AND (loc_code IS NULL OR loc_code <> ?) ORDER BY pallet_code LIMIT 1", body.path("toLoc").asText());
            if (empty.isEmpty()) {
                return reply(500, "无空托盘", null);
            }
            return moveOut("EMPTY_OUT", (String) empty.get(0).get("pallet_code"), (String) empty.get(0).get("loc_code"), body);
        }
        if (path.endsWith("/pda/api/bindPallet")) {
            String pallet = body.path("palletCode").asText();
            List<String> locs = jdbc.queryForList("SELECT loc_code FROM wms_pallet WHERE pallet_code = ?", String.class, pallet);
            if (locs.isEmpty()) {
                return reply(500, "托盘" + pallet + "不存在", null);
            }
            int bound = 0;
            for (JsonNode box : body.path("boxCodeList")) {
                bound += jdbc.update("UPDATE wms_stock_loc_sku SET pallet_code = ?, loc_code = ? WHERE box_code = ?",
                        pallet, locs.get(0), box.asText());
            }
            return bound == 0 ? reply(500, "箱码无库存", null) : reply(200, "绑定成功", bound);
        }
        if (path.contains("/xh/so/listRestPick/")) {
            String pallet = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Map<String, Object>> boxes = new LinkedHashMap<>();
            for (Map<String, Object> row : jdbc.queryForList("SELECT box_code, sku, goods_name, qty FROM wms_stock_loc_sku"
                    + " WHERE pallet_code = ? ORDER BY box_code, sku", pallet)) {
                Map<String, Object> box = boxes.computeIfAbsent((String) row.get("box_code"), code -> entries(
                        "boxCode", code, "goodsList", new ArrayList<>()));
                ((List<Object>) box.get("goodsList")).add(entries("sku", row.get("sku"), "goodsName", row.get("goods_name"), "qty", row.get("qty")));
            }
            return reply(200, "ok", Map.of("boxInfoList", boxes.values()));
        }
        if (path.endsWith("/pda/api/updateTaskStatus") || path.endsWith("/pda/api/retryTaskToWcs")) {
            String status = body.hasNonNull("taskStatus") ? body.get("taskStatus").asText() : "SENT";
            int rows = jdbc.update("UPDATE wms_task_item SET task_status = ? WHERE id = ?", status, body.path("taskId").asText());
            return rows == 0 ? reply(500, "任务不存在", null) : reply(200, "ok", null);
        }
        return reply(404, "no route " + path, null);
    }

    /** The container leaves its location for the target; the finished task is recorded. */
    private Map<String, Object> moveOut(String type, String container, String fromLoc, JsonNode body) {
        String toLoc = body.path("toLoc").asText();
        jdbc.update("UPDATE wms_stock_loc_sku SET loc_code = ? WHERE box_code = ? OR pallet_code = ?", toLoc, container, container);
        jdbc.update("UPDATE wms_pallet SET loc_code = ? WHERE pallet_code = ?", toLoc, container);
        String taskId = UUID.randomUUID().toString().replace("-", "");
        jdbc.update("INSERT INTO wms_task_item (id, task_type, container_code, from_loc, to_loc, task_status, user_name)"
                + " VALUES (?, ?, ?, ?, ?, 'FINISH', ?)", taskId, type, container, fromLoc, toLoc, body.path("user").asText());
        return reply(200, "任务已创建", taskId);
    }

    /** The pairs given as a map in their order; unlike Map.of it takes a row's empty (null) columns. */
    private static Map<String, Object> entries(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }
}
