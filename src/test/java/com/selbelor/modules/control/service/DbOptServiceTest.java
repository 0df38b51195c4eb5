/*
 * Inserts three dataset rows under a fresh report id, then queries them back through DbOptService.
 * It checks paging of the rows, the total count, and the field list a query yields.
 */
package com.selbelor.modules.control.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The control cabin's data query: one page of a query's rows, and the fields a query returns,
 * over datasets written through the report DAO.
 */
class DbOptServiceTest extends ServerTestBase {

    @Autowired
    private DbOptService dbOptService;
    @Autowired
    private JimuReportDbDao reportDbDao;

    @Test
    void pagesTheQueryRowsAndListsItsFields() {
        // The random report id makes the query's WHERE clause match only the rows inserted here.
        String reportId = UUID.randomUUID().toString().replace("-", "");
        // The codes are inserted out of order, so the a, b, c result comes from the query's ORDER
        // BY.
        for (String code : new String[] {"c", "a", "b"}) {
            reportDbDao.insert(new JmReportDb().setId(UUID.randomUUID().toString().replace("-", ""))
                    .setJimuReportId(reportId).setDbCode(code).setDbChName("set " + code));
        }
        String sql = "SELECT db_code, DB_CH_NAME FROM jimu_report_db WHERE jimu_report_id = '" + reportId + "' ORDER BY db_code";

        // Paging here starts at 1. With size 2, page 1 returns a and b with a total of 3, and page
        // 2 returns c.
        Map<String, Object> first = dbOptService.loadTableData("jimu_report_db", 1, 2, sql, null);
        assertEquals(Arrays.asList("a", "b"), codes(first.get("records")));
        assertEquals(3, first.get("total"));
        assertEquals(Arrays.asList("c"), codes(dbOptService.loadTableData("jimu_report_db", 2, 2, sql, null).get("records")));

        List<?> fields = (List<?>) dbOptService.queryFieldBySql(sql, null).get("fieldList");
        // Field names come back in lower case even though the query writes DB_CH_NAME in capitals.
        assertEquals(Arrays.asList("db_code", "db_ch_name"),
                fields.stream().map(f -> ((Map<?, ?>) f).get("fieldName")).collect(Collectors.toList()));
        // orderNum counts fields from 1, so the second field has 2.
        assertEquals(2, ((Map<?, ?>) fields.get(1)).get("orderNum"));
        // When no row matches the query, the result carries no fieldList key.
        assertFalse(dbOptService.queryFieldBySql(sql.replace(reportId, "none"), null).containsKey("fieldList"));
    }

    /**
     * Takes the db_code value of each record map, in record order.
     */
    private static List<Object> codes(Object records) {
        return ((List<?>) records).stream().map(r -> ((Map<?, ?>) r).get("db_code")).collect(Collectors.toList());
    }
}
