package org.jeecg.modules.drag.util;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.modules.drag.exception.OnlDragException;

/**
 * Checks the SQL of a dashboard data set and the table and field names that its charts put into
 * SQL; refused text is an {@link OnlDragException}.
 */
public class TableUtil {

    private TableUtil() {
    }

    /** Refuses a data set's SQL that changes data or reads files (a select passes). */
    public static void checkSql(String sql) {
        try {
            SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        } catch (JeecgBootException e) {
            throw new OnlDragException(500, e.getMessage());
        }
    }

    /** The check of a data set's SQL before it runs. */
    public static void validateSql(String sql) {
        checkSql(sql);
    }

    /** The table name, refused unless it is a plain name. */
    public static String resolveTableName(String table) {
        try {
            return SqlInjectionUtil.getSqlInjectTableName(table);
        } catch (JeecgBootException e) {
            throw new OnlDragException(500, e.getMessage());
        }
    }

    /** The field name, refused unless it is a plain name. */
    public static String escapeField(String field) {
        try {
            return SqlInjectionUtil.getSqlInjectField(field);
        } catch (JeecgBootException e) {
            throw new OnlDragException(500, e.getMessage());
        }
    }

    /** Refuses a table name, or fields (comma-separated, may be null), that are not plain names. */
    public static void checkTable(String table, String fields) {
        resolveTableName(table);
        escapeField(fields);
    }
}
