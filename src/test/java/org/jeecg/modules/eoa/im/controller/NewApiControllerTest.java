/*
 * Drives the new chat API as the admin through MockMvc, plus one real WebSocket connection. A
 * friend message is checked in the conversation records and in the session list. A group created
 * from a user id list is checked through the older members endpoint, and a message to it through
 * the records and the offline table. The index page is rendered with the given user and token.
 * Finally, a message sent over HTTP is awaited as an event on the sender's own chat socket.
 */
package org.jeecg.modules.eoa.im.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The new chat's HTTP API: a message sent to a friend is in the conversation, the sender's
 * session list shows it, and a group made of users takes messages to all of them.
 */
class NewApiControllerTest extends ServerTestBase {

    @Autowired
    private IEoaChatOffMessageService offMessageService;

    /**
     * Each call sends the admin token header and parses the body, decoded as UTF-8, as JSON.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private static MockHttpServletRequestBuilder json(String path, Object body) {
        return post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
    }

    @Test
    void messageToAFriendIsInTheConversationAndTheSessionList() throws Exception {
        String friend = "f" + UUID.randomUUID().toString().substring(0, 8);
        // The friend id is random and is not a system user, yet the message is still stored.
        call(json("/eoa/im/newApi/sendMessage", Map.of("type", "friend", "msgTo", friend, "msgData", "lunch at noon?")));

        JSONArray records = call(get("/eoa/im/newApi/records").param("msgTo", friend).param("type", "friend"))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size());
        assertEquals("lunch at noon?", records.getJSONObject(0).getString("msgData"));
        // logVoList holds one entry per conversation, and the entry for this friend carries the
        // latest message text.
        JSONObject session = call(get("/eoa/im/newApi/getChatList")).getJSONObject("result").getJSONArray("logVoList").stream()
                .map(o -> (JSONObject) o).filter(s -> friend.equals(s.getString("msgTo"))).findFirst().orElseThrow();
        assertEquals("lunch at noon?", session.getString("msgData"));
    }

    @Test
    void groupMessageReachesEveryMember() throws Exception {
        String bob = "b" + UUID.randomUUID().toString().substring(0, 8);
        // creatGroupSession returns a session whose msgTo is the new group's id.
        JSONObject group = call(json("/eoa/im/newApi/creatGroupSession", Map.of("groupName", "team", "userIds", bob))).getJSONObject("result");
        String groupId = group.getString("msgTo");
        // getMembers belongs to the older API and answers with data rather than result, so its
        // body is parsed here by hand.
        String members = mockMvc.perform(get("/eoa/im/api/getMembers").param("id", groupId).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JSONObject detail = JSON.parseObject(members).getJSONObject("data");
        assertEquals("team", detail.getJSONObject("eoaChatGroup").getString("groupName"));
        // number counts only members who are users of the system, so the random bob is left out
        // and only the admin counts, giving "1".
        assertEquals("1", detail.getString("number"), "members who are users of the system: the admin");

        call(json("/eoa/im/newApi/sendMessage", Map.of("type", "group", "msgTo", groupId, "msgData", "hello team")));
        JSONArray records = call(get("/eoa/im/newApi/records").param("msgTo", groupId).param("type", "group"))
                .getJSONObject("result").getJSONArray("records");
        assertEquals("hello team", records.getJSONObject(0).getString("msgData"));
        // The group message is kept as an offline message for bob, found by recipient and group
        // id.
        EoaChatOffMessage unread = offMessageService.getOne(new LambdaQueryWrapper<EoaChatOffMessage>()
                .eq(EoaChatOffMessage::getMsgTo, bob).eq(EoaChatOffMessage::getGroupId, groupId));
        assertEquals("hello team", unread.getMsgData(), "unread for the other member");
    }

    @Test
    void chatPageIsRenderedForTheUser() throws Exception {
        String token = adminToken();
        // The index page writes the userId and token parameters into its script and points at the
        // new chat socket path.
        String page = mockMvc.perform(get("/eoa/im/newApi/index").param("token", token).param("userId", "u42").param("messageId", "web1")
                .header("X-Access-Token", token)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(page.contains("userId = \"u42\"") && page.contains("token = \"" + token + "\""), page);
        assertTrue(page.contains("/eoaNewChatSocket/"));
    }

    @Test
    void sentMessageReachesTheSendersChatSocketThroughRedis() throws Exception {
        String admin = sysBaseAPI.getUserByName(ADMIN).getId();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // After each text frame the listener queues the data and requests one more message;
        // partial frames are queued separately, not joined.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/eoaNewChatSocket/" + admin + "/web1"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        events.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        // The first frame after connecting is the connect event, polled for up to 10 seconds.
        assertEquals("connect", JSON.parseObject(events.poll(10, TimeUnit.SECONDS)).getString("event"));

        String text = "via redis " + UUID.randomUUID();
        // The message goes to a random friend, and frames are skipped until a talk event with this
        // unique text arrives or 10 seconds pass without any frame.
        call(json("/eoa/im/newApi/sendMessage", Map.of("type", "friend", "msgTo", "r" + UUID.randomUUID().toString().substring(0, 8), "msgData", text)));
        JSONObject talk = null;
        String e;
        while (talk == null && (e = events.poll(10, TimeUnit.SECONDS)) != null) {
            JSONObject event = JSON.parseObject(e);
            if ("event_chat_talk".equals(event.getString("event")) && text.equals(event.getJSONObject("data").getString("msgData"))) {
                talk = event;
            }
        }
        assertTrue(talk != null, "the chat event arrives on the socket");
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
