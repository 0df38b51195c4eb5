package org.jeecg.modules.airag.flow.component.sql;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.util.dynamic.db.DynamicDBUtil;

/**
 * Runs SQL with ":name" parameters on a data source of sys_data_source.
 */
@Slf4j
public class SqlExecutor {

    public enum SqlType {
        /** A query: its rows come back. */
        SELECT,
        /** A statement that changes data: the count of rows it touched comes back. */
        UPDATE
    }

    @Data
    public static class SqlExecuteResult {
        private boolean success;
        private SqlType type;
        private List<Map<String, Object>> data;
        private int affectedRows;
        private String error;
    }

    private SqlExecutor() {
    }

    /** SELECT for a query (select, with, show, desc, explain), else UPDATE. */
    public static SqlType parseSqlType(String sql) {
        String head = sql == null ? "" : sql.trim().replaceFirst("^\\(+", "").trim().toLowerCase();
        String word = head.split("\\s+", 2)[0];
        switch (word) {
            case "select":
            case "with":
            case "show":
            case "desc":
            case "describe":
            case "explain":
                return SqlType.SELECT;
            default:
                return SqlType.UPDATE;
        }
    }

    /** Runs the SQL on the data source; a failure comes back as an unsuccessful result with its reason. */
    public static SqlExecuteResult executeWithDataSource(String sql, String dbKey, Map<String, Object> params) {
        SqlExecuteResult result = new SqlExecuteResult();
        result.setType(parseSqlType(sql));
        try {
            if (result.getType() == SqlType.SELECT) {
                result.setData(DynamicDBUtil.findListByHash(dbKey, sql, params));
            } else {
                result.setAffectedRows(DynamicDBUtil.updateByHash(dbKey, sql, params));
            }
            result.setSuccess(true);
        } catch (Exception e) {
            log.warn("[SQL] {} 执行失败: {}", dbKey, e.getMessage());
            result.setError(e.getMessage());
        }
        return result;
    }
}
