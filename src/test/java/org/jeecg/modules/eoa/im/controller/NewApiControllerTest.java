package org.jeecg.modules.eoa.im.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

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
        call(json("/eoa/im/newApi/sendMessage", Map.of("type", "friend", "msgTo", friend, "msgData", "lunch at noon?")));

        JSONArray records = call(get("/eoa/im/newApi/records").param("msgTo", friend).param("type", "friend"))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, records.size());
        assertEquals("lunch at noon?", records.getJSONObject(0).getString("msgData"));
        JSONObject session = call(get("/eoa/im/newApi/getChatList")).getJSONObject("result").getJSONArray("logVoList").stream()
                .map(o -> (JSONObject) o).filter(s -> friend.equals(s.getString("msgTo"))).findFirst().orElseThrow();
        assertEquals("lunch at noon?", session.getString("msgData"));
    }

    @Test
    void groupMessageReachesEveryMember() throws Exception {
        String bob = "b" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject group = call(json("/eoa/im/newApi/creatGroupSession", Map.of("groupName", "team", "userIds", bob))).getJSONObject("result");
        String groupId = group.getString("msgTo");
        String members = mockMvc.perform(get("/eoa/im/api/getMembers").param("id", groupId).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JSONObject detail = JSON.parseObject(members).getJSONObject("data");
        assertEquals("team", detail.getJSONObject("eoaChatGroup").getString("groupName"));
        assertEquals("1", detail.getString("number"), "members who are users of the system: the admin");

        call(json("/eoa/im/newApi/sendMessage", Map.of("type", "group", "msgTo", groupId, "msgData", "hello team")));
        JSONArray records = call(get("/eoa/im/newApi/records").param("msgTo", groupId).param("type", "group"))
                .getJSONObject("result").getJSONArray("records");
        assertEquals("hello team", records.getJSONObject(0).getString("msgData"));
        EoaChatOffMessage unread = offMessageService.getOne(new LambdaQueryWrapper<EoaChatOffMessage>()
                .eq(EoaChatOffMessage::getMsgTo, bob).eq(EoaChatOffMessage::getGroupId, groupId));
        assertEquals("hello team", unread.getMsgData(), "unread for the other member");
    }

    @Test
    void chatPageIsRenderedForTheUser() throws Exception {
        String token = adminToken();
        String page = mockMvc.perform(get("/eoa/im/newApi/index").param("token", token).param("userId", "u42").param("messageId", "web1")
                .header("X-Access-Token", token)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(page.contains("userId = \"u42\"") && page.contains("token = \"" + token + "\""), page);
        assertTrue(page.contains("/eoaNewChatSocket/"));
    }
}
