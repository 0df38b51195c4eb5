/*
 * Inserts three jimu_report_db rows under a fresh report id, then runs SQL through the report DAO
 * with a named placeholder and a parameter map, and checks which rows come back. Only rows of that
 * report id can match, so other data in the table cannot change the result.
 */
package org.jeecg.config.jimureport.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * A report query's department codes ("orgCodes") are written into its SQL before the report DAO
 * runs it.
 */
class JimuAspectTest extends ServerTestBase {

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Test
    void orgCodesStandInTheQuery() {
        String reportId = UUID.randomUUID().toString().replace("-", "");
        for (String code : new String[] {"a", "b", "c"}) {
            reportDbDao.insert(new JmReportDb().setId(UUID.randomUUID().toString().replace("-", ""))
                    .setJimuReportId(reportId).setDbCode(code));
        }
        // The IN list holds :sqlParamsMap.orgCodes, which becomes valid SQL only once orgCodes is
        // written in its place.
        String sql = "SELECT db_code FROM jimu_report_db WHERE jimu_report_id = '" + reportId
                + "' AND db_code IN (:sqlParamsMap.orgCodes) ORDER BY db_code";
        // The value is a ready SQL fragment with its own quotes, 'a','c', so b is left out.
        // Ordering by db_code makes the result a then c.
        List<Map<String, Object>> rows = reportDbDao.selectListBySql(sql, Map.of("orgCodes", "'a','c'"));
        assertEquals(List.of("a", "c"), rows.stream().map(row -> String.valueOf(row.get("db_code"))).collect(Collectors.toList()));
    }
}
