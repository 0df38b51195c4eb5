/*
 * Drives the database MCP routes through MockMvc as the admin, against a sys_data_source row that
 * points back at the program's own master database, so every query the routes run reads real
 * tables such as airag_flow and sys_data_source. The first test walks the read routes: the data
 * source listing and type, the table list and metadata, plain and paged SQL, an Excel export and
 * chart examples. The second checks that write statements are refused without touching any row and
 * that a call without a signature is turned away. Requests go through signed, which adds the
 * token, a timestamp and a signature over the given query parameters.
 */
package org.jeecg.modules.airag.flow.controller;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import com.baomidou.mybatisplus.annotation.DbType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.jeecg.ServerTestBase;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.sign.util.SignUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The database MCP routes: what an AI model asks of the databases, over HTTP as a signed-in admin. */
class DatabaseMcpControllerTest extends ServerTestBase {

    /**
     * Root path that every route under test hangs from.
     */
    private static final String BASE = "/airag/mcp/database";

    /**
     * Seeds rows straight into the database, next to the routes rather than through them.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The master connection settings are copied into the new data source row, so the data source
     * the routes open is this same database and its tables are the ones asserted on.
     */
    @Value("${spring.datasource.dynamic.datasource.master.url}")
    private String dbUrl;

    @Value("${spring.datasource.dynamic.datasource.master.username}")
    private String dbUser;

    @Value("${spring.datasource.dynamic.datasource.master.password}")
    private String dbPassword;

    /** A data source of sys_data_source that is this program's own database; returns its code. */
    private String addDataSource() {
        // A random suffix keeps codes apart across runs and across the two tests, so each test
        // finds its own row by code.
        String code = "mcp_" + oConvertUtils.randomGen(8);
        // db_type "5" with the MariaDB driver goes with the first test's expectation that the type
        // reads as DbType.MARIADB's description, so these values and that assertion change
        // together.
        jdbcTemplate.update("INSERT INTO sys_data_source (id, code, name, remark, db_type, db_driver, db_url, db_username, db_password) VALUES (?,?,?,?,?,?,?,?,?)",
                oConvertUtils.id(), code, "库" + code, "the test's own", "5", "org.mariadb.jdbc.Driver", dbUrl, dbUser, dbPassword);
        return code;
    }

    /** A request of the admin, signed as a @SignatureCheck route asks (no query parameters signed here but those given). */
    private MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String... params) {
        TreeMap<String, String> map = new TreeMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
            request.param(params[i], params[i + 1]);
        }
        return request.header("X-Access-Token", adminToken())
                .header("X-TIMESTAMP", String.valueOf(System.currentTimeMillis()))
                .header("X-Sign", SignUtil.getParamsSign(map));
    }

    @Test
    void anAiModelLooksAtTheDatabasesQueriesAndExports() throws Exception {
        String code = addDataSource();
        String flowId = oConvertUtils.id();
        // A released flow row with an empty design gives airag_flow a known row for the selects
        // and the export below.
        jdbcTemplate.update("INSERT INTO airag_flow (id, status, design) VALUES (?, 'release', '{}')", flowId);

        // The text listing shows each data source as `code`:`name` (type:`...`) with its remark
        // indented on the next line, and this one must be among them.
        mockMvc.perform(signed(get(BASE + "/queryDataSourceInfoText")))
                .andExpect(content().string(containsString("`" + code + "`:`库" + code + "` (type:`" + DbType.MARIADB.getDesc() + "`)\n  > `the test's own`")));
        // With a dbSourceKey, the type route answers plain text rather than JSON.
        mockMvc.perform(signed(get(BASE + "/queryDataSourceType"), "dbSourceKey", code))
                .andExpect(content().string(DbType.MARIADB.getDesc()));
        mockMvc.perform(signed(get(BASE + "/queryTablesInfo"), "dbSourceKey", code))
                .andExpect(jsonPath("$.result.airag_flow").exists());
        // Without a dbSourceKey, the text table listing still names airag_flow, with ". " before
        // it, as in a numbered list.
        mockMvc.perform(signed(get(BASE + "/queryTablesInfoText")))
                .andExpect(content().string(containsString(". `airag_flow`")));
        // Metadata for airag_flow: id is flagged as the primary key and status is declared as
        // VARCHAR(16).
        mockMvc.perform(signed(get(BASE + "/queryTableMetadata"), "tableName", "airag_flow"))
                .andExpect(jsonPath("$.result.columns[?(@.columnName == 'id')].primaryKey").value(true))
                .andExpect(jsonPath("$.result.columns[?(@.columnName == 'status')].dataType").value("VARCHAR(16)"));

        // The %s slot lets one select be reused with an extra JSON member before the closing
        // brace. For example, format(select, "") gives {"sql":"select ..."}, and passing
        // ",\"dbSourceKey\":\"mcp_...\"" adds the data source.
        String select = "{\"sql\":\"select id, status from airag_flow where id = '" + flowId + "'\"%s}";
        mockMvc.perform(signed(post(BASE + "/sqlExecute")).contentType(MediaType.APPLICATION_JSON).content(String.format(select, "")))
                .andExpect(jsonPath("$.result[0].status").value("release"));
        mockMvc.perform(signed(post(BASE + "/sqlExecute")).contentType(MediaType.APPLICATION_JSON)
                        .content(String.format(select, ",\"dbSourceKey\":\"" + code + "\"")))
                .andExpect(jsonPath("$.result[0].id").value(flowId));
        // The addDataSource call inside the body adds a second row, so the IN list matches two
        // codes. With pageSize 1 and pageNo 2, total is 2 and the page holds one record.
        mockMvc.perform(signed(post(BASE + "/sqlPageExecute")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sql\":\"select code from sys_data_source where code in ('" + code + "', '" + addDataSource() + "') order by code\","
                                + "\"dbSourceKey\":\"" + code + "\",\"pageNo\":2,\"pageSize\":1}"))
                .andExpect(jsonPath("$.result.total").value(2))
                .andExpect(jsonPath("$.result.records.length()").value(1));

        // columns renames status to a header title. The sheet's row 0 holds the headers and row 1
        // the flow's values, with status in the cell after id.
        byte[] xls = mockMvc.perform(signed(post(BASE + "/sqlExportXls")).contentType(MediaType.APPLICATION_JSON)
                        .content(String.format(select, ",\"columns\":{\"status\":\"状态\"}")))
                .andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
        assertEquals("状态", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("release", sheet.getRow(1).getCell(1).getStringCellValue());

        // This route is called with the token alone, no signature. type lists several chart names
        // separated by commas, and a name with no example answers "not found!".
        mockMvc.perform(get(BASE + "/getChartExampleJson").param("type", "bar,radar").header("X-Access-Token", adminToken()))
                .andExpect(jsonPath("$.bar.series[0].type").value("bar"))
                .andExpect(jsonPath("$.radar").value("not found!"));
    }

    @Test
    void onlyQueriesRunAndOnlySignedCallsAreServed() throws Exception {
        String code = addDataSource();
        // A delete through the plain route with a dbSourceKey is refused with success false and
        // the non-query message.
        mockMvc.perform(signed(post(BASE + "/sqlExecute")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sql\":\"delete from sys_data_source where code = '" + code + "'\",\"dbSourceKey\":\"" + code + "\"}"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("不支持执行非查询类SQL语句"));
        // An update through the paged route, with no dbSourceKey, gets the same refusal.
        mockMvc.perform(signed(post(BASE + "/sqlPageExecute")).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"sql\":\"update sys_data_source set name = 'x' where code = '" + code + "'\"}"))
                .andExpect(jsonPath("$.message").value("不支持执行非查询类SQL语句"));
        // The row still exists and its name is not 'x', so neither statement ran.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from sys_data_source where code = ? and name <> 'x'", Integer.class, code));

        // Only the token is sent, with no timestamp or signature. The body is decoded as UTF-8 so
        // the signature-failure text compares as written.
        String answer = mockMvc.perform(get(BASE + "/queryTablesInfoText").header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(answer.contains("签名验证失败"), answer);
    }
}
