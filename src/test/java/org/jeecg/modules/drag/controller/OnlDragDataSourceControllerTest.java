/*
 * Exercises the dashboards' data-source routes against the test database, whose master URL, user
 * and password are injected from the Spring configuration. The first test adds a source without a
 * password and lists it by a part of its name. It then tests the connection with the real
 * password, and again with a missing driver until the repeated-failure message appears, before
 * deleting the source. The second test checks two refusals the connection test makes: a driver
 * whose database type is not supported, and an H2 URL carrying an INIT setting.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

/** The dashboards' data sources (/drag/onlDragDataSource): add, list, test a connection, delete. */
class OnlDragDataSourceControllerTest extends ServerTestBase {

    /**
     * These are the master database settings the application runs on, so a test connection built
     * from them succeeds.
     */
    @Value("${spring.datasource.dynamic.datasource.master.url}")
    private String dbUrl;
    @Value("${spring.datasource.dynamic.datasource.master.username}")
    private String dbUser;
    @Value("${spring.datasource.dynamic.datasource.master.password}")
    private String dbPassword;

    private JSONObject call(RequestBuilder request) throws Exception {
        // Decodes the body as UTF-8 explicitly because several assertions compare Chinese
        // messages.
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject send(String token, String route, JSONObject body) throws Exception {
        return call(post("/drag/onlDragDataSource/" + route).header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    private JSONArray list(String token, String name) throws Exception {
        return call(get("/drag/onlDragDataSource/list").header("X-Access-Token", token).param("name", name))
                .getJSONObject("result").getJSONArray("records");
    }

    @Test
    void aSourceIsAddedListedTestedAndDeleted() throws Exception {
        String token = adminToken();
        // A random UUID makes the name unique, so the list below finds exactly this source.
        String name = "source-" + UUID.randomUUID();
        JSONObject source = new JSONObject().fluentPut("name", name).fluentPut("dbType", "MYSQL")
                .fluentPut("dbDriver", "org.mariadb.jdbc.Driver").fluentPut("dbUrl", dbUrl).fluentPut("dbUsername", dbUser);
        // Without dbPassword the add succeeds; the variant with a password returns code 500 and,
        // as the single listed row shows, stores nothing.
        assertTrue(send(token, "add", source).getBooleanValue("success"));
        // A password is stored encrypted: the cipher's key lookup is hidden code, so the add stops there and writes nothing.
        assertEquals(500, send(token, "add", new JSONObject(source).fluentPut("dbPassword", "secret")).getIntValue("code"));

        // Dropping the first three characters shows that the name filter matches a fragment, not
        // only the whole name.
        JSONArray found = list(token, name.substring(3));
        assertEquals(1, found.size());
        JSONObject row = found.getJSONObject(0);
        assertEquals(name, row.getString("name"));
        // The stored row gets type "drag", a connection count of 0 and no password.
        assertEquals("drag", row.getString("type"));
        assertEquals(0, row.getIntValue("connectTimes"));
        assertNull(row.getString("dbPassword"));

        // The connection test is given the real password in the request body, along with the other
        // settings of the added source.
        JSONObject vo = new JSONObject(source).fluentPut("dbPassword", dbPassword);
        JSONObject connected = send(token, "testConnection", vo);
        assertTrue(connected.getBooleanValue("success"));
        assertTrue(connected.getBooleanValue("result"));
        // A driver class that cannot be loaded yields the missing-driver message on the first
        // failure.
        vo.fluentPut("dbDriver", "no.such.Driver");
        assertEquals("数据库连接失败：驱动类不存在", send(token, "testConnection", vo).getString("message"));
        // Two more failures make three, so the fourth call answers with the message about three or
        // more connection errors.
        send(token, "testConnection", vo);
        send(token, "testConnection", vo);
        assertEquals("数据源已连接错误3次以上,请检查配置信息！", send(token, "testConnection", vo).getString("message"));

        // Deletes by the id of the listed row; listing by the full name then returns nothing.
        call(delete("/drag/onlDragDataSource/delete").header("X-Access-Token", token).param("id", row.getString("id")));
        assertEquals(0, list(token, name).size());
    }

    @Test
    void aConnectionIsTestedOnlyOnADatabaseTypeTheProjectSupportsAndOnACheckedUrl() throws Exception {
        String token = adminToken();
        // the class path holds a driver of a kind that is no database the project reads
        JSONObject calcite = new JSONObject().fluentPut("dbDriver", "org.apache.calcite.jdbc.Driver").fluentPut("dbUrl", "jdbc:calcite:");
        // The refusal comes as success false with the unsupported-type message, not as a failed
        // connection.
        JSONObject refused = send(token, "testConnection", calcite);
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("数据库连接失败：不支持的数据库类型", refused.getString("message"));

        // an H2 database is one, but its INIT setting runs statements when a connection opens
        String h2 = "jdbc:h2:mem:" + UUID.randomUUID();
        JSONObject plain = new JSONObject().fluentPut("dbDriver", "org.h2.Driver").fluentPut("dbUrl", h2);
        // An in-memory H2 URL with a random name connects, showing that H2 is an accepted type.
        assertTrue(send(token, "testConnection", plain).getBooleanValue("result"));
        JSONObject init = new JSONObject(plain).fluentPut("dbUrl", h2 + ";INIT=CREATE SCHEMA IF NOT EXISTS S");
        refused = send(token, "testConnection", init);
        assertFalse(refused.getBooleanValue("success"));
        // The message names the setting in lower case as "init=", though the URL spells it INIT.
        assertEquals("数据库连接失败：安全风险：JDBC URL 包含危险参数或协议 [init=]", refused.getString("message"));
    }
}
