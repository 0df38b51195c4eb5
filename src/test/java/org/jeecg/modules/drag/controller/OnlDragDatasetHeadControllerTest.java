/*
 * Exercises the SQL data-set routes against a throwaway table of three rows (a 1, b 2, c 3). A
 * data-source row is inserted straight into jimu_report_data_source with the plain master
 * password. A data set's SQL carries ${...} placeholders: queryFieldBySql reads its columns, add
 * stores the head with its field items and parameters, and getAllChartData runs it. A value given
 * in the request replaces the stored parameter value, and the chartData helper adds the signature
 * headers that route is sent with. Both tests that create a table and a source remove them in a
 * finally block.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.config.sign.util.SignUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.RequestBuilder;

/** The dashboards' SQL data sets (/drag/onlDragDatasetHead): read a SQL's fields, add, list, query its data, edit, delete. */
class OnlDragDatasetHeadControllerTest extends ServerTestBase {

    /**
     * Used to create and drop the test table, to write and remove the source row, and to count
     * item and parameter rows after a delete.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * The master connection settings are copied into the inserted source row, so the data set
     * reads the same database that holds the test table.
     */
    @Value("${spring.datasource.dynamic.datasource.master.url}")
    private String dbUrl;
    @Value("${spring.datasource.dynamic.datasource.master.username}")
    private String dbUser;
    @Value("${spring.datasource.dynamic.datasource.master.password}")
    private String dbPassword;

    private JSONObject call(RequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject send(String token, String route, JSONObject body) throws Exception {
        return call(post("/drag/onlDragDatasetHead/" + route).header("X-Access-Token", token)
                .contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    /** The data of a data set, asked as the designer does: signed with the body's text values (SignUtil). */
    private JSONArray chartData(String token, JSONObject body) throws Exception {
        // A TreeMap keeps the keys sorted; it holds only "sign" (the same "x" as the X-SIGN
        // header) and the id, so the params object in the body is left out of the signature.
        TreeMap<String, Object> signed = new TreeMap<>();
        signed.put("sign", "x");
        signed.put("id", body.getString("id"));
        return call(post("/drag/onlDragDatasetHead/getAllChartData").header("X-Access-Token", token)
                .header("X-TIMESTAMP", String.valueOf(System.currentTimeMillis())).header("X-SIGN", "x")
                .header("V-SIGN", SignUtil.getParamsSign(signed)).contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()))
                .getJSONObject("result").getJSONArray("data");
    }

    @Test
    void aSqlDataSetIsAddedListedQueriedEditedAndDeleted() throws Exception {
        String token = adminToken();
        // Twelve hex characters from a UUID name the table, the source and the data set for this
        // run.
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String table = "drag_ds_" + key;
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('a', 1), ('b', 2), ('c', 3)");
        // the source's password is kept plain: the add route would encrypt it with the hidden key lookup
        String source = "src" + key;
        // The source's id and name are both the source string, and the routes below receive that
        // string as dbCode.
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, db_type, db_driver, db_url, db_username, db_password, type)"
                + " VALUES (?, ?, 'MYSQL', 'org.mariadb.jdbc.Driver', ?, ?, ?, 'drag')", source, source, dbUrl, dbUser, dbPassword);
        try {
            // ${min} is filled first from paramArray and later from the data set's stored
            // parameter list.
            String sql = "select name, amount from " + table + " where amount >= ${min}";
            // paramArray is sent as a JSON string, not an array; with min 1 the query is valid and
            // its two columns come back in select order.
            JSONObject parsed = send(token, "queryFieldBySql", new JSONObject().fluentPut("sql", sql).fluentPut("dbCode", source)
                    .fluentPut("paramArray", "[{\"paramName\":\"min\",\"paramValue\":\"1\"}]"));
            JSONArray fields = parsed.getJSONObject("result").getJSONArray("fieldList");
            assertEquals("name", fields.getJSONObject(0).getString("fieldName"));
            assertEquals("amount", fields.getJSONObject(1).getString("fieldName"));
            // A DROP statement given to the field reader is answered with code 500, and the table
            // is still there for the rest of the test.
            assertEquals(500, send(token, "queryFieldBySql", new JSONObject().fluentPut("sql", "drop table " + table)
                    .fluentPut("dbCode", source)).getIntValue("code"));

            String name = "set-" + key;
            // The data set reuses the parsed fields as its items and stores min as 2; parentId is
            // a tag-based group id, and no group row is created for it.
            JSONObject set = new JSONObject().fluentPut("name", name).fluentPut("dbSource", source).fluentPut("dataType", "sql")
                    .fluentPut("querySql", sql).fluentPut("parentId", "group-" + key).fluentPut("datasetItemList", fields)
                    .fluentPut("datasetParamList", JSONArray.parseArray("[{\"paramName\":\"min\",\"paramValue\":\"2\"}]"));
            assertTrue(send(token, "add", set).getBooleanValue("success"));
            assertFalse(send(token, "add", set).getBooleanValue("success"), "a second data set of the same name is refused");

            // Listing by the key alone matches the set's name "set-" plus key as a fragment.
            JSONArray found = call(get("/drag/onlDragDatasetHead/list").header("X-Access-Token", token).param("name", key))
                    .getJSONObject("result").getJSONArray("records");
            assertEquals(1, found.size());
            String id = found.getJSONObject(0).getString("id");
            JSONObject read = call(get("/drag/onlDragDatasetHead/queryAllById").header("X-Access-Token", token).param("id", id))
                    .getJSONObject("result");
            // Both field items and the stored parameter value "2" come back through queryAllById.
            assertEquals(2, read.getJSONArray("datasetItemList").size());
            assertEquals("2", read.getJSONArray("datasetParamList").getJSONObject(0).getString("paramValue"));

            // the stored parameter's value, then one the request gives
            JSONArray data = chartData(token, new JSONObject().fluentPut("id", id));
            // With the stored min of 2 the query returns b and c; with min 3 from the request's
            // params only c is left.
            assertEquals(2, data.size());
            data = chartData(token, new JSONObject().fluentPut("id", id).fluentPut("params", new JSONObject().fluentPut("min", "3")));
            assertEquals(1, data.size());
            assertEquals("c", data.getJSONObject(0).getString("name"));

            // The edit reuses the read object, so its id, its items and the stored min of 2 go
            // along; amount < 2 leaves only a, and removing the second item leaves one field.
            read.put("querySql", "select name from " + table + " where amount < ${min}");
            read.getJSONArray("datasetItemList").remove(1);
            assertTrue(send(token, "edit", read).getBooleanValue("success"));
            JSONObject edited = call(get("/drag/onlDragDatasetHead/queryAllById").header("X-Access-Token", token).param("id", id))
                    .getJSONObject("result");
            assertEquals(1, edited.getJSONArray("datasetItemList").size());
            data = chartData(token, new JSONObject().fluentPut("id", id));
            assertEquals("a", data.getJSONObject(0).getString("name"));
            assertEquals(1, data.size());

            // a parameter without a default value, asked without a value
            read.put("querySql", "select name from " + table + " where name like '${n}%'");
            // Replacing the list drops min and leaves n as the only parameter, with no value.
            read.put("datasetParamList", JSONArray.parseArray("[{\"paramName\":\"n\"}]"));
            assertTrue(send(token, "edit", read).getBooleanValue("success"));
            // With no value given anywhere, the like filter still matches all three rows.
            assertEquals(3, chartData(token, new JSONObject().fluentPut("id", id)).size());

            // Deleting the head also removes its rows in onl_drag_dataset_item and
            // onl_drag_dataset_param, as the two counts by head_id check.
            assertTrue(call(delete("/drag/onlDragDatasetHead/delete").header("X-Access-Token", token).param("id", id)).getBooleanValue("success"));
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM onl_drag_dataset_item WHERE head_id = ?", Integer.class, id));
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM onl_drag_dataset_param WHERE head_id = ?", Integer.class, id));
        } finally {
            // Cleanup runs even when an assertion fails, so neither the table nor the source row
            // outlasts the test.
            jdbcTemplate.execute("DROP TABLE " + table);
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", source);
        }
    }

    @Test
    void theFieldsOfSqlTheParserRefusesAreReadFromTheDatabase() throws Exception {
        // Sets up the same kind of table and source as the first test, but with one row, and only
        // reads fields.
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String table = "drag_ds_" + key;
        jdbcTemplate.execute("CREATE TABLE " + table + " (name varchar(20), amount int)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('a', 1)");
        String source = "src" + key;
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, db_type, db_driver, db_url, db_username, db_password, type)"
                + " VALUES (?, ?, 'MYSQL', 'org.mariadb.jdbc.Driver', ?, ?, ?, 'drag')", source, source, dbUrl, dbUser, dbPassword);
        try {
            // the null-safe equal of MariaDB is no syntax of the SQL parser
            JSONArray fields = send(adminToken(), "queryFieldBySql", new JSONObject().fluentPut("sql", "select name, amount from " + table
                    + " where amount <=> 1").fluentPut("dbCode", source)).getJSONObject("result").getJSONArray("fieldList");
            // The parser cannot read <=>, yet the fields still arrive as name then amount, so they
            // come from the database.
            assertEquals("name", fields.getJSONObject(0).getString("fieldName"));
            assertEquals("amount", fields.getJSONObject(1).getString("fieldName"));
        } finally {
            jdbcTemplate.execute("DROP TABLE " + table);
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", source);
        }
    }

    @Test
    void theDictionariesAreTheSystemsOwn() throws Exception {
        // The yn code is answered from the system's own dictionary: 是 with value 1, then 否 with
        // value 0.
        JSONObject dicts = call(get("/drag/onlDragDatasetHead/getDictByCodes").header("X-Access-Token", adminToken()).param("codes", "yn"))
                .getJSONObject("result");
        assertEquals("[{\"text\":\"是\",\"value\":\"1\"},{\"text\":\"否\",\"value\":\"0\"}]", dicts.getJSONArray("yn").toJSONString());
    }
}
