/*
 * Exercises the chat BI data source routes against the test server's own master database; its URL,
 * driver and credentials come from the Spring environment. Add and list are checked only through
 * their response messages. Connections are tested on a saved source by id and on raw parameters,
 * where a class that is not a JDBC driver is refused. Delete removes a source of type "chat2bi"
 * but refuses one of type "0" and leaves it in place. Sources are written straight through the DAO
 * by source(), each with a random id.
 */
package org.jeecg.modules.chat2bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Chat BI's data sources as the admin calls them: add and list stop at the request helper's tenant
 * call (README); a chat BI source written to the report's table is tested on this machine's
 * database and deleted, a report's own source is refused.
 */
class Chat2biDatasourceControllerTest extends ServerTestBase {

    @Autowired
    private Chat2biJimuDatasourceDao datasourceDao;
    @Autowired
    private Environment env;

    @Test
    void dataSourcesAreAddedTestedAndDeleted() throws Exception {
        // An add with a name but no URL is refused before anything else happens.
        assertEquals("数据源名称和 JDBC URL 不能为空", post("/jimu/chat2bi/datasource/add", "{\"name\":\"orders\"}").getString("message"));
        String url = env.getProperty("spring.datasource.dynamic.datasource.master.url");
        JSONObject add = post("/jimu/chat2bi/datasource/add", new JSONObject().fluentPut("name", "orders").fluentPut("url", url).toJSONString());
        assertTrue(add.getString("message").contains("encrypted classes are not part of this code base"));
        assertTrue(get("/jimu/chat2bi/datasource/list").getString("message").contains("encrypted classes are not part of this code base"));

        // A source of type "chat2bi" pointing at the master database must connect when tested by
        // its id.
        JimuDataSource own = source("chat2bi", url);
        assertEquals("连接成功", post("/jimu/chat2bi/datasource/test", "{\"id\":\"" + own.getId() + "\"}").getString("message"));
        // An unknown id fails the connection test with the "not found" reason added after the
        // failure prefix.
        assertEquals("连接失败：数据源不存在", post("/jimu/chat2bi/datasource/test", "{\"id\":\"none\"}").getString("message"));

        JimuDataSource report = source("0", url);
        assertTrue(post("/jimu/chat2bi/datasource/delete", "{\"id\":\"" + report.getId() + "\"}").getString("message").startsWith("删除失败"));
        assertTrue(post("/jimu/chat2bi/datasource/delete", "{\"id\":\"" + own.getId() + "\"}").getBooleanValue("success"));
        // The DAO returns null for the deleted source's id.
        assertNull(datasourceDao.get(own.getId()));
        assertEquals(report.getId(), datasourceDao.get(report.getId()).getId());
    }

    @Test
    void connectionTestRefusesAClassThatIsNotADriver() throws Exception {
        JSONObject params = new JSONObject().fluentPut("url", env.getProperty("spring.datasource.dynamic.datasource.master.url"))
                .fluentPut("username", env.getProperty("spring.datasource.dynamic.datasource.master.username"))
                .fluentPut("password", env.getProperty("spring.datasource.dynamic.datasource.master.password"));
        // Testing with the master's own driver class must connect.
        params.put("driverClassName", env.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"));
        assertEquals("连接成功", post("/jimu/chat2bi/datasource/testParams", params.toJSONString()).getString("message"));
        // java.util.Timer loads as a class but is not a JDBC driver, so the test fails and the
        // message names the class.
        params.put("driverClassName", "java.util.Timer");
        assertEquals("连接失败：驱动类无效: java.util.Timer", post("/jimu/chat2bi/datasource/testParams", params.toJSONString()).getString("message"));
    }

    /**
     * Inserts a source that copies the master database's connection settings, differing only in
     * type, and returns the object itself so callers can use its id.
     */
    private JimuDataSource source(String type, String url) {
        JimuDataSource source = new JimuDataSource();
        // A UUID without its four dashes gives a 32-character hex id, so repeated calls never
        // collide.
        source.setId(UUID.randomUUID().toString().replace("-", ""));
        source.setName("orders");
        source.setDbType("MYSQL");
        source.setDbDriver(env.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"));
        source.setDbUrl(url);
        source.setDbUsername(env.getProperty("spring.datasource.dynamic.datasource.master.username"));
        source.setDbPassword(env.getProperty("spring.datasource.dynamic.datasource.master.password"));
        source.setType(type);
        datasourceDao.insert(source, ADMIN);
        return source;
    }

    /**
     * Every call carries the admin token, and the body is decoded as UTF-8 before JSON parsing.
     */
    private JSONObject get(String url) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.get(url).header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Same as get, but sends the body as JSON.
     */
    private JSONObject post(String url, String body) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(MockMvcRequestBuilders.post(url).header("X-Access-Token", adminToken())
                .contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
