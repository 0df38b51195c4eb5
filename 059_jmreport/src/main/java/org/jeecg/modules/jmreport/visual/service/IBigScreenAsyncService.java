package org.jeecg.modules.jmreport.visual.service;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 大屏异步任务
 */
public interface IBigScreenAsyncService {

    /**
     * Tests, after a failed query, whether the data source still connects; if not, counts one
     * more connection failure for it.
     */
    void testConnect(JdbcTemplate jdbcTemplate, String dbId);
}
