/*
 * Runs the dataset-parameter service on a dataset row written straight through the DAO. Two
 * parameters are stored, then one is saved again under its id. They are read back by dataset id
 * and by report id plus dataset code. Last, one parameter is deleted in the same call that stores
 * the dataset's new SQL.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A dataset's parameters: saved (updated when stored, else inserted), read by dataset and by the
 * report's dataset code, and deleted together with storing the dataset's new SQL.
 */
class JmReportDbParamServiceTest extends ServerTestBase {

    @Autowired
    private IJmReportDbParamService paramService;
    @Autowired
    private JimuReportDbDao reportDbDao;

    @Test
    void savesReadsAndDeletesTheParametersOfADataset() {
        String reportId = id();
        String dbId = id();
        // The SQL names the two placeholders a and b that the parameters below stand for.
        reportDbDao.insert(new JmReportDb().setId(dbId).setJimuReportId(reportId).setDbCode("orders")
                .setDbDynSql("SELECT * FROM t WHERE a = '${a}' AND b = '${b}'"));
        JmReportDbParam a = new JmReportDbParam().setJimuReportHeadId(dbId).setParamName("a").setOrderNum(1).setSearchFlag(1);
        JmReportDbParam b = new JmReportDbParam().setJimuReportHeadId(dbId).setParamName("b").setOrderNum(2);
        paramService.saveOrUpdateBatch(Arrays.asList(a, b));
        // The first batch filled in b's id, so this save updates b instead of adding a third row.
        // That is why exactly two names are listed.
        paramService.saveOrUpdateBatch(Arrays.asList(b.setParamValue("7")));

        // The expected order a, b matches their order numbers 1 and 2.
        assertEquals(Arrays.asList("a", "b"), names(paramService.list(dbId)));
        // Index 1 is b. Its value 7 shows that the update reached the stored row.
        assertEquals("7", paramService.queryParamByDbcode(reportId, "orders").get(1).getParamValue());

        // The ids go in a JSON array. Here only b is deleted, while the SQL without ${b} is
        // stored.
        paramService.deleteParamByIdsAndUpdateDbSql(new JSONArray(Arrays.asList(b.getId())), dbId, "SELECT * FROM t WHERE a = '${a}'");
        assertEquals(Arrays.asList("a"), names(paramService.list(dbId)));
        assertEquals("SELECT * FROM t WHERE a = '${a}'", reportDbDao.get(dbId).getDbDynSql());
        // The dataset code is unchanged, so storing the SQL leaves the row's other fields alone.
        assertEquals("orders", reportDbDao.get(dbId).getDbCode());
    }

    /**
     * Gives a 32-character random hex id with the dashes removed.
     */
    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static List<String> names(List<JmReportDbParam> params) {
        return params.stream().map(JmReportDbParam::getParamName).collect(Collectors.toList());
    }
}
