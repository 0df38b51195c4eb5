package com.selbelor.modules.control.service;

import java.util.Map;

/**
 * Runs a data query of the control cabin: one page of its rows, or the fields it returns.
 */
public interface DbOptService {

    Map<String, Object> loadTableData(String tableName, Integer pageNo, Integer pageSize, String sql, String paramArray);

    Map<String, Object> queryFieldBySql(String sql, String paramArray);
}
