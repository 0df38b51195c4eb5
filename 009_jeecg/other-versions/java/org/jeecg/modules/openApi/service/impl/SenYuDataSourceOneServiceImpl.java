/*
 * Runs raw SQL strings through Spring's JdbcTemplate, with every call in the class routed by the
 * @DS annotation to the data source named multi-one. Queries return rows as column-name maps, and
 * update reports only whether any row changed.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.documents.failDocument.service.ISyFailDocumentService;
import org.jeecg.modules.openApi.service.ISenYuDataSourceOne;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@DS("multi-one")
public class SenYuDataSourceOneServiceImpl implements ISenYuDataSourceOne {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ISyFailDocumentService failDocumentService;

    @Override
    public List<Map<String, Object>> queryForList(String sql) {
        List<Map<String, Object>> resultList = jdbcTemplate.queryForList(sql);
        return resultList;
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return jdbcTemplate.queryForList(sql, args);
    }

    //新增/修改/删除  SQL        true成功
    @Override
    public boolean update(String sql) {
        boolean flag = false;
        // Affected-row count: 0 (nothing matched) leaves the result false, and any positive count
        // makes it true.
        int i = jdbcTemplate.update(sql);
        if (i > 0) {
            flag = true;
        }

        return flag;
    }
}
