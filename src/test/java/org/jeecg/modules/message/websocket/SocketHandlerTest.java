/*
 * Opens three sockets against the running server: two under one user's keys and one under a
 * different key. It sends that user a message through sysBaseAPI and checks that the text arrives
 * on the user's plain and _app sockets and not on the third.
 */
package org.jeecg.modules.message.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket.Listener;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;

/**
 * A user's message (sysBaseAPI.sendWebSocketMsg) goes through Redis to SocketHandler and reaches
 * that user's socket and app socket, not another user's.
 */
class SocketHandlerTest extends ServerTestBase {

    /**
     * The listener queues each text frame and then asks for one more, since the JDK client
     * delivers nothing further until request is called; join blocks until the handshake completes.
     */
    private java.net.http.WebSocket connect(String key, BlockingQueue<String> received) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket/" + key), new Listener() {
                    @Override
                    public CompletionStage<?> onText(java.net.http.WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).join();
    }

    @Test
    void userMessageReachesTheUsersSocketsOnly() throws Exception {
        String user = "u" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> web = new LinkedBlockingQueue<>();
        BlockingQueue<String> app = new LinkedBlockingQueue<>();
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        java.net.http.WebSocket s1 = connect(user, web);
        java.net.http.WebSocket s2 = connect(user + "_app", app);
        // This key differs from the user's only by a leading o, so it must not receive the user's
        // message.
        java.net.http.WebSocket s3 = connect("o" + user, other);

        sysBaseAPI.sendWebSocketMsg(new String[]{user}, "paySuccess");

        // The command arrives wrapped as JSON under cmd; each wanted message gets up to 10
        // seconds, and the other socket gets 1 second to show it received nothing.
        assertEquals("{\"cmd\":\"paySuccess\"}", web.poll(10, TimeUnit.SECONDS));
        assertEquals("{\"cmd\":\"paySuccess\"}", app.poll(10, TimeUnit.SECONDS));
        assertNull(other.poll(1, TimeUnit.SECONDS));
        // Each socket is closed normally, and the test waits for every close to be sent.
        for (java.net.http.WebSocket s : new java.net.http.WebSocket[]{s1, s2, s3}) {
            s.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
