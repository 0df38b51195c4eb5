/*
 * Exercises the chat2bi services directly, without HTTP. Each test makes its own random domain or
 * assistant id, so rows from other tests cannot match its lists. It adds rows through save, then
 * checks list order, SaaS scope filters, defaults filled in on save, partial edits, and deletes
 * that also remove dependent rows. The private helpers build terms, assistants, conversations and
 * messages with only the fields the assertions depend on. term and assistant return what the
 * service saved, so their ids can be used afterwards.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecg.modules.chat2bi.topic.service.IChat2biTopicService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Question domains with their terms, topics and registered tables, assistants and saved conversations,
 * through their services and DAOs (their routes wait for the request helper, see README): add, list by
 * domain and by SaaS scope, edit, delete, and the rules of each.
 */
class Chat2biDomainRecordsTest extends ServerTestBase {

    @Autowired
    private IChat2biTermService termService;
    @Autowired
    private IChat2biTopicService topicService;
    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private IChat2biConversationService conversationService;

    /**
     * A dashless random UUID of 32 hex characters, used as a fresh domain or assistant id so each
     * test's listings hold only its own rows.
     */
    private static String newDomain() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Test
    void termsAreKeptAndListedByScope() {
        String domain = newDomain();
        // alice's term is in tenant 1 with sort 2, and bob's is in tenant 2 with sort 1. These
        // values drive the order and scope checks below.
        Chat2biTerm mine = term(domain, "GMV", "alice", 1, 2);
        Chat2biTerm other = term(domain, "DAU", "bob", 2, 1);
        // A term saved without an apply kind is given none.
        assertEquals("none", mine.getApplyKind());

        // listByDomain returns DAU (sort 1) before GMV (sort 2), even though DAU was added second.
        assertEquals(List.of("DAU", "GMV"), names(termService.listByDomain(domain)));
        // Scope created keeps only alice's own term.
        assertEquals(List.of("GMV"), names(termService.listBySaas(domain, "created", 2, "alice")));
        // Scope tenant with tenant 2 keeps bob's term, which was saved in tenant 2.
        assertEquals(List.of("DAU"), names(termService.listBySaas(domain, "tenant", 2, "alice")));
        // An empty scope filters nothing and returns both terms.
        assertEquals(2, termService.listBySaas(domain, "", 2, "alice").size());

        mine.setApplyKind("time");
        mine.setApplyTime("last_month");
        // edit returns the number of rows changed, 1 here, and the new apply time reads back by
        // id.
        assertEquals(1, termService.edit(mine));
        assertEquals("last_month", termService.getById(mine.getId()).getApplyTime());
        // removeById also returns the count of rows removed, and the removed term then reads back
        // as null.
        assertEquals(1, termService.removeById(other.getId()));
        assertNull(termService.getById(other.getId()));
        // The remaining term is removed too, leaving no rows for the random domain.
        termService.removeById(mine.getId());
    }

    @Test
    void topicsDefaultToPublished() {
        String domain = newDomain();
        Chat2biTopic topic = new Chat2biTopic();
        topic.setDomainId(domain);
        topic.setName("Sales");
        topic.setCreateBy("alice");
        topicService.save(topic);
        // A topic saved without a status reads back as published.
        assertEquals("published", topicService.getById(topic.getId()).getStatus());
        // Scope created with tenant 0 matches by creator: alice sees her topic and bob sees none.
        assertEquals(1, topicService.listBySaas(domain, "created", 0, "alice").size());
        assertEquals(0, topicService.listBySaas(domain, "created", 0, "bob").size());
        topic.setStatus("draft");
        topicService.edit(topic);
        // The change to draft shows in the domain listing as well as by id.
        assertEquals("draft", topicService.listByDomain(domain).get(0).getStatus());
        assertEquals(1, topicService.removeById(topic.getId()));
    }

    @Test
    void tablesDefaultToTableMode() {
        String domain = newDomain();
        Chat2biTable table = new Chat2biTable();
        table.setDomainId(domain);
        table.setName("sys_user");
        table.setTenantId(3);
        tableService.save(table);
        // A table saved without a mode reads back as table.
        assertEquals("table", tableService.getById(table.getId()).getMode());
        // The scope is passed as TENANT in upper case with a null user, and it still finds the one
        // row in tenant 3.
        assertEquals(1, tableService.listBySaas(domain, "TENANT", 3, null).size());
        table.setMode("sql");
        table.setSqlText("select id from sys_user");
        // Switching to sql mode stores the SQL text with it, and the listing then reports mode
        // sql.
        assertEquals(1, tableService.edit(table));
        assertEquals("sql", tableService.listByDomain(domain).get(0).getMode());
        assertEquals(1, tableService.removeById(table.getId()));
    }

    @Test
    void domainsArePagedEditedInPartAndDeletedWithTheirRecords() {
        // A random suffix keeps the name unique, so the paged search by name counts only this row.
        String name = "Sales " + newDomain();
        Chat2biDomain domain = domainService.save(new Chat2biDomain().setName(name).setDescription("orders")
                .setCreateBy("alice").setTenantId(5));
        // save fills in an aggregate query limit of 50 when none is given.
        assertEquals(50, domain.getAggregateQueryLimit());
        // With tenant scope, tenant 5 counts the row and tenant 6 counts none.
        assertEquals(1, domainService.pageList(new Chat2biDomain().setName(name), 1, 10, "tenant", 5, "alice").getTotal());
        assertEquals(0, domainService.pageList(new Chat2biDomain().setName(name), 1, 10, "tenant", 6, "alice").getTotal());

        // The edit carries only id and name. The description, left null in the edit, keeps its
        // stored value of orders.
        assertEquals(1, domainService.edit(new Chat2biDomain().setId(domain.getId()).setName(name + "!")));
        Chat2biDomain edited = domainService.getById(domain.getId());
        assertEquals(name + "!", edited.getName());
        assertEquals("orders", edited.getDescription());
        // An edit of an unknown id changes no rows and returns 0.
        assertEquals(0, domainService.edit(new Chat2biDomain().setId("none")));

        // Once disabled, the domain drops out of listEnabled but stays in listAll.
        domainService.changeStatus(domain.getId(), "disabled");
        assertTrue(domainService.listEnabled("created", 5, "alice").stream().noneMatch(d -> d.getId().equals(domain.getId())));
        assertTrue(domainService.listAll("created", 5, "alice").stream().anyMatch(d -> d.getId().equals(domain.getId())));

        // A term and an assistant are attached to the domain, so the delete can be seen to remove
        // them with it.
        term(domain.getId(), "GMV", "alice", 5, 0);
        Chat2biAssistant assistant = assistant(domain.getId(), "alice", null);
        assertEquals(1, domainService.removeById(domain.getId()));
        assertTrue(termService.listByDomain(domain.getId()).isEmpty());
        assertNull(assistantService.getById(assistant.getId()));
    }

    @Test
    void assistantsShowToTheirCreatorAndTheGrantedOnly() {
        String domain = newDomain();
        // open has no permission JSON, while granted allows the role sales and the user carol.
        Chat2biAssistant open = assistant(domain, "alice", null);
        Chat2biAssistant granted = assistant(domain, "alice", "{\"enabled\":true,\"grantRoles\":[\"sales\"],\"grantUsers\":[\"carol\"]}");
        // An assistant saved without a status reads back as online.
        assertEquals("online", open.getStatus());

        // The creator sees both assistants. bob with no roles sees only the one without grants,
        // and bob with the sales role sees both.
        assertEquals(2, assistantService.listByDomain(domain, "", 0, null, "alice", Set.of()).size());
        assertEquals(1, assistantService.listByDomain(domain, "", 0, null, "bob", Set.of()).size());
        assertEquals(2, assistantService.listByDomain(domain, "", 0, null, "bob", Set.of("sales")).size());
        // canAccess admits carol by name and refuses bob, who has neither the user grant nor the
        // role.
        assertTrue(assistantService.canAccess(granted.getId(), "carol", Set.of()));
        assertFalse(assistantService.canAccess(granted.getId(), "bob", Set.of()));

        // Removing the assistant also removes its conversations, so bob's saved conversation can
        // no longer be read.
        Chat2biConversation conv = conversationService.save(conversation(open.getId()), List.of(message("hi")), "bob", 0);
        assertEquals(1, assistantService.removeById(open.getId()));
        assertNull(conversationService.detail(conv.getId(), "bob", 0));
        assistantService.removeById(granted.getId());
    }

    @Test
    void conversationsAreSavedByTheirAuthorAndReadInTheirTenant() {
        // A random id is used as the assistant id. No assistant row is saved for it, yet the
        // conversation is still stored.
        String assistantId = newDomain();
        Chat2biConversation conv = conversationService.save(conversation(assistantId),
                List.of(message("how many orders?"), message("42")), "alice", 7);
        // With no title given, save fills in 新对话.
        assertEquals("新对话", conv.getTitle());
        assertEquals(1, conversationService.listByAssistant(assistantId, "alice").size());

        // Another user in the same tenant reads the conversation with both messages, but in tenant
        // 8 it reads as null.
        assertEquals(2, conversationService.detail(conv.getId(), "bob", 7).getMessages().size());
        assertNull(conversationService.detail(conv.getId(), "bob", 8));
        Chat2biConversation change = conversation(assistantId);
        change.setId(conv.getId());
        // A 130-character title is prepared for the update. bob is not the author, so save returns
        // null for him and nothing changes.
        change.setTitle("x".repeat(130));
        assertNull(conversationService.save(change, List.of(), "bob", 7));
        // The author's update goes through. The title is cut to 100 characters and the message
        // list is replaced by the single new message.
        conversationService.save(change, List.of(message("only")), "alice", 7);
        Chat2biConversation saved = conversationService.detail(conv.getId(), "alice", 7);
        assertEquals(100, saved.getTitle().length());
        assertEquals(List.of("only"), saved.getMessages().stream().map(Chat2biMessage::getContent).collect(Collectors.toList()));

        // delete returns false for bob and true for alice, after which the detail is null.
        assertFalse(conversationService.delete(conv.getId(), "bob"));
        assertTrue(conversationService.delete(conv.getId(), "alice"));
        assertNull(conversationService.detail(conv.getId(), "alice", 7));
    }

    /**
     * Saves an assistant with the given creator and permission JSON, and returns what save
     * returned, including its id.
     */
    private Chat2biAssistant assistant(String domainId, String createBy, String permJson) {
        Chat2biAssistant assistant = new Chat2biAssistant();
        assistant.setName("Helper");
        assistant.setDomainId(domainId);
        assistant.setCreateBy(createBy);
        assistant.setPermJson(permJson);
        return assistantService.save(assistant);
    }

    /**
     * Builds an unsaved conversation holding only the assistant id, leaving title and id for save
     * to fill.
     */
    private static Chat2biConversation conversation(String assistantId) {
        Chat2biConversation conv = new Chat2biConversation();
        conv.setAssistantId(assistantId);
        return conv;
    }

    /**
     * A user-role message with the given content.
     */
    private static Chat2biMessage message(String content) {
        Chat2biMessage message = new Chat2biMessage();
        message.setRole("user");
        message.setContent(content);
        return message;
    }

    /**
     * Saves a term with the given tenant and sort number. The sort number decides its place in
     * listByDomain.
     */
    private Chat2biTerm term(String domain, String name, String createBy, int tenantId, int sortNo) {
        Chat2biTerm term = new Chat2biTerm();
        term.setDomainId(domain);
        term.setName(name);
        term.setCreateBy(createBy);
        term.setTenantId(tenantId);
        term.setSortNo(sortNo);
        return termService.save(term);
    }

    /**
     * Term names in list order, so ordering can be compared with a plain list.
     */
    private static List<String> names(List<Chat2biTerm> terms) {
        return terms.stream().map(Chat2biTerm::getName).collect(Collectors.toList());
    }
}
