/*
 * Before each test, rebuilds a three-row sales table in the default database, a new domain, a chat
 * BI table registered in that domain with column roles and an enum dictionary on status, and a
 * fixed meta registry row for the table under the "default" source. The tests use these rows
 * through HTTP routes called with the admin token, and also through the services and
 * DictConfigValidator directly. Routes report refusals in the JSON "message" field, which the
 * tests compare as text. Only domainId and tableId pass from the setup to the tests; they are
 * reassigned before every test.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dao.Chat2biTableMetaDao;
import org.jeecg.modules.chat2bi.meta.dict.DictConfigValidator;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Chat BI's dictionaries, asking, the meta data of a data source and the registered tables, on a
 * sales table of the default database: a domain registers it with an enum dictionary on its status.
 */
class Chat2biAskAndDictTest extends ServerTestBase {

    /**
     * Each entry gives a column's alias and role (dimension or metric). Only status has a
     * dictionary, written in the enum:code=text,... form. The table stores only the codes 1 and 2,
     * yet the table preview below expects the text 已付 in its rows.
     */
    private static final String COLUMNS = "[{\"col\":\"region\",\"alias\":\"地区\",\"type\":\"dimension\"},"
            + "{\"col\":\"status\",\"alias\":\"状态\",\"type\":\"dimension\",\"dict\":\"enum:1=已付,2=退款\"},"
            + "{\"col\":\"amount\",\"alias\":\"金额\",\"type\":\"metric\"}]";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private Chat2biTableMetaDao tableMetaDao;
    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private IChat2biAskService askService;

    /**
     * Set anew by every setup; domain and table rows from earlier tests are not deleted, so every
     * test works with its own pair.
     */
    private String domainId;
    private String tableId;

    @BeforeEach
    void salesTable() {
        // CREATE IF NOT EXISTS followed by DELETE makes every test see the same three rows.
        // create_by holds usernames, for which the suggest route must propose the sys_user
        // dictionary.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS c2b_test_sales (id INT PRIMARY KEY, region VARCHAR(20),"
                + " status VARCHAR(4) COMMENT '状态：1=已付,2=退款', amount INT, create_by VARCHAR(32))");
        jdbcTemplate.update("DELETE FROM c2b_test_sales");
        // The status codes are bound as strings into the VARCHAR column. The region 东 has two
        // rows, with amounts 100 and 50; 西 has one refunded row of 30.
        jdbcTemplate.update("INSERT INTO c2b_test_sales VALUES (1,'东',?,100,'admin'),(2,'西',?,30,'admin'),(3,'东',?,50,'admin')",
                "1", "2", "1");
        // The id used by the tests is the one that save puts on the returned entity.
        domainId = domainService.save(new Chat2biDomain().setName("Sales").setStatus("enabled")).getId();
        Chat2biTable t = new Chat2biTable();
        t.setDomainId(domainId);
        t.setName("c2b_test_sales");
        t.setColumnsJson(COLUMNS);
        tableId = tableService.save(t).getId();
        // The source's registry row, as a sync writes it (a sync itself stops at the id worker's encrypted call).
        tableMetaDao.deleteById("c2btestsalesmeta");
        // The fixed id, deleted just before the insert, keeps exactly one registry row however
        // many tests run. The id column is flagged is_primary; the columns route is expected to
        // report a column of type "pk".
        Chat2biTableMeta meta = new Chat2biTableMeta();
        meta.setId("c2btestsalesmeta");
        meta.setDbSourceId("default");
        meta.setTableName("c2b_test_sales");
        meta.setIsEnabled(1);
        meta.setColumnsJson("[{\"name\":\"id\",\"type\":\"INT\",\"is_primary\":true},{\"name\":\"region\",\"type\":\"VARCHAR\"},"
                + "{\"name\":\"status\",\"type\":\"VARCHAR\"},{\"name\":\"amount\",\"type\":\"INT\"},{\"name\":\"create_by\",\"type\":\"VARCHAR\"}]");
        tableMetaDao.insert(meta);
    }

    @Test
    void dictionariesArePreviewedListedAndSuggested() throws Exception {
        // The preview normalises the setting: the leading space and the space after the comma are
        // dropped, and the two entries give a total of 2.
        JSONObject enumDict = post("/jimu/chat2bi/dict/preview", "{\"dict\":\" enum:1=已付, 2=退款\"}").getJSONObject("result");
        assertEquals("enum:1=已付,2=退款", enumDict.getString("dict"));
        assertEquals(2, enumDict.getIntValue("total"));
        // A table dictionary has three parts: table, text column, code column. Its items are read
        // from sys_user, so the admin's realname must be among the texts.
        JSONObject users = post("/jimu/chat2bi/dict/preview", "{\"dict\":\"sys_user,realname,username\"}").getJSONObject("result");
        assertTrue(users.getJSONArray("items").stream().anyMatch(i -> "管理员".equals(((JSONObject) i).getString("text"))));
        // With only two parts, the route refuses and states the three-part form.
        assertEquals("表字典应写成 表名,文本列,编码列", post("/jimu/chat2bi/dict/preview", "{\"dict\":\"sys_user,realname\"}").getString("message"));

        // The lowercase code "yn" must come first for the uppercase keyword "YN".
        JSONArray catalog = get("/jimu/chat2bi/dict/catalog?keyword=YN").getJSONArray("result");
        assertEquals("yn", catalog.getJSONObject(0).getString("code"));

        // Even with ai set to false, create_by must still get the sys_user dictionary.
        JSONArray suggested = post("/jimu/chat2bi/dict/suggest",
                "{\"tables\":[\"c2b_test_sales\"],\"ai\":false}").getJSONArray("result");
        assertTrue(suggested.stream().anyMatch(s -> "create_by".equals(((JSONObject) s).getString("col"))
                && "sys_user,realname,username".equals(((JSONObject) s).getString("dict"))), suggested.toJSONString());
    }

    @Test
    void dictionarySettingsAreChecked() {
        // Three comma-separated parts parse as a table dictionary.
        assertEquals(DictConfigValidator.SpecType.TABLE, DictConfigValidator.parse("sys_depart,depart_name,org_code").getType());
        // A single name is trimmed and written back unchanged.
        assertEquals("sex", DictConfigValidator.parse(" sex ").toConfigString());
        // A blank setting yields null instead of an exception.
        assertNull(DictConfigValidator.parse("  "));
        // A table name containing a semicolon is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DictConfigValidator.parse("sys_user;drop,realname,username"));
        // An enum entry with an empty code is rejected in the same way.
        assertThrows(IllegalArgumentException.class, () -> DictConfigValidator.parse("enum:=男"));
    }

    @Test
    void aQuestionIsRecomputedUpToTheLimitAndAskingNeedsTheModel() throws Exception {
        // The routes put the tenant into the log context first and stop at the request helper's encrypted call.
        assertTrue(post("/jimu/chat2bi/ask/recompute", "{\"domainId\":\"" + domainId + "\",\"dimension\":\"状态\",\"metric\":\"金额\"}")
                .getString("message").contains("encrypted classes"));
        assertTrue(post("/jimu/chat2bi/ask", "{\"domainId\":\"" + domainId + "\",\"question\":\"各地区金额\"}")
                .getString("message").contains("encrypted classes"));
        // Below them, the recomputed SQL is built (dictionary, permissions) and stops at the dialect helper's encrypted call.
        Set<String> roles = Collections.emptySet();
        assertTrue(assertThrows(RuntimeException.class, () -> askService.recompute(domainId, "金额", "状态", ADMIN, roles,
                new StepRecorder())).getMessage().contains("encrypted classes"));
        // The same call with null metric and dimension fails with an input message instead.
        assertEquals("指标和维度不能为空", assertThrows(RuntimeException.class,
                () -> askService.recompute(domainId, null, null, ADMIN, roles, new StepRecorder())).getMessage());
        // An unknown domain id "none" is refused with its own message.
        assertEquals("数据域不存在", assertThrows(RuntimeException.class,
                () -> askService.recompute("none", "金额", "状态", ADMIN, roles, new StepRecorder())).getMessage());
        // The model (the local stand-in, which answers the question back) is asked through the report's AI assistant service.
        Exception asked = assertThrows(Exception.class, () -> askService.ask(null, domainId, "各地区金额", ADMIN, roles, new StepRecorder()));
        // The question text must reach the model's recorded last request, which shows the ask went
        // through to the model. Its reply gives no usable SQL.
        assertTrue(org.jeecg.stubs.ai.ChatModelStandIn.lastRequest().toJSONString().contains("各地区金额"), asked.getMessage());
        // The ask therefore ends in an exception with the message asking to rephrase the question.
        assertEquals("AI 未能生成可用的 SQL，请换种问法", asked.getMessage());
    }

    @Test
    void aRegisteredTableIsPreviewedEditedAndDeleted() throws Exception {
        // The preview rows must show the dictionary text for the paid status.
        JSONObject preview = get("/jimu/chat2bi/table/preview?id=" + tableId).getJSONObject("result");
        assertTrue(preview.getJSONArray("rows").toJSONString().contains("已付"), preview.toJSONString());
        // The edit sends only id and label; the get afterwards must return the new label.
        assertTrue(post("/jimu/chat2bi/table/edit", "{\"id\":\"" + tableId + "\",\"label\":\"销售\"}").getBooleanValue("success"));
        assertEquals("销售", get("/jimu/chat2bi/table/get?id=" + tableId).getJSONObject("result").getString("label"));
        assertTrue(post("/jimu/chat2bi/table/delete", "{\"id\":\"" + tableId + "\"}").getBooleanValue("success"));
        // After the delete route, the service finds no row for the id.
        assertNull(tableService.getById(tableId));
    }

    @Test
    void aDataSourcesTablesAndColumnsAreRead() throws Exception {
        // The table list must include the sales table, which the setup registered under the
        // default source.
        JSONArray tables = get("/jimu/chat2bi/meta/tables").getJSONArray("result");
        assertTrue(tables.stream().anyMatch(t -> "c2b_test_sales".equals(((JSONObject) t).getString("name"))));
        JSONArray columns = get("/jimu/chat2bi/meta/columns?table=c2b_test_sales").getJSONArray("result");
        // An INT column that is not the key is typed as a metric and summed by default; the
        // primary key is typed "pk".
        JSONObject amount = columns.stream().map(c -> (JSONObject) c).filter(c -> "amount".equals(c.getString("col"))).findFirst().get();
        assertEquals("metric", amount.getString("type"));
        assertEquals("SUM", amount.getString("agg"));
        assertTrue(columns.stream().anyMatch(c -> "pk".equals(((JSONObject) c).getString("type"))));
    }

    @Test
    void thePagesCarryTheUserTheTenantAndATicket() throws Exception {
        // The tenantId query parameter is written into the page as the string "7", next to the
        // token's username.
        org.springframework.mock.web.MockHttpServletResponse page = mockMvc.perform(MockMvcRequestBuilders
                .get("/jimu/chat2bi/index?tenantId=7").header("X-Access-Token", adminToken())).andReturn().getResponse();
        String html = page.getContentAsString(StandardCharsets.UTF_8);
        assertTrue(html.contains("tenantId: \"7\"") && html.contains("username: \"admin\""), html);
        // For the admin, the page allows editing all assistants.
        assertTrue(html.contains("canEditAllAssistants: true"), html);
        // The page must also set a chat2bi_ticket cookie.
        assertTrue(page.getHeaders("Set-Cookie").stream().anyMatch(c -> c.startsWith("chat2bi_ticket=")), page.getHeaders("Set-Cookie").toString());
        // A tenant hint that is no number falls back to the default tenant.
        assertTrue(mockMvc.perform(MockMvcRequestBuilders.get("/jimu/chat2bi/report?tenantId=x1").header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8).contains("tenantId: \"0\""));
    }

    @Test
    void quickScopesAskTheTenant() throws Exception {
        // Every quick-scope route reads the request's tenant first, which stops at the request helper's encrypted call.
        assertEquals("读取数据库列表失败，请稍后重试", get("/jimu/chat2bi/quick/datasources").getString("message"));
    }

    /**
     * The assistant names the setup's domain both as its domainId and as a one-entry JSON list in
     * domainIds.
     */
    @Test
    void aQuickAssistantIsMarkedAndTurnedManualUpToItsDomainList() throws Exception {
        Chat2biAssistant assistant = new Chat2biAssistant();
        assistant.setName("Quick");
        assistant.setDomainId(domainId);
        assistant.setDomainIds("[\"" + domainId + "\"]");
        String id = assistantService.save(assistant).getId();
        // Both markSource calls must report true, and both rows must read back with source
        // "quick".
        assertTrue(assistantService.markSource(id, "quick") && domainService.markSource(domainId, "quick"));
        assertEquals("quick", assistantService.getById(id).getSource());
        assertEquals("quick", domainService.getById(domainId).getSource());
        // Reading the assistant's domain list stops at the JSON helper's encrypted call.
        assertTrue(post("/jimu/chat2bi/assistant/toManual", "{\"id\":\"" + id + "\"}").getString("message").contains("encrypted classes"));
        // An empty body is refused before anything is read, with the message that id must not be
        // empty.
        assertEquals("id 不能为空", post("/jimu/chat2bi/assistant/toManual", "{}").getString("message"));
    }

    /**
     * Every call carries the admin token, and the body is decoded as UTF-8 before JSON parsing.
     */
    private JSONObject get(String url) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject post(String url, String body) throws Exception {
        // Same as get, but sends the body as JSON.
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.post(url).header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
