/*
 * Calls the form option routes through MockMvc as admin; `call` parses each reply as JSON and
 * `options` takes its `result` array. The dictionary test builds a dictionary and its entries
 * through the dictionary API, then reads them back in full, filtered and paged. The table tests
 * register a data source that points at the master database and read `jimu_dict` itself through it
 * as an options table. The failing-connection test gives the data source a wrong password and
 * polls its counter. Each table test removes its own rows in `finally`.
 */
package org.jeecg.modules.jmreport.form.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A report form's options from a report dictionary (all entries in their order, those whose
 * text holds the search text, or one page of them), and from a table of a registered data source,
 * which the report's data source layer opens and queries, counting the connections that fail.
 */
class FormApiControllerTest extends ServerTestBase {

    /**
     * Writes and removes data source and dictionary rows directly.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Provides the master connection settings copied into each registered data source.
     */
    @Autowired
    private Environment environment;

    @Test
    void offersTheEntriesOfADictionary() throws Exception {
        // "f" plus 12 random hex characters, a dictionary code no other run shares.
        String code = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        call(post("/jmreport/dict/add").contentType(MediaType.APPLICATION_JSON).content("{\"dictName\":\"Status\",\"dictCode\":\"" + code + "\"}"));
        // The new dictionary's id, taken from the first record of the list filtered by its code.
        String dictId = call(get("/jmreport/dict/list").param("dictCode", code)).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
        // Paid is added first with sort order 2, Open second with 1, so the results follow sort
        // order, not insertion order.
        addItem(dictId, "Paid", "2", 2);
        addItem(dictId, "Open", "1", 1);

        JSONArray all = options(get("/jmreport/form/getDictList").param("dictCode", code).param("queryAll", "true"));
        assertEquals(2, all.size());
        assertEquals("Open", all.getJSONObject(0).getString("text"));
        assertEquals("1", all.getJSONObject(0).getString("value"));

        // "ai" is in "Paid" but not in "Open".
        JSONArray found = options(get("/jmreport/form/getDictList").param("dictCode", code).param("searchText", "ai").param("queryAll", "true"));
        assertEquals(1, found.size());
        assertEquals("2", found.getJSONObject(0).getString("value"));

        // With page size 1, page 2 is the second entry by sort order, which is Paid.
        JSONArray page = options(get("/jmreport/form/getDictList").param("dictCode", code).param("queryAll", "false").param("pageNo", "2").param("pageSize", "1"));
        assertEquals(1, page.size());
        assertEquals("Paid", page.getJSONObject(0).getString("text"));

        call(delete("/jmreport/dict/thoroughDelete").param("id", dictId));
    }

    @Test
    void readsATableDictionaryThroughADataSource() throws Exception {
        String code = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The data source's id and code are the same string, which the `dictCode` list below names
        // first.
        String dataSource = "ds" + code;
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_driver, db_url, db_username, db_password, connect_times)"
                + " VALUES (?, ?, ?, 'MYSQL', ?, ?, ?, ?, 0)", dataSource, "test", dataSource,
                environment.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.url"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.username"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.password"));
        // Adds a `jimu_dict` row with this code and the name "Table", which the table query is
        // meant to find.
        call(post("/jmreport/dict/add").contentType(MediaType.APPLICATION_JSON).content("{\"dictName\":\"Table\",\"dictCode\":\"" + code + "\"}"));
        try {
            // The comma list names the data source, the table, the value column and the text
            // column, so `value` carries `dict_code` and `text` carries `dict_name`. `searchSql`
            // limits the rows to this run's code.
            JSONArray rows = options(get("/jmreport/form/getTableDictList").param("dictCode", dataSource + ",jimu_dict,dict_code,dict_name")
                    .param("searchSql", "where dict_code = '" + code + "'").param("queryAll", "true"));
            assertEquals(1, rows.size());
            assertEquals(code, rows.getJSONObject(0).getString("value"));
            assertEquals("Table", rows.getJSONObject(0).getString("text"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", dataSource);
            // The dictionary row is removed by its code straight from `jimu_dict`.
            jdbcTemplate.update("DELETE FROM jimu_dict WHERE dict_code = ?", code);
        }
    }

    /** A quoted value of the search condition is matched as written, a backslash in it included. */
    @Test
    void matchesAConditionValueThatHoldsABackslash() throws Exception {
        String code = "h" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String dataSource = "ds" + code;
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_driver, db_url, db_username, db_password, connect_times)"
                + " VALUES (?, ?, ?, 'MYSQL', ?, ?, ?, ?, 0)", dataSource, "test", dataSource,
                environment.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.url"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.username"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.password"));
        // The Java literal gives the JSON text `d:\\reports`, which decodes to the stored name
        // `d:\reports` with one backslash.
        call(post("/jmreport/dict/add").contentType(MediaType.APPLICATION_JSON).content("{\"dictName\":\"d:\\\\reports\",\"dictCode\":\"" + code + "\"}"));
        try {
            JSONArray rows = options(get("/jmreport/form/getTableDictList").param("dictCode", dataSource + ",jimu_dict,dict_code,dict_name")
                    .param("searchSql", "where dict_name = 'd:\\reports' and dict_code = '" + code + "'").param("queryAll", "true"));
            assertEquals(1, rows.size());
            assertEquals("d:\\reports", rows.getJSONObject(0).getString("text"));
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", dataSource);
            jdbcTemplate.update("DELETE FROM jimu_dict WHERE dict_code = ?", code);
        }
    }

    @Test
    void countsTheFailedConnectionsOfADataSource() throws Exception {
        String dataSource = "ds" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Same driver, url and user as the master, but the password "not-the-password", so opening
        // the connection fails.
        jdbcTemplate.update("INSERT INTO jimu_report_data_source (id, name, code, db_type, db_driver, db_url, db_username, db_password, connect_times)"
                + " VALUES (?, ?, ?, 'MYSQL', ?, ?, ?, ?, 0)", dataSource, "test", dataSource,
                environment.getProperty("spring.datasource.dynamic.datasource.master.driver-class-name"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.url"),
                environment.getProperty("spring.datasource.dynamic.datasource.master.username"), "not-the-password");
        try {
            JSONObject answer = call(get("/jmreport/form/getTableDictList").param("dictCode", dataSource + ",jimu_dict,dict_code,dict_name").param("queryAll", "true"));
            assertEquals(false, answer.getBoolean("success"));
            // The counter is polled every 200 ms, up to 50 times (about 10 s), stopping at the
            // first non-zero value, so a count stored after the reply is still seen.
            Integer times = 0;
            for (int i = 0; i < 50 && times == 0; i++) {
                Thread.sleep(200);
                times = jdbcTemplate.queryForObject("SELECT connect_times FROM jimu_report_data_source WHERE id = ?", Integer.class, dataSource);
            }
            // One failed request counts exactly one failed connection.
            assertEquals(1, times);
        } finally {
            jdbcTemplate.update("DELETE FROM jimu_report_data_source WHERE id = ?", dataSource);
        }
    }

    /** The user list of a form without a user source gives its first page when no page number is sent. */
    @Test
    void listsTheFirstPageOfUsersWithoutAPageNumber() throws Exception {
        // Only `queryAll` = false is sent, with no page number and no page size.
        JSONArray users = call(get("/jmreport/form/getUserList").param("queryAll", "false")).getJSONObject("result").getJSONArray("data");
        // The expected page holds 10 users, the first of them admin0.
        assertEquals(10, users.size());
        assertEquals("admin0", users.getJSONObject(0).getString("username"));
    }

    /**
     * Adds one entry to the dictionary with the given text, value and sort order.
     */
    private void addItem(String dictId, String text, String value, int order) throws Exception {
        call(post("/jmreport/dictItem/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"dictId\":\"" + dictId + "\",\"itemText\":\"" + text + "\",\"itemValue\":\"" + value + "\",\"sortOrder\":" + order + "}"));
    }

    private JSONArray options(MockHttpServletRequestBuilder request) throws Exception {
        return call(request).getJSONArray("result");
    }

    /**
     * Each request is sent as admin; the reply body is parsed whether or not the call succeeded.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSONObject.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString());
    }
}
