/*
 * Runs raw SQL through Spring's JdbcTemplate against the data source named multi-two, which the
 * class-level @DS selects for every method. Query methods return each row as a map from column
 * name to value. Update methods reduce the affected row count to a boolean that is true when at
 * least one row changed.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.service.ISenYuDataSourceTwo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据源2serviceImpl实现
 */
@Service
@DS("multi-two")
public class SenYuDataSourceTwoServiceImpl implements ISenYuDataSourceTwo {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<Map<String, Object>> queryForList(String sql) {
        // The sql is executed as given, with no bind parameters.
        return  jdbcTemplate.queryForList(sql);
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return jdbcTemplate.queryForList(sql, args);
    }

    @Override
    public boolean update(String sql) {
        boolean updated=false;
        // Unlike the three methods below, this one lets any database exception propagate to the
        // caller.
        int updatedRows = jdbcTemplate.update(sql);
        if(updatedRows>0){
            updated=true;
        }
        return updated;
    }

    @Override
    public boolean updateMOMain(String sql, float cDefine16, String moId) {
        boolean updated=false;
        try {
            // cDefine16 binds to the first placeholder in sql and moId to the second, so the
            // statement must list them in that order.
            int updatedRows = jdbcTemplate.update(sql, cDefine16, moId);
            if(updatedRows>0){
                updated=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return updated;
    }

    @Override
    public boolean updatePOMain(String sql, float cDefine16, String moId) {
        boolean updated=false;
        try {
            int updatedRows = jdbcTemplate.update(sql, cDefine16, moId);
            if(updatedRows>0){
                updated=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return updated;
    }

    @Override
    public boolean updateRdrecord(String sql, float cDefine16,String id) {
        boolean updated=false;
        try {
            int updatedRows = jdbcTemplate.update(sql, cDefine16,id);
            if(updatedRows>0){
                updated=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return updated;
    }
}
