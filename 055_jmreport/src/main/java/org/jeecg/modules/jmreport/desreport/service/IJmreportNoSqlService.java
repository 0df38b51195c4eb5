package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;

/**
 * Queries on the report's non-SQL data sources (MongoDB, Redis, files read through SQL), which the
 * NoSQL extension module provides.
 */
public interface IJmreportNoSqlService {

    List<Map<String, Object>> findList(String sql, String dbKey);

    Boolean testConnection(JmreportDynamicDataSourceVo dbSource);

    List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param);

    /** As the three-argument form, with the data set's names of the file's columns (field to column). */
    default List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param, Map<String, String> fieldMapping) {
        return findListByCalcite(dbKey, sql, param);
    }

    Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param);

    /** As the three-argument form, with the data set's names of the file's columns (field to column). */
    default Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param, Map<String, String> fieldMapping) {
        return findOneByCalcite(dbKey, sql, param);
    }
}
