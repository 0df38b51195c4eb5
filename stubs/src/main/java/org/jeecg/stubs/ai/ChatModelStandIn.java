package org.jeecg.stubs.ai;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * STAND-IN for an outside chat model (an OpenAI-compatible chat completions server), which can't be
 * had here. It listens on 127.0.0.1 at ai-model-stand-in.port (0: a free port, which is then written
 * back into that setting; below 0: not started), and jeecg.jmreport.ai.base-url points at it. To
 * POST /v1/chat/completions it answers one assistant message: the next reply given to
 * {@link #reply(String)}, else the text of the last message it was sent.
 */
public class ChatModelStandIn implements EnvironmentPostProcessor {

    private static HttpServer server;
    private static final Deque<String> REPLIES = new ConcurrentLinkedDeque<>();
    private static volatile JSONObject lastRequest;

    /** The next answer of the model. */
    public static void reply(String text) {
        REPLIES.add(text);
    }

    /** The last request body the model was sent. */
    public static JSONObject lastRequest() {
        return lastRequest;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
        Integer port = env.getProperty("ai-model-stand-in.port", Integer.class, -1);
        if (port < 0) {
            return;
        }
        env.getPropertySources().addFirst(new MapPropertySource("chatModelStandIn",
                Collections.singletonMap("ai-model-stand-in.port", start(port))));
    }

    static synchronized int start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("chat model stand-in cannot listen on port " + port, e);
            }
            server.createContext("/v1/chat/completions", ChatModelStandIn::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject request = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        lastRequest = request;
        JSONArray messages = request.getJSONArray("messages");
        String text = REPLIES.poll();
        if (text == null) {
            text = messages.getJSONObject(messages.size() - 1).getString("content");
        }
        JSONObject reply = new JSONObject(true);
        reply.put("object", "chat.completion");
        reply.put("model", request.getString("model"));
        reply.put("choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                "message", Map.of("role", "assistant", "content", text))));
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
