/*
 * Inserts one sys_log row through the fixture mapper, lists it by id through the test route, and
 * checks that the first record carries the added _dictText fields beside its own values. The
 * logContent check shows the record's plain fields pass through unchanged.
 */
package org.jeecg.common.aspect;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.common.fixture.SysLogRow;
import org.jeecg.common.fixture.mapper.SysLogRowMapper;
import org.jeecg.common.util.UUIDGenerator;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The records of a page get the text of each dictionary field, from a dictionary and from a table.
 */
class DictAspectTest extends ServerTestBase {

    @Autowired
    private SysLogRowMapper sysLogRowMapper;

    @Test
    void addsDictTextToThePageRecords() throws Exception {
        SysLogRow row = new SysLogRow();
        row.setId(UUIDGenerator.generate());
        row.setLogType(1);
        row.setUsername("admin");
        row.setLogContent("dict-" + row.getId());
        sysLogRowMapper.insert(row);

        // Filtering by the new row's id makes the page hold just this row, so record 0 is the
        // inserted one.
        String body = mockMvc.perform(get("/test/base/list?id=" + row.getId()).header("X-Access-Token", adminToken())).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        JSONObject record = JSONObject.parseObject(body).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        // The expected texts are the labels kept for log type 1 and for the user admin.
        assertEquals("是", record.getString("logType_dictText"));
        assertEquals("管理员", record.getString("username_dictText"));
        assertEquals(row.getLogContent(), record.getString("logContent"));
    }
}
