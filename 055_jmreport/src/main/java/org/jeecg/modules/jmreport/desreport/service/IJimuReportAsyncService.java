package org.jeecg.modules.jmreport.desreport.service;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Work on the report's data sources that runs beside the request.
 */
public interface IJimuReportAsyncService {

    /** After a failed query: tries the data source's connection and counts the failures of data source id. */
    void testConnect(JdbcTemplate jdbcTemplate, String id);
}
