package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecg.modules.chat2bi.topic.service.IChat2biTopicService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A question domain's terms, topics and registered tables through their services and DAOs (their
 * routes wait for the request helper, see README): add, list by domain and by SaaS scope, edit, delete.
 */
class Chat2biDomainRecordsTest extends ServerTestBase {

    @Autowired
    private IChat2biTermService termService;
    @Autowired
    private IChat2biTopicService topicService;
    @Autowired
    private IChat2biTableService tableService;

    private static String newDomain() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Test
    void termsAreKeptAndListedByScope() {
        String domain = newDomain();
        Chat2biTerm mine = term(domain, "GMV", "alice", 1, 2);
        Chat2biTerm other = term(domain, "DAU", "bob", 2, 1);
        assertEquals("none", mine.getApplyKind());

        assertEquals(List.of("DAU", "GMV"), names(termService.listByDomain(domain)));
        assertEquals(List.of("GMV"), names(termService.listBySaas(domain, "created", 2, "alice")));
        assertEquals(List.of("DAU"), names(termService.listBySaas(domain, "tenant", 2, "alice")));
        assertEquals(2, termService.listBySaas(domain, "", 2, "alice").size());

        mine.setApplyKind("time");
        mine.setApplyTime("last_month");
        assertEquals(1, termService.edit(mine));
        assertEquals("last_month", termService.getById(mine.getId()).getApplyTime());
        assertEquals(1, termService.removeById(other.getId()));
        assertNull(termService.getById(other.getId()));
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
        assertEquals("published", topicService.getById(topic.getId()).getStatus());
        assertEquals(1, topicService.listBySaas(domain, "created", 0, "alice").size());
        assertEquals(0, topicService.listBySaas(domain, "created", 0, "bob").size());
        topic.setStatus("draft");
        topicService.edit(topic);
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
        assertEquals("table", tableService.getById(table.getId()).getMode());
        assertEquals(1, tableService.listBySaas(domain, "TENANT", 3, null).size());
        table.setMode("sql");
        table.setSqlText("select id from sys_user");
        assertEquals(1, tableService.edit(table));
        assertEquals("sql", tableService.listByDomain(domain).get(0).getMode());
        assertEquals(1, tableService.removeById(table.getId()));
    }

    private Chat2biTerm term(String domain, String name, String createBy, int tenantId, int sortNo) {
        Chat2biTerm term = new Chat2biTerm();
        term.setDomainId(domain);
        term.setName(name);
        term.setCreateBy(createBy);
        term.setTenantId(tenantId);
        term.setSortNo(sortNo);
        return termService.save(term);
    }

    private static List<String> names(List<Chat2biTerm> terms) {
        return terms.stream().map(Chat2biTerm::getName).collect(Collectors.toList());
    }
}
