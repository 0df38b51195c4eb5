/*
 * Works out the database dialect from a JDBC URL using case-insensitive substring tests and
 * returns matching catalog SQL for listing tables and their columns. It also wraps report SQL in a
 * row-count query and screens or rewrites connection URLs before use. Every member is static and
 * the class keeps no mutable state; getTableListSql and getColumnListSql choose among the SQL
 * constants through ordered if-else chains, so the first matching dialect wins. Count building
 * goes through splitWithClause and joinWithClause, which for SQL Server lift a leading WITH block
 * out of the derived table. sanitizeJdbcUrl runs a keyword blacklist first, then either rewrites a
 * MySQL query string or checks PostgreSQL and DB2 parameters.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 *
 * 
 * SQL构建处理类
 * 
 */
@Slf4j
public class DbSqlUtils {

    /**
     * MySQL and MariaDB answer this statement with their own column headings, such as Name and
     * Comment, instead of the name/comments aliases the other table-list queries use;
     * isCapitalNameDb reports which databases answer this way.
     */
    public static final String MYSQL_TABLE_LIST_SQL = "show table status";
    /**
     * Lists ordinary tables (relkind 'r') from pg_class and reads each table's comment through
     * obj_description, aliasing the two columns name and comments like the other table lists
     * except the MySQL and ClickHouse ones.
     */
    public static final String POSTGRES_TABLE_LIST_SQL = "select relname as name,cast(obj_description(relfilenode,'pg_class') as varchar) as comments from pg_class c  where  relkind = 'r' and relname not like 'pg_%' and relname not like 'sql_%' order by relname";
    /**
     * user_tab_comments holds only tables owned by the connected user, so only that schema is
     * listed; Oracle returns the unquoted aliases as NAME and COMMENTS in upper case, the form
     * isUpperCaseNameDb flags.
     */
    public static final String ORACLE_TABLE_LIST_SQL = "select table_name name,comments comments from user_tab_comments";
    /**
     * Keeps DISTINCT names of user tables (xtype 'U'), taking the table-level extended property
     * (minor_id 0) as the comment.
     */
    public static final String SQLSERVER_TABLE_LIST_SQL =
        "SELECT DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments FROM syscolumns a\n" +
            "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n" +
            "INNER JOIN sysobjects d ON a.id= d.id\n" +
            "AND d.xtype= 'U'\n" + "AND d.name<> 'dtproperties'\n" +
                    "LEFT JOIN syscomments e ON a.cdefault= e.id\n" +
            "LEFT JOIN sys.extended_properties g ON a.id= g.major_id\n" +
            "AND a.colid= g.minor_id\n" +
            "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n" +
            "AND f.minor_id= 0 ;";
    public static final String OSCAR_TABLE_LIST_SQL = "SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')";
    /**
     * Kingbase here, like HSQLDB, SQLite and Derby below, selects no table comment and repeats the
     * table name as comments, so every row still fills both columns; the quoted aliases keep them
     * lower case.
     */
    public static final String KINGBASE_TABLE_LIST_SQL = "SELECT DISTINCT tablename \"name\",tablename \"comments\" FROM PG_TABLES WHERE schemaname NOT IN('SYS_CATALOG','information_schema','SYSLOGICAL','pg_catalog','sysmac','sys','sys_hm')";
    public static final String HSQLDB_TABLE_LIST_SQL = "SELECT TABLE_NAME name,TABLE_NAME comments FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')";
    /**
     * TYPE 'T' keeps base tables, and the CREATOR filter drops the SYSIBM and SYSTOOLS catalog
     * schemas.
     */
    public static final String DB2_TABLE_LIST_SQL = "SELECT NAME name,REMARKS comments FROM SYSIBM.SYSTABLES WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')";
    public static final String H2_TABLE_LIST_SQL = "SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';";
    public static final String SQLITE_TABLE_LIST_SQL = "SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name";
    public static final String DERBY_TABLE_LIST_SQL =
        "select distinct  t.tablename as name,t.tablename as comments \n" +
            "from sys.systables t, sys.sysschemas s\n" +
            "where t.schemaid = s.schemaid\n" +
            "  and t.tabletype = 'T'\n" +
            "order by t.tablename";

    /**
     * Both named parameters :tableName and :schema must be bound, because the same table name can
     * exist in several schemas of information_schema.columns; is_nullable comes back as YES or NO
     * under the alias nullable.
     */
    private static final String MYSQL_COLUMN_LIST_SQL = "select column_name,data_type,column_comment,numeric_precision,numeric_scale,character_maximum_length,is_nullable nullable from information_schema.columns where table_name = :tableName and table_schema = :schema order by ORDINAL_POSITION";
    /**
     * Binds only :tableName and reads user_tab_cols, so it sees the connected user's tables; its
     * aliases are column_precision and column_scale rather than the numeric_ names of the MySQL
     * query, and nullable holds Y or N.
     */
    private static final String ORACLE_COLUMN_LIST_SQL = "select colstable.column_name column_name, colstable.data_type data_type, commentstable.comments column_comment, colstable.Data_Precision column_precision, colstable.Data_Scale column_scale,colstable.Char_Length,colstable.nullable from user_tab_cols colstable  inner join user_col_comments commentstable  on colstable.column_name = commentstable.column_name  where colstable.table_name = commentstable.table_name  and colstable.table_name = :tableName";
    /**
     * Also used for Oscar and Kingbase URLs: joins information_schema.columns, by column name,
     * with a pg_attribute subquery that fetches the description of each column that is not
     * dropped; :tableName appears twice and no schema is bound.
     */
    private static final String POSTGRES_COLUMN_LIST_SQL = "select icm.column_name as column_name,icm.udt_name as data_type,fieldtxt.descript as column_comment, icm.numeric_precision_radix as numeric_precision ,icm.numeric_scale as numeric_scale ,icm.character_maximum_length as character_maximum_length,icm.is_nullable as nullable  from information_schema.columns icm, (SELECT A.attnum,( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,A.attname \tFROM pg_catalog.pg_attribute A WHERE A.attrelid = ( SELECT oid FROM pg_class WHERE relname = :tableName ) AND A.attnum > 0 AND NOT A.attisdropped  ORDER BY\tA.attnum ) fieldtxt where icm.table_name=:tableName and fieldtxt.attname = icm.column_name";
    /**
     * The inner TOP 1 picks a single user table named :tableName; the aliases differ from the
     * other column queries (comment, num_precision, num_scale, max_length, column_id), so code
     * reading the rows must handle these names; nullable is y or n.
     */
    private static final String SQLSERVER_COLUMN_LIST_SQL = "select distinct cast(a.name as varchar(50)) column_name,  cast(b.name as varchar(50)) data_type,  cast(e.value as NVARCHAR(200)) comment,  cast(ColumnProperty(a.object_id,a.Name,'Precision') as int) num_precision,  cast(ColumnProperty(a.object_id,a.Name,'Scale') as int) num_scale,  a.max_length,  (case when a.is_nullable=1 then 'y' else 'n' end) nullable,column_id   from sys.columns a left join sys.types b on a.user_type_id=b.user_type_id left join (select top 1 * from sys.objects where type = 'U' and name =:tableName  order by name) c on a.object_id=c.object_id left join sys.extended_properties e on e.major_id=c.object_id and e.minor_id=a.column_id and e.class=1 where c.name=:tableName order by a.column_id";
    /**
     * Reports LENGTH as precision only for decimal types and as character length only for
     * character types, leaving the other slot null; both :schema and :tableName must be bound.
     */
    private static final String DB2_COLUMN_LIST_SQL = "select COLNAME as column_name, TYPENAME as data_type, REMARKS as column_comment, case when TYPENAME in ('DECIMAL','NUMERIC','DECFLOAT') then LENGTH else null end as numeric_precision, SCALE as numeric_scale, case when TYPENAME in ('VARCHAR','CHAR','CHARACTER','CLOB','GRAPHIC','VARGRAPHIC','DBCLOB') then LENGTH else null end as character_maximum_length, case when NULLS = 'Y' then 'y' else 'n' end as nullable from SYSCAT.COLUMNS where TABSCHEMA = :schema and TABNAME = :tableName order by COLNO";

    /**
     * Shared by ClickHouse and TAOS URLs; unlike the other table lists it is private and is not
     * part of getAllSql.
     */
    private static final String CLICKHOUSE_TABLE_LIST_SQL = "SHOW TABLES";

    /**
     * 判断是否mysql数据库
     */
    public static boolean isMysql(String dbUrl) {
        if (urlContainsType(dbUrl, "mysql") || urlContainsType(dbUrl, "mariadb") || urlContainsType(dbUrl, "polardb")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否oracle数据库
     */
    public static boolean isOracle(String dbType) {
        // Receives whole URLs from getTableListSql and the other callers here. DM and EDB are
        // recognised only when the text contains jdbc:dm: or jdbc:edb:, so a host name containing
        // dm does not make a URL Oracle.
        if (urlContainsType(dbType, "oracle9i") || urlContainsType(dbType, "oracle")) {
            return true;
        }
        //达梦兼容oracle
        if (isJdbcType(dbType, "dm")) {
            return true;
        }
        //中标软件兼容oracle
        if (isJdbcType(dbType, "edb")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否sqlserver数据库
     */
    public static boolean isSqlServer(String dbType) {
        if (urlContainsType(dbType, "sqlserver") || urlContainsType(dbType, "sqlserver2012")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否pg数据库
     */
    public static boolean isPostgres(String dbType) {
        // The zenith and opengauss engines count as Postgres here, which routes them to the
        // Postgres table and column SQL and to checkPostgresUrl.
        if (urlContainsType(dbType, "postgresql") || urlContainsType(dbType, "zenith") || urlContainsType(dbType, "opengauss")) {
            return true;
        }
        return false;
    }

    /**
     * Lower-cases only the URL, so dbType must already be lower case to match; a null dbUrl throws
     * NullPointerException, whereas isJdbcType returns false for null.
     */
    public static boolean urlContainsType(String dbUrl, String dbType) {
        if (dbUrl.toLowerCase().contains(dbType)) {
            return true;
        }
        return false;
    }

    /**
     * Stricter than urlContainsType: the driver token must sit between jdbc: and a colon, so h2
     * matches jdbc:h2:mem:x but not a URL that only mentions h2 in a host name. A null on either
     * side yields false.
     */
    public static boolean isJdbcType(String dbUrl, String dbType) {
        if (dbUrl == null || dbType == null) {
            return false;
        }
        String lowerUrl = dbUrl.toLowerCase();
        String lowerType = dbType.toLowerCase();
        return lowerUrl.contains("jdbc:" + lowerType + ":");
    }

    /**
     * 构建统计总数的SQL
     *
     * @param sql
     * @return
     */
    public static String buildCountSql(String sql) {
        // Wraps any query as a derived table named temp_count with a single column total; SQL
        // Server does not accept a WITH clause inside a derived table, which buildPagedCountSql
        // handles.
        return String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", sql);
    }

    /**
     * 构建分页统计总数SQL，智能处理With子句
     *
     * @param sql    原始SQL
     * @param dbType 数据库类型
     * @return COUNT SQL
     */
    public static String buildPagedCountSql(String sql, String dbType) {
        // When OkConvertUtils.isEmpty reports the SQL empty, it is returned as given rather than
        // wrapped.
        if (OkConvertUtils.isEmpty(sql)) {
            return sql;
        }

        // 判断是否需要提取With子句
        String[] sqlParts = splitWithClause(sql, dbType);
        // Only a SQL Server query starting with WITH yields a non-null withPart; every other query
        // comes back whole in mainQuery.
        String withPart = sqlParts[0];
        String mainQuery = sqlParts[1];

        // 构建COUNT SQL
        String countQuery = String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", mainQuery);
        // Example: WITH t AS (SELECT 1) SELECT * FROM t on SQL Server gives WITH t AS (SELECT 1)
        // SELECT COUNT(1) total FROM ( SELECT * FROM t ) temp_count, keeping the CTE ahead of the
        // count; with no withPart the count query is returned alone.
        return joinWithClause(withPart, countQuery);
    }

    /**
     * 查找第一个位于括号外层（主查询）的SELECT的位置（考虑注释和字符串）
     */
    private static int findLastSelectIndex(String sql) {
        // Walks the text one character at a time, tracking string, comment and parenthesis state,
        // and returns the first SELECT at depth 0 outside strings and comments. For a WITH query
        // that is the main query, because CTE bodies sit inside parentheses. Example: in WITH t AS
        // (SELECT 1) SELECT * FROM t, the SELECT at index 11 is at depth 1 and is skipped, so 21
        // is returned.
        String lowerSql = sql.toLowerCase();
        boolean inString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        char stringChar = 0;
        // Raised by '(' and lowered by ')', but only in plain SQL, never inside strings or
        // comments.
        int depth = 0; // 括号层级

        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            char nextC = (i + 1 < sql.length()) ? sql.charAt(i + 1) : 0;

            // 检查字符串开始/结束
            if (!inSingleLineComment && !inMultiLineComment) {
                // A quote opens a string only when none is open, and only the same quote character
                // closes it, so a double quote inside a single-quoted literal is plain text.
                if (ch == '\'' || ch == '"') {
                    if (!inString) {
                        inString = true;
                        stringChar = ch;
                    } else if (ch == stringChar) {
                        // 处理转义字符
                        if (ch == '\'' && i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                            // Two single quotes inside a single-quoted string are SQL's escaped
                            // quote; skipping the second keeps the string open, so 'it''s select'
                            // stays one literal.
                            i++; // 跳过转义字符
                        } else {
                            inString = false;
                            stringChar = 0;
                        }
                    }
                }
            }

            // 检查注释
            if (!inString) {
                // 单行注释 --
                if (!inMultiLineComment && ch == '-' && nextC == '-') {
                    // Comment markers count only outside strings, so -- inside a literal is text;
                    // a single-line comment lasts until the next newline.
                    inSingleLineComment = true;
                }
                // 单行注释结束
                else if (inSingleLineComment && ch == '\n') {
                    inSingleLineComment = false;
                }
                // 多行注释 /* */
                else if (!inSingleLineComment && ch == '/' && nextC == '*') {
                    inMultiLineComment = true;
                    i++; // 跳过 *
                }
                // 多行注释结束
                else if (inMultiLineComment && ch == '*' && nextC == '/') {
                    inMultiLineComment = false;
                    i++; // 跳过 /
                }
            }

            // 检查SELECT关键字
            if (!inString && !inSingleLineComment && !inMultiLineComment) {
                // A ')' inside a string or comment never reaches here, so it cannot make depth go
                // negative or close a CTE early.
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                // A match needs six characters left and depth 0; letters or digits on either side
                // reject it, so SELECTED and XSELECT do not count.
                if (depth == 0 && i + 6 <= sql.length()) {
                    String word = lowerSql.substring(i, Math.min(i + 6, sql.length()));
                    if (word.equals("select")) {
                        // 确保是独立的单词
                        boolean isStartWord = (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)));
                        boolean isEndWord = (i + 6 >= sql.length() || !Character.isLetterOrDigit(sql.charAt(i + 6)));

                        if (isStartWord && isEndWord) {
                            return i;
                        }
                    }
                }
            }
        }

        // -1 when no top-level SELECT exists, for example WITH followed by an UPDATE;
        // splitWithClause then leaves the SQL unsplit.
        return -1;
    }




    /**
     * 将SQL拆分为With子句和主体查询
     *
     * @param sql    原始SQL
     * @param dbType 数据库类型
     * @return [withPart, mainQuery]
     */
    public static String[] splitWithClause(String sql, String dbType) {
        // Empty input gets the same shape as the no-split case: a null WITH part and the input as
        // given.
        if (OkConvertUtils.isEmpty(sql)) {
            return new String[]{null, sql};
        }

        // 去除首尾空白
        String trimmedSql = sql.trim();

        // 检查是否以With开头
        boolean startsWithWith = trimmedSql.toLowerCase().startsWith("with");


        // 如果是SQL Server且是With查询，需要特殊处理
        if (startsWithWith && isSqlServer(dbType)) {
            // 查找主查询的SELECT（考虑注释和字符串）
            int lastSelectIndex = findLastSelectIndex(trimmedSql);

            // The index must be above 0: trimmedSql starts with with, so index 0 cannot be a
            // SELECT, and -1 means none was found.
            if (lastSelectIndex > 0) {
                // Both halves are trimmed, so the single space added by joinWithClause is the only
                // separator; the unsplit return below hands back the original, untrimmed sql.
                String withPart = trimmedSql.substring(0, lastSelectIndex).trim();
                String mainQuery = trimmedSql.substring(lastSelectIndex).trim();
                return new String[]{withPart, mainQuery};
            }
        }

        // 其他情况返回null，表示不拆分
        return new String[]{null, sql};
    }


    /**
     * 合并With子句和分页SQL
     *
     * @param withPart    With部分（可能为null）
     * @param pagedQuery  分页查询SQL
     * @return 完整SQL
     */
    public static String joinWithClause(String withPart, String pagedQuery) {
        // A null or empty withPart means nothing was split, so the query passes through unchanged.
        if (OkConvertUtils.isEmpty(withPart)) {
            return pagedQuery;
        }
        // Rebuilds the statement as the WITH block, one space and the query, which keeps the CTE
        // names in scope for the count or page query.
        return withPart + " " + pagedQuery;
    }

    /**
     * 获取 SELECT 子句在 SQL 中的起始位置
     *
     * @param sql   SQL 字符串
     * @return SELECT 子句起始位置（字符索引）
     */
    private static int findSelectOffset(String sql) {
        // 查找第一个 SELECT 关键字位置
        int selectIndex = sql.toLowerCase().indexOf("select");
        // 跳过 SELECT 关键字，返回 "select" 长度或 "select distinct" 长度
        return selectIndex + (sql.toLowerCase().indexOf("select distinct") == selectIndex ? 15 : 6);
    }


    /**
     * 通过不同类型的数据库获取数据库的所有的表的sql(表名、表注释)
     *
     * @param dbUrl
     * @return
     */
    public static String getTableListSql(String dbUrl) {
        // The first matching test decides, so a URL whose text contains both mysql and postgresql
        // gets the MySQL query; an empty URL or an unknown dialect returns null, which callers
        // must handle.
        if (OkConvertUtils.isNotEmpty(dbUrl)) {
            if (DbSqlUtils.isMysql(dbUrl)) {
                return MYSQL_TABLE_LIST_SQL;
            } else if (DbSqlUtils.isOracle(dbUrl)) {
                return ORACLE_TABLE_LIST_SQL;
            } else if (isPostgres(dbUrl)) {
                return POSTGRES_TABLE_LIST_SQL;
            } else if (isSqlServer(dbUrl)) {
                return SQLSERVER_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl,"oscar")) {
                return OSCAR_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl,"kingbase")) {
                return KINGBASE_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl,"hsqldb")) {
                return HSQLDB_TABLE_LIST_SQL;
            } else if (isJdbcType(dbUrl,"db2")) {
                // DB2 and H2 use the strict jdbc:name: test, so only a jdbc:db2: or jdbc:h2: URL
                // matches, not one that only contains those letters.
                return DB2_TABLE_LIST_SQL;
            } else if (isJdbcType(dbUrl,"h2")) {
                return H2_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl, "sqlite")) {
                return SQLITE_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl, "derby")) {
                return DERBY_TABLE_LIST_SQL;
            } else if (urlContainsType(dbUrl,"clickhouse") || urlContainsType(dbUrl,"taos")) {
                // ClickHouse and TAOS URLs both get the same SHOW TABLES statement.
                return CLICKHOUSE_TABLE_LIST_SQL;
            }
        }
        return null;
    }

    /**
     * 通过不同类型的数据库获取数据库某表的所有的字段名、字段类型、字段注释
     *
     * @param dbUrl
     * @return
     */
    /** Whether the database answers table names in an upper-case column NAME (Oracle, DM). */
    public static boolean isUpperCaseNameDb(String dbType) {
        // Takes a type name, not a URL: oracle and dameng match anywhere in it, dm only as the
        // whole name; null is treated as an empty name and gives false.
        String type = dbType == null ? "" : dbType.toLowerCase();
        return type.contains("oracle") || type.equals("dm") || type.contains("dameng");
    }

    /** Whether the database answers its table list in a column Name (MySQL's and MariaDB's table status). */
    public static boolean isCapitalNameDb(String dbType) {
        // Null handling is the same as above; any name containing mysql or mariadb is true,
        // matching the Name heading of show table status.
        String type = dbType == null ? "" : dbType.toLowerCase();
        return type.contains("mysql") || type.contains("mariadb");
    }

    /**
     * Only MySQL, Oracle-compatible, Postgres-compatible (including Oscar and Kingbase), SQL
     * Server and DB2 URLs have a column query; H2, SQLite, ClickHouse and the rest get null.
     */
    public static String getColumnListSql(String dbUrl) {
        if (OkConvertUtils.isNotEmpty(dbUrl)) {
            if (DbSqlUtils.isMysql(dbUrl)) {
                return MYSQL_COLUMN_LIST_SQL;
            } else if (DbSqlUtils.isOracle(dbUrl)) {
                return ORACLE_COLUMN_LIST_SQL;
            } else if (isPostgres(dbUrl) || urlContainsType(dbUrl, "oscar") || urlContainsType(dbUrl, "kingbase")) {
                return POSTGRES_COLUMN_LIST_SQL;
            } else if (isSqlServer(dbUrl)) {
                return SQLSERVER_COLUMN_LIST_SQL;
            } else if (isJdbcType(dbUrl,"db2")) {
                return DB2_COLUMN_LIST_SQL;
            }
        }
        return null;
    }

    /**
     * 返回所有内置的表与字段查询SQL
     *
     * @return
     */
    public static String[] getAllSql() {
        // Builds a new 16-entry array on each call: eleven table lists (MySQL, Oracle, Postgres,
        // SQL Server, Oscar, Kingbase, HSQLDB, DB2, H2, SQLite, Derby), then five column queries
        // (MySQL, Oracle, Postgres, SQL Server, DB2). The texts are written out again rather than
        // taken from the constants, so a change to a constant must be repeated here.
        return new String[]{
                "show table status",
                "select table_name name,comments comments from user_tab_comments",
                "select relname as name,cast(obj_description(relfilenode,'pg_class') as varchar) as comments from pg_class c  where  relkind = 'r' and relname not like 'pg_%' and relname not like 'sql_%' order by relname",
                "SELECT DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments FROM syscolumns a\n" +
                        "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n" +
                        "INNER JOIN sysobjects d ON a.id= d.id\n" +
                        "AND d.xtype= 'U'\n" + "AND d.name<> 'dtproperties'\n" +
                        "LEFT JOIN syscomments e ON a.cdefault= e.id\n" +
                        "LEFT JOIN sys.extended_properties g ON a.id= g.major_id\n" +
                        "AND a.colid= g.minor_id\n" +
                        "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n" +
                        "AND f.minor_id= 0 ;",
                "SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')",
                "SELECT DISTINCT tablename \"name\",tablename \"comments\" FROM PG_TABLES WHERE schemaname NOT IN('SYS_CATALOG','information_schema','SYSLOGICAL','pg_catalog','sysmac','sys','sys_hm')",
                "SELECT TABLE_NAME name,TABLE_NAME comments FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')",
                "SELECT NAME name,REMARKS comments FROM SYSIBM.SYSTABLES WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')",
                "SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';",
                "SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name",
                "select distinct  t.tablename as name,t.tablename as comments \n" +
                        "from sys.systables t, sys.sysschemas s\n" +
                        "where t.schemaid = s.schemaid\n" +
                        "  and t.tabletype = 'T'\n" +
                        "order by t.tablename",
                "select column_name,data_type,column_comment,numeric_precision,numeric_scale,character_maximum_length,is_nullable nullable from information_schema.columns where table_name = :tableName and table_schema = :schema order by ORDINAL_POSITION",
                "select colstable.column_name column_name, colstable.data_type data_type, commentstable.comments column_comment, colstable.Data_Precision column_precision, colstable.Data_Scale column_scale,colstable.Char_Length,colstable.nullable from user_tab_cols colstable  inner join user_col_comments commentstable  on colstable.column_name = commentstable.column_name  where colstable.table_name = commentstable.table_name  and colstable.table_name = :tableName",
                "select icm.column_name as column_name,icm.udt_name as data_type,fieldtxt.descript as column_comment, icm.numeric_precision_radix as numeric_precision ,icm.numeric_scale as numeric_scale ,icm.character_maximum_length as character_maximum_length,icm.is_nullable as nullable  from information_schema.columns icm, (SELECT A.attnum,( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,A.attname \tFROM pg_catalog.pg_attribute A WHERE A.attrelid = ( SELECT oid FROM pg_class WHERE relname = :tableName ) AND A.attnum > 0 AND NOT A.attisdropped  ORDER BY\tA.attnum ) fieldtxt where icm.table_name=:tableName and fieldtxt.attname = icm.column_name",
                "select distinct cast(a.name as varchar(50)) column_name,  cast(b.name as varchar(50)) data_type,  cast(e.value as NVARCHAR(200)) comment,  cast(ColumnProperty(a.object_id,a.Name,'Precision') as int) num_precision,  cast(ColumnProperty(a.object_id,a.Name,'Scale') as int) num_scale,  a.max_length,  (case when a.is_nullable=1 then 'y' else 'n' end) nullable,column_id   from sys.columns a left join sys.types b on a.user_type_id=b.user_type_id left join (select top 1 * from sys.objects where type = 'U' and name =:tableName  order by name) c on a.object_id=c.object_id left join sys.extended_properties e on e.major_id=c.object_id and e.minor_id=a.column_id and e.class=1 where c.name=:tableName order by a.column_id",
                "select COLNAME as column_name, TYPENAME as data_type, REMARKS as column_comment, case when TYPENAME in ('DECIMAL','NUMERIC','DECFLOAT') then LENGTH else null end as numeric_precision, SCALE as numeric_scale, case when TYPENAME in ('VARCHAR','CHAR','CHARACTER','CLOB','GRAPHIC','VARGRAPHIC','DBCLOB') then LENGTH else null end as character_maximum_length, case when NULLS = 'Y' then 'y' else 'n' end as nullable from SYSCAT.COLUMNS where TABSCHEMA = :schema and TABNAME = :tableName order by COLNO"

        };
    }

    // ==================== JDBC连接字符串安全加固 ====================

    /**
     * 清理并加固传入的JDBC连接字符串：
     * 1. 检查并阻止包含已知远程代码执行相关参数的URL
     * 2. 针对已知数据库驱动强制添加安全默认参数（如 MySQL 的 allowLoadLocalInfile=false）
     *
     * 此函数不会删除用户提供的正常连接属性。
     *
     * @param url JDBC连接字符串
     * @return 处理后的JDBC连接字符串
     */
    public static String sanitizeJdbcUrl(String url) {
        // Null passes through as null; otherwise the blacklist runs first and throws
        // IllegalArgumentException before any rewriting.
        if (url == null) {
            return null;
        }

        // 黑名单检查
        checkDangerousKeywords(url);

        // Only one driver branch runs, tried in the order MySQL, DB2, Postgres; other dialects,
        // SQL Server included, get the URL back as given once the blacklist passes.
        if (isMysql(url)) {
            return hardenMysqlUrl(url);
        } else if (isJdbcType(url, "db2")) {
            return checkDb2Url(url);
        } else if (isPostgres(url)) {
            return checkPostgresUrl(url);
        }

        return url;
    }

    /**
     * 检查是否包含危险关键字。
     */
    private static void checkDangerousKeywords(String url) {
        // A null or empty URL is not checked and raises no error.
        if (url == null || url.isEmpty()) {
            return;
        }

        // Locale.ROOT makes lower-casing independent of the JVM default locale, so a keyword such
        // as LoadClass matches under any locale.
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // Each entry is a plain substring tested anywhere in the URL, host and path included.
        // allowloadlocalinfile=true matches only that exact spelling, but hardenMysqlUrl removes
        // that key whatever its value.
        String[] dangerousKeywords = {
                // 通用/POSTGRES/MYSQL/DB2
                "init=",
                "runscript",
                "socketfactory",
                "socketfactoryarg",
                "sslfactory",
                "sslfactoryarg",
                "loggerlevel",
                "loggerfile",
                // MYSQL
                "allowloadlocalinfile=true",
                "allowurlinlocalinfile=true",
                "propertiestransform",
                "connectionlifecycleinterceptors",
                // DB2
                "clientrerouteserverlistjndiname",
                // 其他常见JNDI注入标记
                "jndi:",
                "ldap:",
                "rmi:",
                "groovy:",
                "javascript:",
                "script:",
                "classloader",
                "loadclass"
        };

        for (String keyword : dangerousKeywords) {
            if (lowerUrl.contains(keyword)) {
                throw new IllegalArgumentException(
                        String.format("安全风险：JDBC URL 包含危险参数或协议 [%s]", keyword)
                );
            }
        }
    }

    /**
     * 加固 MySQL 连接 URL。
     * 保留用户提供的所有非危险参数，强制关闭本地文件加载能力。
     */
    public static String hardenMysqlUrl(String url) {
        if (url == null) {
            return null;
        }
        // A non-MySQL URL is returned untouched, so this method can be called directly on any URL.
        if (!isMysql(url)) {
            return url;
        }

        // Splits at the first question mark; a URL without one has an empty query and gains a
        // question mark when the URL is rebuilt.
        int qIndex = url.indexOf('?');
        String base = qIndex >= 0 ? url.substring(0, qIndex) : url;
        String query = qIndex >= 0 ? url.substring(qIndex + 1) : "";

        // 使用保持插入顺序的 Map，放入用户参数（同名参数保留首次出现的值）
        Map<String, String> params = new LinkedHashMap<>();

        if (!query.isEmpty()) {
            // Splits parameters on &, skipping empty pieces; a piece without = keeps its name with
            // an empty value, so autoReconnect is written back as autoReconnect=. Keys and values
            // are trimmed but not re-encoded.
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                String k = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                String v = (eq >= 0 ? kv.substring(eq + 1) : "").trim();
                if (k.isEmpty()) {
                    continue;
                }
                // Keys are compared in lower case, so AllowLoadLocalInfile is dropped just like
                // allowLoadLocalInfile, whatever value it carried.
                String lk = k.toLowerCase(Locale.ROOT);

                // 过滤所有本地文件加载相关的参数
                if (lk.equals("allowloadlocalinfile") ||
                        lk.equals("allowurlinlocalinfile") ||
                        lk.equals("allowlocalinfile") ||
                        lk.equals("localinfile") ||
                        lk.equals("permitlocalinfile") ||
                        lk.equals("allowloadlocalinfileinpath")) {
                    continue;
                }

                // 保留其余参数（包括合法用途，如 connectTimeout、socketTimeout 等）
                if (!params.containsKey(k)) {
                    // Duplicates are matched on the exact key text: the first connectTimeout wins
                    // over a later one, but connectTimeout and connecttimeout are both kept.
                    params.put(k, v);
                }
            }
        }

        // 强制关闭所有本地文件功能
        params.put("allowLoadLocalInfile", "false");
        // The forced keys are added after every user parameter, so they always end the query
        // string in this order; allowloadlocalinfileinpath is removed above but not added back.
        params.put("allowUrlInLocalInfile", "false");
        params.put("allowLocalInfile", "false");
        params.put("localInfile", "false");
        params.put("permitLocalInfile", "false");

        // 构建新 URL
        StringBuilder sb = new StringBuilder(base);
        sb.append('?');
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append('=');
            sb.append(entry.getValue());
            sb.append('&');
        }
        // 移除末尾多余的 &
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 验证 DB2 JDBC URL 是否包含高风险参数 clientRerouteServerListJNDIName。
     * 若包含，则抛出异常以阻止连接。
     *
     * @param url DB2 JDBC连接字符串
     * @return 原样返回
     * @throws IllegalArgumentException 如果包含高风险参数
     */
    public static String checkDb2Url(String url) {
        if (url == null) {
            return null;
        }
        // Case-insensitive substring test over the whole URL; when it does not match, the URL is
        // returned unchanged.
        if (url.toLowerCase(Locale.ROOT).contains("clientRerouteServerListJNDIName".toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "安全风险：DB2 JDBC URL 禁止包含参数 clientRerouteServerListJNDIName");
        }
        return url;
    }

    /**
     * 验证 PostgreSQL JDBC URL 是否包含高风险参数 socketFactory/sslFactory 等。
     * 若包含，则抛出异常以阻止连接。
     *
     * @param url PostgreSQL JDBC连接字符串
     * @return 原样返回
     * @throws IllegalArgumentException 如果包含高风险参数
     */
    public static String checkPostgresUrl(String url) {
        if (url == null) {
            return null;
        }

        // Only Postgres-family URLs (postgresql, zenith, opengauss) are inspected.
        if (!isPostgres(url)) {
            return url;
        }

        // A URL without a question mark has nothing to parse and is returned as given.
        int qIndex = url.indexOf('?');
        String query = qIndex >= 0 ? url.substring(qIndex + 1) : "";
        if (!query.isEmpty()) {
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                if (k.isEmpty()) continue;
                String lk = k.toLowerCase(Locale.ROOT);
                // Exact, case-insensitive key match that also covers a bare logger key, which the
                // blacklist does not list; the first such key throws, naming it as written.
                if (lk.equals("socketfactory") ||
                        lk.equals("socketfactoryarg") ||
                        lk.equals("sslfactory") ||
                        lk.equals("sslfactoryarg") ||
                        lk.equals("logger") ||
                        lk.equals("loggerlevel") ||
                        lk.equals("loggerfile")) {
                    throw new IllegalArgumentException(
                            "安全风险：PostgreSQL JDBC URL 禁止包含危险参数 [" + k + "]");
                }
            }
        }

        return url;
    }


    /**
     * 为SQL Server连接字符串补充SSL配置
     * 如果URL中 encrypt 与 trustServerCertificate 参数都不存在，则自动添加：
     * - encrypt=false
     * - trustServerCertificate=true
     *
     * @param url JDBC连接字符串
     * @return 处理后的JDBC连接字符串
     */
    public static String addSqlServerSslParams(String url) {
        if (url == null) {
            return null;
        }

        // Applies only when sqlserver appears somewhere in the lower-cased URL; any other URL
        // comes back as given.
        if (url.toLowerCase().contains("sqlserver")) {
            // 检查是否已包含SSL配置
            boolean hasEncrypt = url.toLowerCase().contains("encrypt=");
            // Both tests are substrings of the lower-cased URL, so either key present in any case,
            // such as Encrypt=true, leaves the URL untouched.
            boolean hasTrustServerCert = url.toLowerCase().contains("trustservercertificate=");

            // 如果都不存在，添加默认配置
            if (!hasEncrypt && !hasTrustServerCert) {
                // URL 已以分号结尾时不再追加分隔符
                String separator = url.endsWith(";") ? "" : ";";
                url = url + separator + "encrypt=false;trustServerCertificate=true";

                // Logs through the Lombok @Slf4j logger; the message is fixed and does not include
                // the URL.
                log.debug("SQL Server URL 已自动添加 SSL 参数: encrypt=false;trustServerCertificate=true");
            }
        }

        return url;
    }
}
