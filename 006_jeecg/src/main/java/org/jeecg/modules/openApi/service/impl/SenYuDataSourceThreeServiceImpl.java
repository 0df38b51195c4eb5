/*
 * Implements the SenYu gateway over Spring's JdbcTemplate. @DS("multi-three") on the class sends
 * each call to the dynamic data source named multi-three. Each update returns true only if it
 * changed at least one row.
 */
package org.jeecg.modules.openApi.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.service.ISenYuDataSourceThree;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@DS("multi-three")
public class SenYuDataSourceThreeServiceImpl implements ISenYuDataSourceThree {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<Map<String, Object>> queryForList(String sql) {
        return jdbcTemplate.queryForList(sql);
    }

    @Override
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        // The varargs bind to the ? placeholders positionally rather than being concatenated into
        // the SQL.
        return jdbcTemplate.queryForList(sql, args);
    }

    @Override
    public boolean update(String sql) {
        boolean updated = false;
        // Exceptions from this call are not caught and reach the caller.
        int updatedRows = jdbcTemplate.update(sql);
        if (updatedRows>0){
            updated = true;
        }
        return updated;
    }

    @Override
    public boolean updateMOMain(String sql, float cDefine16, String moId) {
        boolean updated = false;
        try{
            // Two placeholders are expected, bound as cDefine16 then the id. Errors are printed
            // and swallowed, so a false result can mean no matching row or a failed statement.
            int updatedRows = jdbcTemplate.update(sql,new Object[]{cDefine16,moId});
            if (updatedRows>0){
                updated = true;
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return updated;
    }

    @Override
    public boolean updatePOMain(String sql, float cDefine16, String moId) {
        boolean updated = false;
        try{
            int updatedRows = jdbcTemplate.update(sql,new Object[]{cDefine16,moId});
            if (updatedRows>0){
                updated = true;
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return updated;
    }

    @Override
    public boolean updateRdrecord(String sql, float cDefine16, String id) {
        boolean updated = false;
        try{
            int updatedRows = jdbcTemplate.update(sql,new Object[]{cDefine16,id});
            if (updatedRows>0){
                updated = true;
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return updated;
    }
}
