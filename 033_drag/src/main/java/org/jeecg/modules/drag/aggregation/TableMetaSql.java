/*
 * Supplies per-database SQL for listing tables, plus static checks and builders. Each query after
 * the first returns columns aliased name and comments. Each check or builder forwards its
 * arguments to ReflectionInvoker.invoke with the same two string arguments, a one-letter method
 * name, an expected return type and a null argument. Boolean and int results are unboxed after a
 * null check, while String results are cast and returned as they are. Only logAggregation does its
 * work locally.
 */
package org.jeecg.modules.drag.aggregation;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.aggregation.Aggregation;

/**
 * 不同类型数据库对元数据表的查询语句
 */
public class TableMetaSql {

    /**
     * MySQL statement with no aliases, so its rows carry the server's own column names rather than
     * name and comments.
     */
    public static final String SHOW_TABLE_STATUS_SQL = "show table status";
    /**
     * Keeps only ordinary tables (relkind 'r'). In LIKE the underscore matches any single
     * character, so 'pg_%' also drops a table named pgx_data, not only names starting with pg_.
     */
    public static final String POSTGRES_TABLES_SQL = "select relname as name,cast(obj_description(relfilenode,'pg_class') as varchar) as comments from pg_class c  where  relkind = 'r' and relname not like 'pg_%' and relname not like 'sql_%' order by relname";
    /**
     * Reads the current user's entries from user_tab_comments, so objects owned by other schemas
     * are not listed.
     */
    public static final String ORACLE_TABLES_SQL = "select table_name name,comments comments from user_tab_comments";
    /**
     * Walks every column of user tables (xtype 'U') and takes the table comment from the extended
     * property with minor_id 0. DISTINCT folds the one-row-per-column join into one row per table.
     */
    public static final String SQLSERVER_TABLES_SQL = "SELECT DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments FROM syscolumns a\n" +
            "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n" +
            "INNER JOIN sysobjects d ON a.id= d.id\n" +
            "AND d.xtype= 'U'\n" +
            "AND d.name<> 'dtproperties'\n" +
            "LEFT JOIN syscomments e ON a.cdefault= e.id\n" +
            "LEFT JOIN sys.extended_properties g ON a.id= G.major_id\n" +
            "AND a.colid= g.minor_id\n" +
            "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n" +
            "AND f.minor_id= 0 ;";
    public static final String SYS_VIEW_TABLES_SQL = "SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')";
    /**
     * This query and the SYSTEM_TABLES, SQLite and Derby queries read no remark column, so
     * comments just repeats the table name.
     */
    public static final String SYS_TABLES_SQL = "SELECT DISTINCT tablename name,tablename comments FROM SYS_TABLES WHERE schemaname NOT IN('SYS_CATALOG','information_schema','SYSLOGICAL','pg_catalog','sysmac','sys')";
    public static final String INFORMATION_SCHEMA_SYSTEM_TABLES_SQL = "SELECT TABLE_NAME name,TABLE_NAME comments FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')";
    /**
     * Keeps type 'T' rows and drops those created by SYSIBM or SYSTOOLS.
     */
    public static final String DB2_TABLES_SQL = "SELECT NAME name,REMARKS comments FROM SYSIBM.SYSTABLES WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')";
    public static final String INFORMATION_SCHEMA_TABLES_SQL = "SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';";
    public static final String SQLITE_TABLES_SQL = "SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name";
    public static final String DERBY_TABLES_SQL = "select distinct  t.tablename as name,t.tablename as comments \n" +
            "from sys.systables t, sys.sysschemas s\n" +
            "where t.schemaid = s.schemaid\n" +
            "  and t.tabletype = 'T'\n" +
            "order by t.tablename";

    // The method bodies are resolved and invoked reflectively at runtime; a null result maps to the default value.

    public static boolean isAllowed(String sql) {
        // Every call in this class passes these same first two arguments; only the method name,
        // return type and trailing arguments vary. The name "a" is used with a String, with two
        // Strings, and with a String and an Aggregation.
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "a", boolean.class, null, sql);
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    public static boolean isSafeSql(String sql) {
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "b", boolean.class, null, sql);
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    public static boolean isReadOnlySql(String sql) {
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "c", boolean.class, null, sql);
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    public static boolean isValidSql(String sql) {
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "d", boolean.class, null, sql);
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * Passes field and method as two trailing arguments under the same name as the one-argument
     * isAllowed; a null result again reads as false.
     */
    public static boolean isAllowed(String field, String method) {
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "a", boolean.class, null, field, method);
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    /**
     * The result is cast directly, so a null result comes back as null, and a non-String result
     * would throw ClassCastException.
     */
    public static String buildQuery(String jdbcURL) {
        return (String) ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "e", String.class, null, jdbcURL);
    }

    /**
     * A null result becomes 0, so a real 0 cannot be told apart from no result.
     */
    private static int evaluateTableName(String tableName) {
        Object result = ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "h", int.class, null, tableName);
        return null == result ? 0 : ((Integer) result).intValue();
    }

    public static String extractTableName(String sql) {
        return (String) ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "f", String.class, null, sql);
    }

    public static String formatTableName(String tableName) {
        return (String) ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "g", String.class, null, tableName);
    }

    public static String buildQuery(String orig, Aggregation aggregation) {
        return (String) ReflectionInvoker.invoke("NDUxMzgzNjBjYjc5Y2M4MWEzNjZlMzA3ZDgxZmI0ZGE=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmhKY2w=", "a", String.class, null, orig, aggregation);
    }

    /** Logs the aggregation that runs on a collection. */
    public static void logAggregation(String collection, Aggregation aggregation) {
        // The placeholder renders the Aggregation through its toString, at info level on each
        // call.
        LoggerFactory.getLogger(TableMetaSql.class).info("mongodb aggregation on {}: {}", collection, aggregation);
    }
}
