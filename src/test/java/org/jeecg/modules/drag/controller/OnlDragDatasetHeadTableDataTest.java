/*
 * Checks a chart's figures read straight from a table. getTotalData sums the amount column by a
 * name field under a range and field filter, optionally split by a legend field or grouped by
 * month. getRawTableData returns plain rows matched by field values. The send helper builds each
 * request with a token, a timestamp and, when asked, a V-SIGN over the body's string-valued
 * top-level keys, while chart assembles the body a bar or pivot component sends. The table holds
 * four rows across two regions, two kinds and three months, one of them outside the year the
 * filter keeps.
 */
package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/** A chart's data from a table (/drag/onlDragDatasetHead getTotalData, getRawTableData) through the SQL service and the DAO's SQL. */
class OnlDragDatasetHeadTableDataTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Only string values enter the signature, so tableName and compName are signed while config
     * and condition, being objects, are not; with signed false the V-SIGN header is empty.
     */
    private JSONObject send(String route, JSONObject body, boolean signed) throws Exception {
        TreeMap<String, Object> sign = new TreeMap<>();
        sign.put("sign", "x");
        body.keySet().stream().filter(k -> body.get(k) instanceof String).forEach(k -> sign.put(k, body.get(k)));
        return JSONObject.parseObject(mockMvc.perform(post("/drag/onlDragDatasetHead/" + route).header("X-Access-Token", adminToken())
                .header("X-TIMESTAMP", String.valueOf(System.currentTimeMillis())).header("X-SIGN", "x")
                .header("V-SIGN", signed ? SignUtil.getParamsSign(sign) : "").contentType(MediaType.APPLICATION_JSON)
                .content(body.toJSONString())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * name is the grouping field with its type, value sums amount under the label Amount, and the
     * empty type array means no legend split.
     */
    private static JSONObject chart(String table, String compName, JSONObject filter, String name, String nameType) {
        JSONObject config = new JSONObject().fluentPut("name", JSONArray.parseArray("[{\"fieldName\":\"" + name + "\",\"fieldType\":\"" + nameType + "\"}]"))
                .fluentPut("value", JSONArray.parseArray("[{\"fieldName\":\"amount\",\"fieldType\":\"sum\",\"fieldTxt\":\"Amount\"}]"))
                .fluentPut("type", new JSONArray());
        return new JSONObject().fluentPut("tableName", table).fluentPut("compName", compName)
                .fluentPut("condition", new JSONObject().fluentPut("filter", filter)).fluentPut("config", config);
    }

    @Test
    void aTablesFiguresPivotAndRowsAreRead() throws Exception {
        String table = "drag_sql_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        jdbcTemplate.execute("CREATE TABLE " + table + " (region varchar(20), kind varchar(5), amount int, created datetime)");
        jdbcTemplate.update("INSERT INTO " + table + " VALUES ('north', 'a', 1, '2024-01-05'), ('north', 'b', 2, '2024-01-20'),"
                + " ('south', 'a', 3, '2024-02-03'), ('south', 'a', 4, '2023-12-30')");
        try {
            // the sum by region of kind a in 2024
            JSONObject filter = JSONObject.parseObject("{\"field\":\"created\",\"range\":[\"2024-01-01\",\"2024-12-31\"],\"mode\":\"and\","
                    + "\"fields\":[{\"field\":\"kind\",\"expression\":\"common_eq\",\"value\":\"a\"}]}");
            // The range and the kind-a entry are joined by and: north a 1 and south a 3 pass,
            // north b has the wrong kind, and south a 4 falls before the range.
            JSONObject result = send("getTotalData", chart(table, "JBar", filter, "region", "string"), true).getJSONObject("result");
            JSONArray rows = result.getJSONArray("chartData");
            // Two regions remain, with north first summing to 1 and south summing to 3.
            assertEquals(2, rows.size());
            assertEquals("north", rows.getJSONObject(0).getString("name"));
            assertEquals(1, rows.getJSONObject(0).getIntValue("value"));
            assertEquals("south", rows.getJSONObject(1).getString("name"));
            assertEquals(3, rows.getJSONObject(1).getIntValue("value"));

            // a legend (kind) without assist series: every region and kind pair, 0 where no row
            JSONObject legend = chart(table, "JBar", new JSONObject(), "region", "string");
            // With kind as the legend and no filter, 2 regions times 2 kinds give 4 rows, south b
            // counting 0 because no row has it.
            legend.getJSONObject("config").put("type", JSONArray.parseArray("[{\"fieldName\":\"kind\"}]"));
            assertEquals(4, send("getTotalData", legend, true).getJSONObject("result").getJSONArray("chartData").size());

            // the pivot table: the sum by month of a date field ("created" + type 2)
            rows = send("getTotalData", chart(table, "JPivotTable", new JSONObject(), "created2", "date"), true)
                    .getJSONObject("result").getJSONArray("rawData");
            // The three months come out in ascending order; the middle one holds north's 1 and 2,
            // which sum to 3.
            assertEquals("[\"2023-12\",\"2024-01\",\"2024-02\"]", JSONArray.toJSONString(rows.stream().map(r -> ((JSONObject) r).getString("created2")).toArray()));
            assertEquals(3, rows.getJSONObject(1).getIntValue("amount"));

            // the raw rows of one region
            JSONObject raw = new JSONObject().fluentPut("tableName", table).fluentPut("config", new JSONObject().fluentPut("formType", "table"))
                    .fluentPut("condition", JSONArray.parseArray("[{\"field\":\"region\",\"fieldValue\":\"south\"}]"));
            // Here condition is an array of field and value pairs, and south has two rows; the
            // request is sent unsigned and is still expected to return them.
            assertEquals(2, send("getRawTableData", raw, false).getJSONObject("result").getJSONArray("rawData").size());

            // a filter field that is not a plain name is refused, and so is an unsigned request
            filter.getJSONArray("fields").getJSONObject(0).put("field", "kind) OR (1=1");
            // With a parenthesis and OR in the field name the request fails, whether its signature
            // is valid or empty.
            assertFalse(send("getTotalData", chart(table, "JBar", filter, "region", "string"), true).getBooleanValue("success"));
            assertFalse(send("getTotalData", chart(table, "JBar", filter, "region", "string"), false).getBooleanValue("success"));
        } finally {
            // Dropped in finally so that the random table does not outlast a failed assertion.
            jdbcTemplate.execute("DROP TABLE " + table);
        }
    }
}
