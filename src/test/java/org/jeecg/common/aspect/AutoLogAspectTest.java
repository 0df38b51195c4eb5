/*
 * Calls a logged route through MockMvc with a unique marker as a request parameter, then finds
 * this call's row in sys_log by that marker and checks the columns the aspect filled. The marker
 * keeps the LIKE match to one row even when other tests have written log rows.
 */
package org.jeecg.common.aspect;

import org.jeecg.ServerTestBase;
import org.jeecg.common.util.UUIDGenerator;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * A call of an {@code @AutoLog} route writes its operation-log row.
 */
class AutoLogAspectTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void writesTheOperationLogRow() throws Exception {
        String marker = UUIDGenerator.generate();
        // The response itself is not checked. Only the side effect in sys_log matters, and the
        // logContent parameter is expected to land inside request_param.
        mockMvc.perform(get("/test/base/list").param("logContent", marker)
                .header("X-Access-Token", adminToken()));

        // queryForMap fails unless exactly one row matches, so a missing or doubled log row fails
        // the test.
        Map<String, Object> row = jdbcTemplate.queryForMap(
                "SELECT log_type, log_content, operate_type, username, request_url, request_type, request_param, cost_time"
                        + " FROM sys_log WHERE request_param LIKE ?", "%" + marker + "%");
        assertEquals("测试-列表查询", row.get("log_content"));
        // Log type 2 and operate type 1 are the codes expected for this route. For cost_time only
        // its presence is required, since the time varies per call.
        assertEquals(2, ((Number) row.get("log_type")).intValue());
        assertEquals(1, ((Number) row.get("operate_type")).intValue());
        assertEquals("admin", row.get("username"));
        assertEquals("/test/base/list", row.get("request_url"));
        assertEquals("GET", row.get("request_type"));
        assertNotNull(row.get("cost_time"));
        assertTrue(row.get("request_param").toString().contains(marker));
    }
}
