/*
 * Tests reports, report sharing and the dashboard transfer, mostly through the services, with HTTP
 * only where a route is checked. Before each test a fresh enabled domain and an assistant created
 * by ADMIN are saved. savedReport inserts a report row straight through the DAO with a one-chart
 * spec, which the tests then read as a view, extend with text, share, view by code and delete.
 * addTextItem bumps the stored update count, and a second call made with the old version is
 * refused.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biTicketUtils;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.chat2bi.dashboard.service.IChat2biDashboardService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Chat BI's reports, shares and dashboards. The report and dashboard routes read the request's tenant
 * first and stop at the request helper's encrypted call (README); below them a saved report is listed,
 * read, added to and deleted, shared and viewed by its code over the public route, and generating one
 * asks the model and stops because the domain has no tables.
 */
class Chat2biReportTest extends ServerTestBase {

    /**
     * No roles are given to the caller, so access here rests on ADMIN being the creator.
     */
    private static final Set<String> ROLES = Collections.emptySet();

    @Autowired
    private IChat2biReportService reportService;
    @Autowired
    private Chat2biReportDao reportDao;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private IChat2biConversationService conversationService;
    @Autowired
    private IChat2biDashboardService dashboardService;

    /**
     * Set before each test, and used by every test to tie its rows to a fresh domain and
     * assistant.
     */
    private String domainId;
    private String assistantId;

    /**
     * Runs before each test, so each gets its own domain and an assistant created by ADMIN.
     */
    @BeforeEach
    void assistant() {
        domainId = domainService.save(new Chat2biDomain().setName("Orders").setStatus("enabled")).getId();
        Chat2biAssistant assistant = new Chat2biAssistant();
        assistant.setName("Reports");
        assistant.setDomainId(domainId);
        assistant.setCreateBy(ADMIN);
        assistantId = assistantService.save(assistant).getId();
    }

    /** A report row as the save from a conversation writes it: one chart item with its data. */
    private Chat2biReport savedReport() {
        // One timestamp serves as data, create and update time. The id is the nanosecond clock in
        // hex plus a fixed suffix. The spec has one chart item in this test's domain with two rows
        // of data.
        Date now = new Date();
        Chat2biReport report = new Chat2biReport().setId(Long.toHexString(System.nanoTime()) + "c2brep").setTitle("各地区金额")
                .setQuestion("各地区金额").setAssistantId(assistantId).setStyle("dashboard").setDataTime(now)
                .setSpecJson("{\"items\":[{\"key\":\"i1\",\"title\":\"地区金额\",\"kind\":\"chart\",\"status\":\"ok\",\"domainId\":\"" + domainId
                        + "\",\"columns\":[\"地区\",\"金额\"],\"data\":[[\"东\",\"150\"],[\"西\",\"30\"]]}]}")
                .setCreateBy(ADMIN).setCreateTime(now).setUpdateBy(ADMIN).setUpdateTime(now).setTenantId(0);
        // Inserted straight through the DAO, so no service rule runs on the way in.
        reportDao.insert(report);
        return report;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aReportIsSavedListedReadAddedToAndDeleted() throws Exception {
        // The list route stops at the request helper, so the service calls below pass user and
        // tenant themselves.
        assertTrue(get("/jimu/chat2bi/report/list").getString("message").contains("encrypted classes"));
        // Saving a conversation's answer reruns its SQL after the injection check, which stops at its encrypted call.
        Chat2biConversation conv = new Chat2biConversation();
        conv.setAssistantId(assistantId);
        conv.setTitle("销售");
        Chat2biMessage asked = new Chat2biMessage();
        asked.setRole("user");
        asked.setContent("各地区金额");
        Chat2biMessage answer = new Chat2biMessage();
        answer.setRole("ai");
        // The AI message carries the SQL and column names that fromConversation would rerun.
        answer.setMsgJson("{\"sql\":\"SELECT region, SUM(amount) FROM c2b_test_sales GROUP BY region\",\"columns\":[\"地区\",\"金额\"]}");
        String convId = conversationService.save(conv, List.of(asked, answer), ADMIN, 0).getId();
        // fromConversation throws, and its message names the question, 各地区金额, together with the
        // failed SQL check.
        RuntimeException notSaved = assertThrows(RuntimeException.class,
                () -> reportService.fromConversation(convId, null, null, ADMIN, ROLES, 0));
        assertTrue(notSaved.getMessage().contains("「各地区金额」：这条消息的 SQL 未通过安全校验"), notSaved.getMessage());

        Chat2biReport report = savedReport();
        // listByUser finds the DAO-inserted row for ADMIN in tenant 0.
        assertTrue(reportService.listByUser(ADMIN, 0).stream().anyMatch(r -> r.getId().equals(report.getId())));
        // detail checks access for ADMIN, and toView then adds the assistant name and turns the
        // spec's items into maps. The first data row is 东, 150.
        Map<String, Object> view = reportService.toView(reportService.detail(report.getId(), ADMIN, ROLES, 0), ADMIN, ROLES);
        assertEquals("Reports", view.get("assistantName"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) view.get("items");
        assertEquals(List.of("东", "150"), ((List<Object>) items.get(0).get("data")).get(0));

        // Adding a paragraph at version 0 raises the stored update count to 1 and writes the text
        // into the spec.
        Chat2biReport added = reportService.addTextItem(report.getId(), 0, "paragraph", "东区领先", null, ADMIN, ROLES, 0);
        assertEquals(1, reportDao.get(report.getId()).getUpdateCount());
        assertTrue(added.getSpecJson().contains("\"text\":\"东区领先\""), added.getSpecJson());
        // A stale version is refused.
        assertTrue(assertThrows(RuntimeException.class, () -> reportService.addTextItem(report.getId(), 0, "paragraph", "x", null,
                ADMIN, ROLES, 0)).getMessage().startsWith("报告已被修改"));

        // Only the creator can delete: someone else gets false, ADMIN gets true, and the row is
        // then gone.
        assertFalse(reportService.delete(report.getId(), "someone", 0));
        assertTrue(reportService.delete(report.getId(), ADMIN, 0));
        assertNull(reportDao.get(report.getId()));
    }

    @Test
    void aSharedReportIsViewedByItsCodeAndPassword() throws Exception {
        Chat2biReport report = savedReport();
        // Sharing with the arguments public, 7 and pw1 returns the share code and a hasPassword
        // flag.
        Map<String, Object> share = reportService.share(report.getId(), "public", 7, "pw1", false, ADMIN, ROLES, 0);
        String code = (String) share.get("code");
        assertEquals(Boolean.TRUE, share.get("hasPassword"));
        // The view route answers with a status. It gives needPassword with no password,
        // badPassword with the wrong one, and ok with pw1, which also returns the report.
        assertEquals("needPassword", view("{\"code\":\"" + code + "\"}").getString("status"));
        assertEquals("badPassword", view("{\"code\":\"" + code + "\",\"password\":\"pw2\"}").getString("status"));
        JSONObject ok = view("{\"code\":\"" + code + "\",\"password\":\"pw1\",\"vid\":\"visitor1\"}");
        assertEquals("ok", ok.getString("status"));
        assertEquals("各地区金额", ok.getJSONObject("report").getString("title"));
        // The successful view with vid visitor1 raised the view count to 1.
        assertEquals(1, reportDao.get(report.getId()).getViewCount());
        // The share page opens the report by its code for a signed-in viewer (without a tenant hint it asks the request
        // helper, which stops at its encrypted call) and hands out no page ticket, only the host ticket when a host secret is set.
        MockHttpServletResponse page = mockMvc.perform(MockMvcRequestBuilders.get("/jimu/chat2bi/s/" + code + "?tenantId=0").header("X-Access-Token", adminToken())).andReturn().getResponse();
        // The page body must name the reportShare entry with this code. Status and body go into
        // the failure message for diagnosis.
        String html = page.getContentAsString(StandardCharsets.UTF_8);
        assertTrue(html.contains("entry: \"reportShare\", entryId: \"" + code + "\""), page.getStatus() + html);
        // No Set-Cookie header starts with the ticket cookie name, so no page ticket is issued.
        assertFalse(page.getHeaders("Set-Cookie").stream().anyMatch(c -> c.startsWith(Chat2biTicketUtils.ticketCookieName() + "=")));

        // Turning sharing off makes the same code answer closed even with the right password, and
        // an unknown code answers notFound.
        reportService.share(report.getId(), "off", null, null, false, ADMIN, ROLES, 0);
        assertEquals("closed", view("{\"code\":\"" + code + "\",\"password\":\"pw1\"}").getString("status"));
        assertEquals("notFound", view("{\"code\":\"nope\"}").getString("status"));
    }

    @Test
    void generatingAReportAsksTheModelAndNeedsTheDomainsTables() {
        // The report count before the call, to show that the failed generation saves nothing.
        int before = reportService.listByUser(ADMIN, 0).size();
        // generate gets an empty history, a callback that ignores its events, and a supplier that
        // always returns false.
        Exception refused = assertThrows(Exception.class, () -> reportService.generate(assistantId, "各地区金额和趋势", null,
                List.of(), ADMIN, ROLES, 0, (event, data) -> { }, () -> false));
        // The model (the local stand-in, which answers the prompt back) plans the report; no item gets data, as the domain has no tables.
        assertTrue(org.jeecg.stubs.ai.ChatModelStandIn.lastRequest().toJSONString().contains("各地区金额和趋势"));
        // The message says no data table is configured, and the report count is unchanged.
        assertTrue(refused.getMessage().contains("未配置数据表"), refused.getMessage());
        assertEquals(before, reportService.listByUser(ADMIN, 0).size());
    }

    @Test
    void aDashboardTransferChecksTheSql() throws Exception {
        // The prepare route stops at the request helper, like the other tenant-reading routes.
        assertTrue(post("/jimu/chat2bi/dashboard/prepare", "{\"domainId\":\"" + domainId + "\",\"sql\":\"select 1\"}")
                .getString("message").contains("encrypted classes"));
        // The service refuses a non-query with IllegalArgumentException, whose message allows only
        // SELECT or WITH. The tenant is passed as the string 0 here.
        assertEquals("仅支持查询语句（SELECT/WITH）", assertThrows(IllegalArgumentException.class,
                () -> dashboardService.prepare(domainId, "delete from c2b_test_sales;", null, ADMIN, ROLES, "0")).getMessage());
        // A query goes on to the injection filter, which stops at its encrypted call.
        assertTrue(assertThrows(RuntimeException.class, () -> dashboardService.prepare(domainId, "select region from c2b_test_sales",
                null, ADMIN, ROLES, "0")).getMessage().contains("encrypted classes"));
    }

    /**
     * Posts to the public share view and returns its result object, which carries status and, on
     * success, the report.
     */
    private JSONObject view(String body) throws Exception {
        return post("/jimu/chat2bi/share/view", body).getJSONObject("result");
    }

    /**
     * GET with the admin token, body parsed as UTF-8 JSON whatever the status.
     */
    private JSONObject get(String url) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * POST of a JSON body with the admin token, parsed the same way.
     */
    private JSONObject post(String url, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.post(url).header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
