// Stands in for the two outside systems that the 006/009/012 trade documents are posted to: the
// warehouse system (its token service and the order, shipping details and packing list pushes that
// InterfaceConnUtils.doPostToBearer sends to the addresses of the dxp_data_plan rows) and the ERP's
// U8Server API (InterfaceConnUtils.doPost at u8server.url). Neither is rebuilt: this plain stand-in
// answers what the callers read, computed from what they send; it keeps nothing but its tokens.
package org.jeecg.stubs.senyu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Started with the server when {@code senyu.stand-in=true}, on {@code senyu.port}; tests start one
 * themselves with {@link #start(int)}. Routes: {@code /wms/token}, {@code /wms/order} (outsourcing
 * and purchase orders), {@code /wms/shipping}, {@code /wms/packing} and
 * {@code /api/U8Server/purchasein_import}, {@code transvouch_import}, {@code materialout_import}.
 */
@Component
@ConditionalOnProperty(name = "senyu.stand-in", havingValue = "true")
public class WarehouseErpStandIn {

    private final ObjectMapper json = new ObjectMapper();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public WarehouseErpStandIn(@Value("${senyu.port}") int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WarehouseErpStandIn start(int port) throws IOException {
        return new WarehouseErpStandIn(port);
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
        byte[] in = exchange.getRequestBody().readAllBytes();
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Object reply;
        int status = 200;
        try {
            if (path.equals("/wms/token")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                reply = Map.of("access_token", token);
            } else if (path.startsWith("/wms/") && !tokens.contains(bearer.substring(bearer.indexOf(' ') + 1))) {
                status = 401;
                reply = Map.of("error", "invalid_token");
            } else if (path.equals("/wms/order")) {
                reply = Map.of("payload", order(json.readTree(json.readTree(in).path("payload").asText()).path(0)));
            } else if (path.equals("/wms/shipping") || path.equals("/wms/packing")) {
                reply = Map.of("payload", packing(json.readTree(json.readTree(in).path("payload").asText())));
            } else if (path.matches("/api/U8Server/(purchasein|transvouch|materialout)_import")) {
                List<Object> answers = new ArrayList<>();
                for (JsonNode voucher : json.readTree(in)) {
                    String lacks = voucherLacks(voucher);
                    answers.add(lacks == null ? Map.of("Result", "T", "Description", voucher.path("CVOUCHCODE").asText() + " 已导入")
                            : Map.of("Result", "F", "Description", lacks));
                }
                reply = answers;
            } else {
                status = 404;
                reply = Map.of("error", "no route " + path);
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            reply = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] out = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** An order is taken when it names its supplier and has lines with item and quantity; the answer names it by its numbers. */
    private Map<String, Object> order(JsonNode order) {
        String lacks = blank(order, "supplierNumber") ? "缺少供应商编码" : order.path("poLineList").size() == 0 ? "缺少订单行" : null;
        for (JsonNode line : order.path("poLineList")) {
            if (lacks == null && (blank(line, "customerItemCode") || blank(line, "customerDemandQty"))) {
                lacks = "第" + line.path("poLineNum").asText() + "行缺少物料或数量";
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", lacks == null ? "S" : "E");
        answer.put("message", lacks == null ? "已接收" : lacks);
        answer.put("moId", order.path("moId").asText());
        answer.put("accId", order.path("accId").asText());
        answer.put("type", order.path("poType").asText());
        answer.put("poNum", order.path("poNum").asText());
        answer.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return answer;
    }

    /** Packing documents (one entry a line for shipping details, a list of lines for packing lists) need their numbers and lines. */
    private Map<String, Object> packing(JsonNode documents) {
        Set<String> numbers = new LinkedHashSet<>();
        int lines = 0;
        String lacks = documents.size() == 0 ? "没有单据" : null;
        for (JsonNode document : documents) {
            String number = document.path("packingHeaderNum").asText();
            numbers.add(number);
            JsonNode given = document.path("lines");
            if (lacks == null && blank(document, "packingHeaderNum")) {
                lacks = "缺少装箱单号";
            } else if (lacks == null && given.size() == 0) {
                lacks = number + " 缺少明细行";
            }
            for (JsonNode line : given.isObject() ? json.createArrayNode().add(given) : given) {
                lines++;
                if (lacks == null && blank(line, "packingLineNum")) {
                    lacks = number + " 第" + lines + "行缺少行号";
                }
            }
        }
        return Map.of("code", lacks == null ? "S" : "E", "message", lacks == null ? String.join(",", numbers) + " 已接收 " + lines + " 行" : lacks);
    }

    /** What an ERP voucher needs: its account, number, warehouse (or both of a transfer) and lines with item and quantity. */
    private static String voucherLacks(JsonNode voucher) {
        if (blank(voucher, "CACCID") || blank(voucher, "CVOUCHCODE")) {
            return "缺少账套或单据号";
        }
        if (blank(voucher, "CWHCODE") && (blank(voucher, "COWHCODE") || blank(voucher, "CIWHCODE"))) {
            return voucher.path("CVOUCHCODE").asText() + " 缺少仓库";
        }
        if (voucher.path("DETAILList").size() == 0) {
            return voucher.path("CVOUCHCODE").asText() + " 缺少表体";
        }
        int row = 1;
        for (JsonNode line : voucher.path("DETAILList")) {
            if (blank(line, "CINVCODE") || blank(line, "IQUANTITY")) {
                return voucher.path("CVOUCHCODE").asText() + " 第" + row + "行缺少存货或数量";
            }
            row++;
        }
        return null;
    }

    private static boolean blank(JsonNode node, String field) {
        return node.path(field).isMissingNode() || node.path(field).isNull() || node.path(field).asText().isEmpty();
    }
}
