/*
 * Each test writes its own sys_log rows whose ids and contents share a fresh marker, calls the
 * list route with query parameters, and compares the ids of the returned records in order. The
 * marker keeps other rows of the table out of every match, so the expected lists can be exact. The
 * positive tests call insertRows before list because the query text reads marker.
 */
package org.jeecg.common.system.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.fixture.SysLogRow;
import org.jeecg.common.fixture.mapper.SysLogRowMapper;
import org.jeecg.common.util.UUIDGenerator;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * A list request's parameters become the query over a real table (sys_log).
 */
class QueryGeneratorTest extends ServerTestBase {

    @Autowired
    private SysLogRowMapper sysLogRowMapper;

    private String marker;

    private void insert(String id, int logType, String content, long cost) {
        SysLogRow row = new SysLogRow();
        row.setId(id);
        row.setLogType(logType);
        row.setLogContent(content);
        row.setCostTime(cost);
        sysLogRowMapper.insert(row);
    }

    private void insertRows() {
        // The first 30 characters of a generated id plus one letter make each row's id. The marker
        // also sits inside logContent, so a like match finds exactly these rows.
        marker = UUIDGenerator.generate().substring(0, 30);
        // Rows a to d share the marked content. Row c has log type 0 and row d costs 30, while row
        // e has other content, so each filter below drops a known row.
        insert(marker + "a", 1, "x-" + marker + "-y", 15);
        insert(marker + "b", 1, "x-" + marker + "-y", 12);
        insert(marker + "c", 0, "x-" + marker + "-y", 13);
        insert(marker + "d", 1, "x-" + marker + "-y", 30);
        insert(marker + "e", 1, "other", 14);
    }

    private JSONObject list(String query) throws Exception {
        // Every call sends a fresh admin token and decodes the body as UTF-8 before parsing the
        // Result.
        String body = mockMvc.perform(get("/test/base/list?" + query).header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSONObject.parseObject(body);
    }

    private static List<String> ids(JSONObject answer) {
        JSONArray records = answer.getJSONObject("result").getJSONArray("records");
        return records.stream().map(r -> ((JSONObject) r).getString("id")).collect(Collectors.toList());
    }

    @Test
    void equalsLikeRangeAndOrder() throws Exception {
        insertRows();
        // logType=1 drops c and the *marker* like drops e. Cost between 10 and 20 drops d at 30,
        // leaving a at 15 and b at 12, which ascending cost orders as b, a.
        JSONObject answer = list("logType=1&logContent=*" + marker + "*&costTime_begin=10&costTime_end=20&column=costTime&order=asc");
        assertEquals(List.of(marker + "b", marker + "a"), ids(answer));
    }

    @Test
    void superQueryAndInList() throws Exception {
        insertRows();
        // The like rule keeps a to d, and cost gt 13 drops b at 12 and c at 13, which is not
        // greater.
        String superQuery = "[{\"field\":\"logContent\",\"rule\":\"like\",\"val\":\"" + marker + "\"},"
                + "{\"field\":\"costTime\",\"rule\":\"gt\",\"val\":\"13\"}]";
        // The JSON is URL-encoded because of its quotes and brackets. The comma list of ids is an
        // in-condition combined with the super query, which leaves a at 15 and d at 30, and
        // descending cost orders them d, a.
        JSONObject answer = list("superQueryMatchType=and&superQueryParams=" + URLEncoder.encode(superQuery, StandardCharsets.UTF_8)
                + "&id=" + marker + "a," + marker + "d," + marker + "c&column=costTime&order=desc");
        assertEquals(List.of(marker + "d", marker + "a"), ids(answer));
    }

    @Test
    void refusesAnOrderThatIsNotAscOrDesc() throws Exception {
        // An order value with appended SQL must come back as a failed Result with code 500.
        JSONObject answer = list("column=costTime&order=desc;drop table sys_log");
        assertFalse(answer.getBooleanValue("success"));
        assertEquals(500, answer.getIntValue("code"));
    }
}
