/*
 * Drives the chat socket /eoaSocket/{userId} with real WebSocket clients that queue every text
 * frame they receive. Messages are raw JSON frames built by chatMessage, and the tests check
 * delivery on the partner's queue. Storage is checked through the chat-log HTTP endpoint or, for
 * an offline partner, by polling the offline-message table. Each test closes its sockets normally
 * at the end.
 */
package org.jeecg.modules.eoa.im.scoket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The chat socket /eoaSocket/{userId}: a message sent over it is stored and delivered to the
 * partner's socket; for a partner who is not connected it is kept as an offline message. A message
 * whose sender is not the connection's user is dropped.
 */
class EoaChatSocketTest extends ServerTestBase {

    /** the seeded admin (sql/core_system.sql) */
    private static final String ADMIN_ID = "e7c735f7039c22495ee101b1f4784407";

    @Autowired
    private IEoaChatOffMessageService offMessageService;

    /**
     * Opens a socket for the user, and after each text frame the listener queues the data and
     * requests one more message.
     */
    private WebSocket connect(String userId, BlockingQueue<String> received) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/eoaSocket/" + userId), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).join();
    }

    /**
     * mine holds the sender id and the content, and to holds the partner id with type friend; the
     * content is inserted as is, so the test texts contain no quotes.
     */
    private static String chatMessage(String from, String to, String content) {
        return "{\"type\":\"chatMessage\",\"data\":{\"mine\":{\"id\":\"" + from + "\",\"username\":\"tester\",\"content\":\""
                + content + "\"},\"to\":{\"id\":\"" + to + "\",\"type\":\"friend\"}}}";
    }

    @Test
    void messageIsStoredAndDeliveredToTheConnectedPartner() throws Exception {
        String alice = "a" + UUID.randomUUID().toString().substring(0, 8);
        String bob = "b" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> atBob = new LinkedBlockingQueue<>();
        // Alice's incoming frames are not checked, so her queue is discarded.
        WebSocket aliceSocket = connect(alice, new LinkedBlockingQueue<>());
        WebSocket bobSocket = connect(bob, atBob);

        aliceSocket.sendText(chatMessage(alice, bob, "hello bob"), true).join();

        // Waits up to 10 seconds for the first frame at bob.
        String delivered = atBob.poll(10, TimeUnit.SECONDS);
        assertTrue(delivered != null && delivered.contains("hello bob"), "delivered: " + delivered);
        // The stored conversation between alice and bob holds exactly this one message, with alice
        // as its sender.
        String body = mockMvc.perform(get("/eoa/im/api/queryChatLogList").header("X-Access-Token", adminToken())
                        .param("type", "friend").param("userId", alice).param("id", bob))
                .andReturn().getResponse().getContentAsString();
        JSONArray records = JSON.parseObject(body).getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size(), body);
        JSONObject stored = records.getJSONObject(0);
        assertEquals("hello bob", stored.getString("msgData"));
        assertEquals(alice, stored.getString("msgFrom"));
        aliceSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        bobSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void messageNamingAnotherSenderIsNeitherStoredNorDelivered() throws Exception {
        String alice = "a" + UUID.randomUUID().toString().substring(0, 8);
        String bob = "b" + UUID.randomUUID().toString().substring(0, 8);
        String dave = "d" + UUID.randomUUID().toString().substring(0, 8);
        BlockingQueue<String> atBob = new LinkedBlockingQueue<>();
        WebSocket aliceSocket = connect(alice, new LinkedBlockingQueue<>());
        WebSocket bobSocket = connect(bob, atBob);

        // The forged frame names dave as sender on alice's connection; because a genuine frame
        // follows it, the first frame bob receives shows whether the forged one was dropped.
        aliceSocket.sendText(chatMessage(dave, bob, "from dave"), true).join();
        aliceSocket.sendText(chatMessage(alice, bob, "from alice"), true).join();

        String delivered = atBob.poll(10, TimeUnit.SECONDS);
        assertTrue(delivered != null && delivered.contains("from alice"), "delivered: " + delivered);
        // No stored conversation may exist between dave and bob.
        String body = mockMvc.perform(get("/eoa/im/api/queryChatLogList").header("X-Access-Token", adminToken())
                        .param("type", "friend").param("userId", dave).param("id", bob))
                .andReturn().getResponse().getContentAsString();
        assertEquals(0, JSON.parseObject(body).getJSONObject("result").getJSONArray("records").size(), body);
        aliceSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        bobSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void messageToAnOfflineUserIsKeptAsOfflineMessage() throws Exception {
        String carol = "c" + UUID.randomUUID().toString().substring(0, 8);
        WebSocket socket = connect(carol, new LinkedBlockingQueue<>());
        // The admin has no socket open in this test, so the message goes to the offline table.
        socket.sendText(chatMessage(carol, ADMIN_ID, "are you there"), true).join();

        LambdaQueryWrapper<EoaChatOffMessage> query = new LambdaQueryWrapper<EoaChatOffMessage>()
                .eq(EoaChatOffMessage::getMsgFrom, carol).eq(EoaChatOffMessage::getMsgTo, ADMIN_ID);
        // The send returns before the offline row is known to exist, so the table is polled every
        // 100 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (offMessageService.count(query) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        EoaChatOffMessage kept = offMessageService.getOne(query);
        assertEquals("are you there", kept.getMsgData());
        assertEquals("chatMessage", kept.getMsgType());
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
