/*
 * Runs the term, topic, assistant and conversation routes over MockMvc as the admin, and checks
 * both the JSON reply and the stored row through the services. For terms, topics and assistants, a
 * test first shows the add route's validation refusal, then that a valid add and the listing fail
 * with the HIDDEN text. It then saves a row through the service, sends the row's own JSON back to
 * the edit route with one field changed, and deletes it over HTTP. The conversation test instead
 * saves rows for two users and checks that the list route returns only the caller's rows.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecg.modules.chat2bi.topic.service.IChat2biTopicService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * The routes of terms, topics, assistants and conversations as the admin calls them. A route that
 * asks the tenant of the request stops at the request helper's encrypted call (README): its test
 * checks what the route did before (its refusals) and that nothing was written; the rows those
 * routes would add are added through the services, and edited, listed and deleted over HTTP.
 */
class Chat2biRecordsControllersTest extends ServerTestBase {

    /**
     * Substring of the error text returned by routes that need the request's tenant. It is matched
     * with contains, so the surrounding text may differ.
     */
    private static final String HIDDEN = "encrypted classes are not part of this code base";

    @Autowired
    private IChat2biTermService termService;
    @Autowired
    private IChat2biTopicService topicService;
    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private IChat2biConversationService conversationService;

    @Test
    void termsAreAddedEditedAndDeleted() throws Exception {
        String domain = UUID.randomUUID().toString().replace("-", "");
        // A body with only the domain id fails validation on the missing name.
        assertEquals("术语名称不能为空", post("/jimu/chat2bi/term/add", "{\"domainId\":\"" + domain + "\"}").getString("message"));
        assertTrue(post("/jimu/chat2bi/term/add", "{\"domainId\":\"" + domain + "\",\"name\":\"GMV\"}").getString("message").contains(HIDDEN));
        // Both the add and the list fail, and the service listing confirms that no term was
        // written.
        assertTrue(get("/jimu/chat2bi/term/list?domainId=" + domain).getString("message").contains(HIDDEN));
        assertTrue(termService.listByDomain(domain).isEmpty());

        Chat2biTerm term = new Chat2biTerm();
        term.setDomainId(domain);
        term.setName("GMV");
        termService.save(term);
        // The saved entity is serialized to JSON, so the edit body carries every field save filled
        // in, with only name changed.
        JSONObject change = JSONObject.parseObject(JSONObject.toJSONString(term)).fluentPut("name", "Sales");
        assertTrue(post("/jimu/chat2bi/term/edit", change.toJSONString()).getBooleanValue("success"));
        Chat2biTerm edited = termService.getById(term.getId());
        assertEquals("Sales", edited.getName());
        // The edit route stamps updateBy with the caller, here the admin.
        assertEquals(ADMIN, edited.getUpdateBy());
        assertEquals("Sales", get("/jimu/chat2bi/term/get?id=" + term.getId()).getJSONObject("result").getString("name"));

        assertTrue(post("/jimu/chat2bi/term/delete", "{\"id\":\"" + term.getId() + "\"}").getBooleanValue("success"));
        assertNull(termService.getById(term.getId()));
        // A second delete of the same id returns success false.
        assertFalse(post("/jimu/chat2bi/term/delete", "{\"id\":\"" + term.getId() + "\"}").getBooleanValue("success"));
    }

    @Test
    void topicsAreAddedEditedAndDeleted() throws Exception {
        String domain = UUID.randomUUID().toString().replace("-", "");
        // Topic add checks the domain id, so a body with only a name is refused.
        assertEquals("domainId 不能为空", post("/jimu/chat2bi/topic/add", "{\"name\":\"Sales\"}").getString("message"));
        assertTrue(post("/jimu/chat2bi/topic/add", "{\"domainId\":\"" + domain + "\",\"name\":\"Sales\"}").getString("message").contains(HIDDEN));
        assertTrue(get("/jimu/chat2bi/topic/list?domainId=" + domain).getString("message").contains(HIDDEN));
        assertTrue(topicService.listByDomain(domain).isEmpty());

        Chat2biTopic topic = new Chat2biTopic();
        topic.setDomainId(domain);
        topic.setName("Sales");
        topicService.save(topic);
        // Only status changes in the sent JSON, and the stored status then reads draft.
        JSONObject change = JSONObject.parseObject(JSONObject.toJSONString(topic)).fluentPut("status", "draft");
        assertTrue(post("/jimu/chat2bi/topic/edit", change.toJSONString()).getBooleanValue("success"));
        assertEquals("draft", topicService.getById(topic.getId()).getStatus());
        assertTrue(post("/jimu/chat2bi/topic/delete", "{\"id\":\"" + topic.getId() + "\"}").getBooleanValue("success"));
        assertNull(topicService.getById(topic.getId()));
    }

    @Test
    void assistantsAreAddedEditedAndDeletedByTheAdmin() throws Exception {
        String domain = UUID.randomUUID().toString().replace("-", "");
        // Assistant add needs a name, so a body with only the domain id is refused.
        assertEquals("助理名称不能为空", post("/jimu/chat2bi/assistant/add", "{\"domainId\":\"" + domain + "\"}").getString("message"));
        assertTrue(post("/jimu/chat2bi/assistant/add", "{\"domainId\":\"" + domain + "\",\"name\":\"Helper\"}").getString("message").contains(HIDDEN));
        assertTrue(get("/jimu/chat2bi/assistant/list?domainId=" + domain).getString("message").contains(HIDDEN));

        Chat2biAssistant assistant = new Chat2biAssistant();
        assistant.setName("Helper");
        assistant.setDomainId(domain);
        assistant.setCreateBy("alice");
        // The permission JSON is set here so the later edit with a null permJson can show that it
        // is kept.
        assistant.setPermJson("{\"enabled\":false}");
        assistantService.save(assistant);
        JSONObject change = JSONObject.parseObject(JSONObject.toJSONString(assistant)).fluentPut("name", "Analyst");
        assertTrue(post("/jimu/chat2bi/assistant/edit", change.toJSONString()).getBooleanValue("success"));
        assertEquals("Analyst", assistantService.getById(assistant.getId()).getName());
        // an edit that sends no permission keeps it: only savePerm changes it
        assertTrue(post("/jimu/chat2bi/assistant/edit", change.fluentPut("permJson", null).toJSONString()).getBooleanValue("success"));
        assertEquals("{\"enabled\":false}", assistantService.getById(assistant.getId()).getPermJson());
        // The reply to changeStatus is not checked; only the stored status is.
        post("/jimu/chat2bi/assistant/changeStatus", "{\"id\":\"" + assistant.getId() + "\",\"status\":\"offline\"}");
        assertEquals("offline", assistantService.getById(assistant.getId()).getStatus());
        // An unknown id on delete is refused with a not-found message.
        assertEquals("记录不存在", post("/jimu/chat2bi/assistant/delete", "{\"id\":\"none\"}").getString("message"));
        assertTrue(post("/jimu/chat2bi/assistant/delete", "{\"id\":\"" + assistant.getId() + "\"}").getBooleanValue("success"));
        assertNull(assistantService.getById(assistant.getId()));
    }

    @Test
    void conversationsAreListedAndDeletedByTheirAuthor() throws Exception {
        // The assistant has no domain; only its id is needed to attach conversations.
        Chat2biAssistant assistant = new Chat2biAssistant();
        assistant.setName("Helper");
        assistant.setCreateBy("alice");
        String assistantId = assistantService.save(assistant).getId();
        assertEquals("assistantId 不能为空", post("/jimu/chat2bi/conversation/save", "{\"title\":\"Q\"}").getString("message"));
        // A body with only the assistant id passes validation and then stops at the request
        // helper.
        assertTrue(post("/jimu/chat2bi/conversation/save", "{\"assistantId\":\"" + assistantId + "\"}").getString("message").contains(HIDDEN));
        // Unlike the other list routes above, this one returns an empty result array rather than
        // an error.
        assertTrue(get("/jimu/chat2bi/conversation/list?assistantId=" + assistantId).getJSONArray("result").isEmpty());

        Chat2biConversation conv = new Chat2biConversation();
        conv.setAssistantId(assistantId);
        conv.setTitle("Orders");
        Chat2biMessage message = new Chat2biMessage();
        message.setRole("user");
        message.setContent("how many orders?");
        // One conversation is saved by the admin and another by bob under the same assistant. The
        // list route returns only the admin's, titled Orders.
        conversationService.save(conv, List.of(message), ADMIN, 0);
        conversationService.save(copy(conv), List.of(), "bob", 0);
        JSONObject list = get("/jimu/chat2bi/conversation/list?assistantId=" + assistantId);
        assertEquals(1, list.getJSONArray("result").size());
        assertEquals("Orders", list.getJSONArray("result").getJSONObject(0).getString("title"));

        // After the admin deletes theirs the list is empty, and bob's conversation still does not
        // show.
        assertTrue(post("/jimu/chat2bi/conversation/delete", "{\"id\":\"" + conv.getId() + "\"}").getBooleanValue("success"));
        assertTrue(get("/jimu/chat2bi/conversation/list?assistantId=" + assistantId).getJSONArray("result").isEmpty());
        // Removing the assistant also removes bob's conversation, as the records test shows for
        // assistant deletes.
        assistantService.removeById(assistantId);
    }

    /**
     * A new conversation with the same assistant id but no title or id, so save creates a separate
     * row.
     */
    private static Chat2biConversation copy(Chat2biConversation conv) {
        Chat2biConversation other = new Chat2biConversation();
        other.setAssistantId(conv.getAssistantId());
        return other;
    }

    /**
     * GET with the admin token, body parsed as UTF-8 JSON whatever the status.
     */
    private JSONObject get(String url) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(url)
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * POST of a JSON body with the admin token, parsed the same way.
     */
    private JSONObject post(String url, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(url)
                .header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
