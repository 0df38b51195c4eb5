/*
 * Opens real WebSockets on /websocket/drag/{chartId} and pushes data through the sendData route.
 * It checks that the pushed JSON reaches each socket of the named chart, with the data unchanged
 * as "result", and no socket of another chart.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocket.Listener;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/** Chart data pushed over /drag/websocket/sendData reaches that chart's socket only, through Redis. */
class DragWebSocketControllerTest extends ServerTestBase {

    /**
     * Connects one socket for the chart and collects every text message it receives in the given
     * queue. The join blocks until the handshake is done, so the push below cannot happen before
     * the connection exists.
     */
    private WebSocket connect(String chartId, BlockingQueue<String> received) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket/drag/" + chartId), new Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // Asks for the next message. Otherwise the JDK client stops after
                        // delivering the first one.
                        socket.request(1);
                        return null;
                    }
                }).join();
    }

    @Test
    void chartDataReachesItsChartOnly() throws Exception {
        // A random chart id keeps this test's sockets apart from other tests' sockets.
        String chart = "c" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> mine = new LinkedBlockingQueue<>();
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        WebSocket s1 = connect(chart, mine);
        // "o" + chart is a different id that begins with a different character. It shows that the
        // push goes only to the exact chart id.
        WebSocket s2 = connect("o" + chart, other);

        mockMvc.perform(post("/drag/websocket/sendData").header("X-Access-Token", adminToken())
                .param("chartId", chart).param("data", "[1,2]"));

        JSONObject pushed = JSONObject.parseObject(mine.poll(10, TimeUnit.SECONDS));
        assertEquals(chart, pushed.getString("chartId"));
        // The data parameter comes back as given, under "result".
        assertEquals("[1,2]", pushed.getString("result"));
        // One second with no message on the other chart's socket counts as nothing delivered.
        assertNull(other.poll(1, TimeUnit.SECONDS));
        for (WebSocket s : new WebSocket[]{s1, s2}) {
            s.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    @Test
    void chartDataReachesEveryViewerOfTheChart() throws Exception {
        String chart = "c" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        WebSocket s1 = connect(chart, first);
        // Two viewers of the same chart id.
        WebSocket s2 = connect(chart, second);

        mockMvc.perform(post("/drag/websocket/sendData").header("X-Access-Token", adminToken())
                .param("chartId", chart).param("data", "[3]"));

        // Each viewer gets its own copy of the push.
        for (BlockingQueue<String> received : List.of(first, second)) {
            assertEquals("[3]", JSONObject.parseObject(received.poll(10, TimeUnit.SECONDS)).getString("result"));
        }
        for (WebSocket s : new WebSocket[]{s1, s2}) {
            s.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
