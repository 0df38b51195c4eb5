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

    Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param);
}
