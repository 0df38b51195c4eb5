/*
 * Runs the big screen data source routes through MockMvc and checks their JSON replies. The
 * helpers build a JSON body, send it with the X-Access-Token header and parse the UTF-8 reply, and
 * add chains into list to learn the new record's id. add copies the master datasource's driver and
 * credentials from the Spring Environment, so a data source pointed at the master url really
 * connects. Tests that need another user insert a sys_user row with JdbcTemplate and sign a token
 * for it. The notice test also depends on Redis, the scheduled job and console output captured by
 * OutputCaptureExtension.
 */
package org.jeecg.modules.jmreport.visual.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.jeecg.ServerTestBase;
import org.jeecg.common.system.util.JwtUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The big screen's data sources (/bigscreen/bigScreenDb): their records, running a data source's
 * SQL with the logged-in user's system variables (BigScreenAspect), and the daily notice
 * (DataSourceErrorJob) to the creator of a data source that cannot connect.
 */
@ExtendWith(OutputCaptureExtension.class)
class JmreportBigScreenDbControllerTest extends ServerTestBase {

    /**
     * Property prefix of the primary dynamic datasource; appending driver-class-name, username,
     * password or url reads the settings the tests copy into new data sources.
     */
    private static final String MASTER = "spring.datasource.dynamic.datasource.master.";

    @Autowired
    private Environment env;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * The body is decoded as UTF-8 so the Chinese messages compare correctly; the HTTP status is
     * not checked, so failures show only in the success and message fields.
     */
    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject send(String token, String method, String url, Object body) throws Exception {
        String json = JSONObject.toJSONString(body);
        // Only the exact string "PUT" builds a put request; any other value, "POST" included, is
        // sent as a post.
        RequestBuilder request = "PUT".equals(method) ? put(url).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(json)
                : post(url).header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(json);
        return call(request);
    }

    private JSONArray list(String token, String keyWord) throws Exception {
        // The result is null if the reply has no result object, so a refused call fails here with
        // a NullPointerException rather than an assertion.
        return call(get("/bigscreen/bigScreenDb/list").header("X-Access-Token", token).param("keyWord", keyWord))
                .getJSONObject("result").getJSONArray("records");
    }

    /** Adds a data source on the given url and returns its id. */
    private String add(String token, String name, String url) throws Exception {
        JSONObject db = new JSONObject();
        db.put("name", name);
        // The type is MYSQL while the driver comes from the master settings, and the urls the
        // tests pass use the mariadb scheme.
        db.put("dbType", "MYSQL");
        db.put("dbDriver", env.getProperty(MASTER + "driver-class-name"));
        db.put("dbUrl", url);
        db.put("dbUsername", env.getProperty(MASTER + "username"));
        db.put("dbPassword", env.getProperty(MASTER + "password"));
        assertTrue(send(token, "POST", "/bigscreen/bigScreenDb/add", db).getBooleanValue("success"));
        // The names carry a nanoTime suffix, so the keyword search should return this record first
        // and alone.
        return list(token, name).getJSONObject(0).getString("id");
    }

    private JSONObject tableData(String token, String id, String sql) throws Exception {
        JSONObject param = new JSONObject();
        param.put("id", id);
        param.put("sql", sql);
        // The reply comes back whether or not the SQL ran, so callers read either result.data or
        // message.
        return send(token, "POST", "/bigscreen/bigScreenDb/getTableData", param);
    }

    @Test
    void dataSourcesAreAddedListedEditedAndDeleted() throws Exception {
        String token = adminToken();
        String name = "bsdb" + System.nanoTime();
        // The url names a database called none; adding, editing and deleting only touch the stored
        // record, so nothing connects to it.
        String id = add(token, name, "jdbc:mariadb://127.0.0.1:3306/none");
        assertEquals(ADMIN, list(token, name).getJSONObject(0).getString("createBy"));

        JSONObject edit = new JSONObject();
        edit.put("id", id);
        edit.put("name", name + "x");
        // Only id and name are sent; the dbUrl check below shows the edit keeps the fields it was
        // not given.
        assertTrue(send(token, "PUT", "/bigscreen/bigScreenDb/edit", edit).getBooleanValue("success"));
        JSONObject edited = call(get("/bigscreen/bigScreenDb/queryById").header("X-Access-Token", token).param("id", id)).getJSONObject("result");
        assertEquals(name + "x", edited.getString("name"));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/none", edited.getString("dbUrl"));

        assertTrue(call(delete("/bigscreen/bigScreenDb/delete").header("X-Access-Token", token).param("id", id)).getBooleanValue("success"));
        assertTrue(list(token, name).isEmpty());
    }

    @Test
    void aDataSourcesSqlRunsOnItsDatabaseWithTheUsersSystemVariables() throws Exception {
        String token = adminToken();
        // The master url makes the SQL run on the application's own database, which holds
        // sys_user.
        String id = add(token, "bsql" + System.nanoTime(), env.getProperty(MASTER + "url"));

        // #{sysUserCode} is replaced by the logged-in user's name, here the admin, so exactly one
        // row should match.
        JSONObject answer = tableData(token, id, "select username, email from sys_user where username = '#{sysUserCode}'");

        JSONArray rows = answer.getJSONObject("result").getJSONArray("data");
        assertEquals(1, rows.size(), answer.toJSONString());
        assertEquals("admin@localhost", rows.getJSONObject(0).getString("email"));

        // a faulty SQL fails, but does not count as a connection failure of the data source
        assertTrue(tableData(token, id, "select nothing from sys_user").getString("message").startsWith("SQL执行失败"));
        // The pause gives any failure counting time to write its Redis key before the check that
        // the key is still absent.
        Thread.sleep(500);
        assertFalse(redisUtil.hasKey("bigscreen:error:dbconn:" + id));
    }

    @Test
    void aUsersNameWithAQuoteIsQuotedInTheSql() throws Exception {
        String user = "bq" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The realname contains an apostrophe and is later placed inside a quoted SQL literal.
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, ?, 'x', 'x', 'A01', 1, 0)", user, user, "O'Neil " + user);
        String token = cacheToken(JwtUtil.sign(user, "x"));
        String id = add(token, "bsq" + System.nanoTime(), env.getProperty(MASTER + "url"));

        // The row is found only if the substituted realname keeps its apostrophe as part of the
        // string literal.
        JSONObject answer = tableData(token, id, "select username from sys_user where realname = '#{sysUserName}'");

        JSONArray rows = answer.getJSONObject("result").getJSONArray("data");
        assertEquals(user, rows.getJSONObject(0).getString("username"), answer.toJSONString());
    }

    @Test
    void theCreatorOfADataSourceThatCannotConnectIsNotified(CapturedOutput output) throws Exception {
        String user = "bs" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The email user@localhost is the address the notice is addressed to.
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, email, org_code, status, del_flag)"
                + " VALUES (?, ?, '大屏', 'x', 'x', ?, 'A01', 1, 0)", user, user, user + "@localhost");
        String token = cacheToken(JwtUtil.sign(user, "x"));
        // Port 1 on the local host refuses the connection, so every attempt fails to connect.
        String id = add(token, "bsbad" + System.nanoTime(), "jdbc:mariadb://127.0.0.1:1/none");

        // each failed connection counts; after the sixth the data source is no longer tried
        for (int i = 0; i < 6; i++) {
            assertTrue(tableData(token, id, "select 1").getString("message").startsWith("SQL执行失败"));
        }
        // The seventh call gets the threshold message instead of the SQL failure.
        assertTrue(tableData(token, id, "select 1").getString("message").contains("数据源已连接错误5次以上"));

        // Runs the job at once instead of waiting for its daily schedule.
        runScheduledJob(JobKey.jobKey("dataSourceErrorJob", "bigscreen"));
        String mail = "mail to " + user + "@localhost not sent";
        long until = System.currentTimeMillis() + 30000;
        // Polls the captured stdout for up to 30 s in 200 ms steps, since the log line may appear
        // after runScheduledJob returns.
        while (System.currentTimeMillis() < until && !output.getOut().contains(mail)) {
            Thread.sleep(200);
        }
        assertTrue(output.getOut().contains(mail));
    }

    @Test
    void aConnectionIsTestedOnlyOnADatabaseTypeTheProjectSupportsAndOnACheckedUrl() throws Exception {
        String token = adminToken();
        String route = "/bigscreen/bigScreenDb/testConnection";
        // the results are kept an hour under the settings: a user of its own makes them new
        String user = "u" + UUID.randomUUID().toString().replace("-", "");
        // the class path holds a driver of a kind that is no database the project reads
        JSONObject calcite = new JSONObject();
        // The Calcite driver is on the class path, yet the route refuses it with the
        // unsupported-type message.
        calcite.put("dbDriver", "org.apache.calcite.jdbc.Driver");
        calcite.put("dbUrl", "jdbc:calcite:");
        calcite.put("dbUsername", user);
        JSONObject refused = send(token, "POST", route, calcite);
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("数据库连接失败：不支持的数据库类型", refused.getString("message"));

        // an H2 database is one, but its INIT setting runs statements when a connection opens
        JSONObject h2 = new JSONObject();
        h2.put("dbDriver", "org.h2.Driver");
        // A per-user in-memory H2 name connects and answers result true.
        h2.put("dbUrl", "jdbc:h2:mem:" + user);
        h2.put("dbUsername", user);
        assertTrue(send(token, "POST", route, h2).getBooleanValue("result"));
        h2.put("dbUrl", "jdbc:h2:mem:" + user + ";INIT=CREATE SCHEMA IF NOT EXISTS S");
        refused = send(token, "POST", route, h2);
        assertFalse(refused.getBooleanValue("success"));
        // The refusal names the parameter in lower case as init=.
        assertEquals("数据库连接失败：安全风险：JDBC URL 包含危险参数或协议 [init=]", refused.getString("message"));
    }
}
