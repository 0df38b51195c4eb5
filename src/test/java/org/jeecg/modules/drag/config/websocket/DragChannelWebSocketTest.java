/*
 * Opens a real WebSocket with the JDK client on the running server's port. It checks that the
 * first message is a JSON greeting whose event is "connect", and that a plain "ping" comes back
 * unchanged.
 */
package org.jeecg.modules.drag.config.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocket.Listener;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/** The dashboards' data channel (/dragChannelSocket/{token}): a connection is greeted, a ping comes back through Redis. */
class DragChannelWebSocketTest extends ServerTestBase {

    @Test
    void aChannelIsGreetedAndAnswersItsPing() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The last path segment is the token. A random eight-character suffix keeps this
        // connection apart from others.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/dragChannelSocket/t" + UUID.randomUUID().toString().substring(0, 8)),
                        new Listener() {
                            @Override
                            public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last) {
                                received.add(data.toString());
                                // The JDK WebSocket delivers one message per request. Without
                                // asking for the next one, the echo after the greeting would never
                                // arrive.
                                s.request(1);
                                return null;
                            }
                        }).join();
        // poll waits up to ten seconds. On a timeout it returns null, and parsing null fails the
        // assertion.
        assertEquals("connect", JSONObject.parseObject(received.poll(10, TimeUnit.SECONDS)).getString("event"));
        socket.sendText("ping", true).join();
        assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
