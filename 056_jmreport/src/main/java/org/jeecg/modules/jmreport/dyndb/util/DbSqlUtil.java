/*
 * Picks dialect-specific metadata SQL (table list, column list, foreign keys) for a data source by
 * matching its JDBC URL. It also builds COUNT wrappers for paging, and for SQL Server it lifts a
 * leading WITH clause out of the derived table. It also hardens JDBC URLs before use. Every method
 * is static and stateless; the only shared state is the SQL constants and the logger. Paging runs
 * in a fixed order: buildPagedCountSql calls splitWithClause and then joinWithPart. URL hardening
 * also has an order: secureUrl runs the generic keyword check first and only then the first
 * matching per-database step.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库方言 SQL 工具：按 JDBC URL 识别数据库类型，提供表/字段/外键元数据查询 SQL、COUNT 包装及 JDBC URL 安全校验。
 */
public class DbSqlUtil {

    /**
     * Used only for debug messages, when URL decoding fails and when SQL Server defaults are
     * appended.
     */
    private static final Logger log = LoggerFactory.getLogger(DbSqlUtil.class);

    /**
     * Returned for MySQL-family URLs. Unlike the other table-list queries, it yields MySQL's own
     * Name and Comment columns rather than name/comments aliases.
     */
    public final static String showTableStatusSql = "show table status";


    /**
     * Lists ordinary tables (relkind 'r') in the current schema and excludes names beginning pg_
     * or sql_. Like most table-list queries here, it aliases its output to name and comments so
     * callers can read one column layout.
     */
    public final static String pgTablesSql = "select c.relname as name,cast(obj_description(c.relfilenode,'pg_class') as varchar) as comments" +
            " from pg_class c inner join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r'" +
            " and n.nspname = current_schema() and c.relname not like 'pg_%' and c.relname not like 'sql_%' order by c.relname";


    /**
     * Covers only tables the connected user owns, because user_tab_comments is scoped to the
     * current user.
     */
    public final static String oracleTableCommentsSql = "select table_name name,comments comments from user_tab_comments";

    /**
     * Uses all_tab_comments but keeps only the current schema and real tables (table_type
     * 'TABLE').
     */
    public final static String dmTableCommentsSql = "select table_name name,comments comments from all_tab_comments " +
            "where owner = sys_context('userenv','current_schema') and table_type='TABLE'";

    /**
     * Reads the table name into both output columns, so comments just repeats the name.
     */
    public final static String kingbaseTablesSql = "SELECT DISTINCT tablename \"name\",tablename \"comments\" FROM PG_TABLES WHERE schemaname = current_schema()";

    /**
     * Joins column-level catalogs down to user tables (xtype 'U'). It takes the table-level
     * MS_Description property (minor_id 0) as the comment, and DISTINCT collapses the per-column
     * rows to one row per table.
     */
    public final static String sqlServerTablesSql = "SELECT DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments" +
            " FROM syscolumns a\n" +
            "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n" +
            "INNER JOIN sysobjects d ON a.id= d.id\n" +
            "AND d.xtype= 'U'\n" +
            "AND d.name<> 'dtproperties'\n" +
            "LEFT JOIN syscomments e ON a.cdefault= e.id\n" +
            "LEFT JOIN sys.extended_properties g ON a.id= g.major_id\n" +
            "AND a.colid= g.minor_id\n" +
            "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n" +
            "AND f.minor_id= 0 AND f.name= 'MS_Description';";

    /**
     * Keeps tables from every schema except the three listed system schemas.
     */
    public final static String oscarTablesSql = "SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES " +
            "WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')";

    /**HsqlDB*/
    public final static String hsqldbTablesSql = "SELECT TABLE_NAME name,TABLE_NAME comments FROM INFORMATION_SCHEMA.SYSTEM_TABLES " +
            "WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')";

    /**
     * Keeps only tables of type 'T' and drops those created by SYSIBM or SYSTOOLS.
     */
    public final static String db2TablesSql = "SELECT NAME name,REMARKS comments FROM SYSIBM.SYSTABLES " +
            "WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')";

    /**
     * Returns tables from every schema other than INFORMATION_SCHEMA.
     */
    public final static String h2TablesSql = "SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES " +
            "WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';";

    /**
     * Reads table entries from sqlite_master; the name doubles as the comment.
     */
    public final static String sqliteTablesSql = "SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name";

    /**
     * The join to sys.sysschemas only pairs each table with a schema; the listing is restricted to
     * tabletype 'T'.
     */
    public final static String derbyTablesSql = "select distinct  t.tablename as name,t.tablename as comments \n" +
            "from sys.systables t, sys.sysschemas s\n" +
            "where t.schemaid = s.schemaid\n" +
            "  and t.tabletype = 'T'\n" +
            "order by t.tablename";

    /**
     * The caller must bind both :tableName and :schema. Rows come back in column definition order,
     * and column_key carries MySQL's key marker.
     */
    private final static String mysqlColumnsSql = "select column_name,data_type,column_comment,numeric_precision," +
            "numeric_scale,character_maximum_length,is_nullable nullable,column_key from information_schema.columns " +
            "where table_name = :tableName and table_schema = :schema order by ORDINAL_POSITION";

    /**
     * Needs only :tableName, because the user_* views already limit rows to the current user.
     * column_key is 'PRI' when the column belongs to a constraint of type 'P'.
     */
    private final static String oracleColumnsSql = "select colstable.column_name column_name, colstable.data_type data_type," +
            " commentstable.comments column_comment, colstable.Data_Precision column_precision," +
            " colstable.Data_Scale column_scale,colstable.Char_Length,colstable.nullable," +
            " (case when exists (select 1 from user_cons_columns ucc inner join user_constraints uc on uc.constraint_name = ucc.constraint_name where uc.constraint_type = 'P' and uc.table_name = colstable.table_name and ucc.column_name = colstable.column_name) then 'PRI' else '' end) column_key " +
            "from user_tab_cols colstable  inner join user_col_comments commentstable  on colstable.column_name = commentstable.column_name  " +
            "where colstable.table_name = commentstable.table_name  and colstable.table_name = :tableName";

    /**
     * Joins information_schema.columns to a pg_attribute subquery by column name to pick up
     * pg_description comments. :tableName appears twice, so both places take the same value.
     */
    private final static String pgColumnsSql = "select " +
            "icm.column_name as column_name,icm.udt_name as data_type," +
            "fieldtxt.descript as column_comment, " +
            "icm.numeric_precision_radix as numeric_precision ,icm.numeric_scale as numeric_scale " +
            ",icm.character_maximum_length as character_maximum_length,icm.is_nullable as nullable" +
            ", (case when exists (select 1 from information_schema.table_constraints tc inner join information_schema.key_column_usage kcu on tc.constraint_name = kcu.constraint_name and tc.table_schema = kcu.table_schema where tc.constraint_type = 'PRIMARY KEY' and tc.table_name = icm.table_name and kcu.column_name = icm.column_name) then 'PRI' else '' end) as column_key " +
            " from " +
            "information_schema.columns icm, " +
            "(SELECT A.attnum,( SELECT description FROM pg_catalog.pg_description " +
            "WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,A.attname " +
            "\tFROM pg_catalog.pg_attribute A WHERE A.attrelid = ( SELECT oid FROM pg_class WHERE relname = :tableName ) " +
            "AND A.attnum > 0 AND NOT A.attisdropped  ORDER BY" +
            "\tA.attnum ) fieldtxt " +
            "where icm.table_name=:tableName and fieldtxt.attname = icm.column_name";

    /**
     * Its aliases differ from the other column queries (comment, num_precision, num_scale,
     * max_length), so readers of these results must map labels per database. nullable is reported
     * as 'y' or 'n', and :tableName is bound twice.
     */
    private final static String sqlServerColumnsSql = "select distinct cast(a.name as varchar(50)) column_name, " +
            " cast(b.name as varchar(50)) data_type, " +
            " cast(e.value as NVARCHAR(200)) comment, " +
            " cast(ColumnProperty(a.object_id,a.Name,'Precision') as int) num_precision, " +
            " cast(ColumnProperty(a.object_id,a.Name,'Scale') as int) num_scale, " +
            " a.max_length, " +
            " (case when a.is_nullable=1 then 'y' else 'n' end) nullable, " +
            "(case when exists (select 1 from sys.indexes i inner join sys.index_columns ic on i.object_id = ic.object_id and i.index_id = ic.index_id where i.is_primary_key = 1 and ic.object_id = a.object_id and ic.column_id = a.column_id) then 'PRI' else '' end) column_key, " +
            "column_id " +
            "  from sys.columns a left join sys.types b on a.user_type_id=b.user_type_id left join " +
            "(select top 1 * from sys.objects where type = 'U' and name =:tableName  order by name) c " +
            "on a.object_id=c.object_id left join sys.extended_properties e on e.major_id=c.object_id" +
            " and e.minor_id=a.column_id and e.class=1 where c.name=:tableName order by a.column_id";

    /**
     * DB2 字段元数据 SQL（基于 SYSCAT.COLUMNS 系统表）
     * 等价关系：Oracle user_tab_cols / Postgres information_schema.columns / SqlServer sys.columns
     * 参数：:tableName 表名；:schema 当前模式
     */
    private final static String db2ColumnsSql = "select " +
            "COLNAME as column_name, " +
            "TYPENAME as data_type, " +
            "REMARKS as column_comment, " +
            "case when TYPENAME in ('DECIMAL','NUMERIC','DECFLOAT') then LENGTH else null end as numeric_precision, " +
            "SCALE as numeric_scale, " +
            "case when TYPENAME in ('VARCHAR','CHAR','CHARACTER','CLOB','GRAPHIC','VARGRAPHIC','DBCLOB') then LENGTH else null end as character_maximum_length, " +
            "case when NULLS = 'Y' then 'y' else 'n' end as nullable, " +
            "case when KEYSEQ is not null and KEYSEQ > 0 then 'PRI' else '' end as column_key " +
            "from SYSCAT.COLUMNS where TABSCHEMA = :schema and TABNAME = :tableName order by COLNO";

    // ========== 外键关系查询 SQL ==========

    /**
     * MySQL 外键查询
     * 返回: TABLE_NAME, COLUMN_NAME, ref_table, ref_column
     */
    private final static String mysqlForeignKeysSql =
            "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME AS ref_table, " +
            "REFERENCED_COLUMN_NAME AS ref_column " +
            "FROM information_schema.KEY_COLUMN_USAGE " +
            "WHERE TABLE_SCHEMA = DATABASE() AND REFERENCED_TABLE_NAME IS NOT NULL";

    /**
     * Oracle 外键查询
     * 返回: table_name, column_name, ref_table, ref_column
     */
    private final static String oracleForeignKeysSql =
            "select a.table_name as table_name, a.column_name as column_name, " +
            "b.table_name as ref_table, b.column_name as ref_column " +
            "from user_cons_columns a " +
            "inner join user_constraints uc on uc.constraint_name = a.constraint_name and uc.constraint_type = 'R' " +
            "inner join user_cons_columns b on b.constraint_name = uc.r_constraint_name and b.position = a.position";

    /**
     * PostgreSQL 外键查询
     * 返回: table_name, column_name, ref_table, ref_column
     */
    private final static String pgForeignKeysSql =
            "select kcu.table_name as table_name, kcu.column_name as column_name, " +
            "ccu.table_name as ref_table, ccu.column_name as ref_column " +
            "from information_schema.table_constraints tc " +
            "inner join information_schema.key_column_usage kcu on tc.constraint_name = kcu.constraint_name and tc.table_schema = kcu.table_schema " +
            "inner join information_schema.constraint_column_usage ccu on ccu.constraint_name = tc.constraint_name and ccu.table_schema = tc.table_schema " +
            "where tc.constraint_type = 'FOREIGN KEY' and tc.table_schema not in ('pg_catalog','information_schema')";

    /**
     * SQL Server 外键查询
     * 返回: table_name, column_name, ref_table, ref_column
     */
    private final static String sqlServerForeignKeysSql =
            "select fk_tab.name as table_name, fk_col.name as column_name, " +
            "pk_tab.name as ref_table, pk_col.name as ref_column " +
            "from sys.foreign_keys fk " +
            "inner join sys.foreign_key_columns fkc on fk.object_id = fkc.constraint_object_id " +
            "inner join sys.tables fk_tab on fk.parent_object_id = fk_tab.object_id " +
            "inner join sys.columns fk_col on fkc.parent_object_id = fk_col.object_id and fkc.parent_column_id = fk_col.column_id " +
            "inner join sys.tables pk_tab on fk.referenced_object_id = pk_tab.object_id " +
            "inner join sys.columns pk_col on fkc.referenced_object_id = pk_col.object_id and fkc.referenced_column_id = pk_col.column_id";

    /**
     * DB2 外键查询
     * 返回: table_name, column_name, ref_table, ref_column
     */
    private final static String db2ForeignKeysSql =
            "select r.TABNAME as table_name, k.COLNAME as column_name, " +
            "r.REFTABNAME as ref_table, kp.COLNAME as ref_column " +
            "from SYSCAT.REFERENCES r " +
            "inner join SYSCAT.KEYCOLUSE k on r.CONSTNAME = k.CONSTNAME and r.TABSCHEMA = k.TABSCHEMA " +
            "inner join SYSCAT.KEYCOLUSE kp on r.REFKEYNAME = kp.CONSTNAME and r.REFTABSCHEMA = kp.TABSCHEMA " +
            "and k.COLSEQ = kp.COLSEQ";

    /**
     * Used for ClickHouse and TDengine (taos) URLs, where the result carries table names only.
     */
    private final static String showTablesSql = "SHOW TABLES";

    /**
     * Plain substring checks mean any URL containing mysql, mariadb or polardb anywhere (ignoring
     * case) takes the MySQL paths in this class.
     */
    public static boolean isMysqlUrl(String dbUrl){
        return urlContainsType(dbUrl, "mysql")
                || urlContainsType(dbUrl, "mariadb")
                || urlContainsType(dbUrl, "polardb");
    }

    /**
     * Oracle 系列 URL（含达梦、EDB，按 URL 字符串识别）。
     */
    public static boolean isOracleUrl(String dbType) {
        // dm and edb go through jdbcTypeMatches because a bare substring such as "dm" would also
        // hit words like "admin". Requiring "jdbc:dm:" limits the match to the driver prefix.
        return urlContainsType(dbType, "oracle9i")
                || urlContainsType(dbType, "oracle")
                || jdbcTypeMatches(dbType, "dm")
                || jdbcTypeMatches(dbType, "edb");
    }

    /** SQL Server 系列 URL（按 URL 字符串类型识别） */
    public static boolean isSqlServerUrl(String dbType) {
        // Any URL containing "sqlserver", ignoring case, matches here.
        return urlContainsType(dbType, "sqlserver")
                || urlContainsType(dbType, "sqlserver2012");
    }

    /** PostgreSQL / zenith / openGauss 系列 URL（按 URL 字符串类型识别） */
    public static boolean isPostgresUrl(String dbType) {
        // Matches when the URL contains postgresql, zenith or opengauss in any letter case.
        return urlContainsType(dbType, "postgresql")
                || urlContainsType(dbType, "zenith")
                || urlContainsType(dbType, "opengauss");
    }

    /**
     * 判断 URL 字符串（转小写后）中是否包含指定数据库类型标识。
     */
    public static boolean urlContainsType(String dbUrl, String dbType) {
        // Only dbUrl is lowercased, so dbType must already be lowercase to match. A null dbUrl
        // throws NullPointerException, unlike jdbcTypeMatches.
        if (dbUrl.toLowerCase().contains(dbType)) {
            return true;
        }
        return false;
    }

    /**
     * 判断 JDBC URL 的数据库类型段是否精确匹配给定类型。
     * <p>
     * 仅按 {@code jdbc:<type>:} 形式识别（不区分大小写）。
     *
     * 例如 {@code jdbcTypeMatches("jdbc:edb://host/db", "edb")} 返回 true；
     * {@code jdbcTypeMatches("jdbc:oracle:thin:@...", "edb")} 返回 false；
     * {@code jdbcTypeMatches("jdbc:sqlserver2012://...", "sqlserver")} 返回 false。
     */
    public static boolean jdbcTypeMatches(String dbUrl, String dbType) {
        // Null input simply means "no match" here, so callers need no guard.
        if (dbUrl == null || dbType == null) {
            return false;
        }
        String lowerUrl = dbUrl.toLowerCase();
        String lowerType = dbType.toLowerCase();
        return lowerUrl.contains("jdbc:" + lowerType + ":");
    }

    /**
     * 数据库分页SQL 获取count语句
     */
    public static String buildCountQuery(String sql){
        // Example: "select * from t" becomes "SELECT COUNT(1) total FROM ( select * from t )
        // temp_count". A leading WITH clause stays inside the parentheses; buildPagedCountSql
        // handles that case.
        return String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", sql);
    }

    /**
     * 根据数据库类型构建 COUNT SQL，处理 WITH 子句的位置问题。
     *
     * <p>SQL Server 下 WITH 子句不能放在子查询内，
     * 因此将 WITH 子句提取出来，放在 COUNT 包装层之前，即：
     *   `WITH cte AS (...) SELECT COUNT(1) total FROM (SELECT ... UNION SELECT ...) temp_count`
     * 而不是
     *   `SELECT COUNT(1) total FROM (WITH cte AS (...) SELECT ...) temp_count`
     *
     * @param sql    原始 SQL
     * @param dbType 数据库类型（用于判断路径）
     * @return 可用于分页 COUNT 的最终 SQL
     */
    public static String buildPagedCountSql(String sql, String dbType) {
        // When OkConvertUtils.isEmpty reports the SQL as empty, it is returned without any COUNT
        // wrapper.
        if (OkConvertUtils.isEmpty(sql)) {
            return sql;
        }
        // Example with a SQL Server URL: "WITH c AS (SELECT 1 a) SELECT a FROM c" splits into
        // "WITH c AS (SELECT 1 a)" and "SELECT a FROM c", producing "WITH c AS (SELECT 1 a) SELECT
        // COUNT(1) total FROM ( SELECT a FROM c ) temp_count". For other databases withPart is
        // null and the untrimmed SQL is wrapped whole.
        String[] sqlParts = splitWithClause(sql, dbType);
        String withPart = sqlParts[0];   // WITH 子句（无则为 null）
        String mainQuery = sqlParts[1];  // 主查询（剥离 WITH 后）

        String countQuery = String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", mainQuery);

        // 将 WITH 子句重新拼回（如有）
        return joinWithPart(withPart, countQuery);
    }

    /**
     * 查找第一个位于括号外层（主查询）的有效 SELECT 关键字的起始位置：
     * 不在单/双引号字符串、注释内，且前后不紧邻字母或数字。
     * @param sql 原始 SQL
     * @return select 起始索引，未找到返回 -1
     */
    private static int lastSelectIndex(String sql) {
        // A single left-to-right scan tracks string, comment and parenthesis state. It returns the
        // first SELECT at depth 0, so SELECTs inside CTE bodies or subqueries are skipped.
        String lowerSql = sql.toLowerCase(); // 小写
        boolean inString = false; // 是否在字符串内
        boolean inSingleLineComment = false; // 是否在单行注释内
        boolean inMultiLineComment = false; // 是否在多行注释内
        // '\0' marks that no string is open.
        char stringChar = '\0'; // 当前字符串的引号字符
        // Depth is never clamped, so an unmatched ')' drives it negative and no later SELECT can
        // count as top-level.
        int depth = 0; // 括号层级
        for (int searchIndex = 0; searchIndex < sql.length(); searchIndex++) {
            char ch = sql.charAt(searchIndex);
            char nextC = searchIndex + 1 < sql.length() ? sql.charAt(searchIndex + 1) : '\0';
            // Quotes only open or close strings outside comments. A string ends only at its own
            // quote character, so a " inside '...' stays literal.
            if (!inSingleLineComment && !inMultiLineComment && (ch == '\'' || ch == '"')) {
                if (!inString) {
                    inString = true;
                    stringChar = ch;
                } else if (ch == stringChar) {
                    if (ch == '\'' && searchIndex + 1 < sql.length() && sql.charAt(searchIndex + 1) == '\'') {
                        // Skipping the second quote of '' keeps the string open, so 'it''s' is
                        // read as a single literal.
                        searchIndex++; // '' 为字符串内转义的单引号，跳过
                    } else {
                        inString = false;
                        stringChar = '\0';
                    }
                }
            }
            // Comment markers inside strings are ignored, so '--' within a literal does not start
            // a comment.
            if (!inString) {
                // A line comment lasts until the next '\n'. A "--" seen inside a block comment is
                // ignored because of the inMultiLineComment guard.
                if (!inMultiLineComment && ch == '-' && nextC == '-') {
                    inSingleLineComment = true;
                } else if (inSingleLineComment && ch == '\n') {
                    inSingleLineComment = false;
                } else if (!inSingleLineComment && ch == '/' && nextC == '*') {
                    inMultiLineComment = true;
                    searchIndex++;
                } else if (inMultiLineComment && ch == '*' && nextC == '/') {
                    inMultiLineComment = false;
                    searchIndex++;
                }
            }
            // Only parentheses in plain code change depth; parentheses in strings or comments are
            // ignored.
            if (!inString && !inSingleLineComment && !inMultiLineComment) {
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
            }
            // A candidate needs depth 0 and at least six characters left for the keyword.
            if (!inString && !inSingleLineComment && !inMultiLineComment && depth == 0 && searchIndex + 6 <= sql.length()) {
                String word = lowerSql.substring(searchIndex, Math.min(searchIndex + 6, sql.length()));
                // Both neighbours must be non-alphanumeric, so "selected" or "reselect" are
                // rejected, while "(select" or " select\n" pass.
                if (word.equals("select")
                        && (searchIndex == 0 || !Character.isLetterOrDigit(sql.charAt(searchIndex - 1)))
                        && (searchIndex + 6 >= sql.length() || !Character.isLetterOrDigit(sql.charAt(searchIndex + 6)))) {
                    // The first qualifying position wins; later top-level SELECTs, such as the
                    // right side of a UNION, are left in the main query.
                    return searchIndex;
                }
            }
        }
        // -1 means no top-level SELECT was found, for example when every SELECT sits inside
        // parentheses.
        return -1;
    }

    /**
     * 将 SQL 拆分为 WITH 子句和主查询，以便在此之间插入 COUNT wrapper。
     *
     * @return 长度为 2 的数组：[0] = WITH 子句（不含多余尾部空格），[1] = 主查询（不含 WITH 子句）
     *         无 WITH 子句时 [0] = null
     */
    public static String[] splitWithClause(String sql, String dbType) {
        // Empty input yields no WITH part and the input unchanged as the main query.
        if (OkConvertUtils.isEmpty(sql)) {
            return new String[]{null, sql};
        }
        // Trimming lets SQL with leading whitespace still be recognised as starting with WITH, and
        // makes the indexes below refer to the trimmed text.
        String trimmedSql = sql.trim();
        boolean startsWithWith = trimmedSql.toLowerCase().startsWith("with");

        // SQL Server WITH … SELECT … UNION … → 必须拆分 WITH 子句以支持 COUNT 分页
        if (startsWithWith && isSqlServerUrl(dbType)) {
            // The index is computed on trimmedSql, so the substrings below use the same string.
            int lastSelectIndex = lastSelectIndex(trimmedSql);
            // A result of 0 or -1 means nothing precedes a top-level SELECT, so the SQL falls
            // through unsplit.
            if (lastSelectIndex > 0) {
                // Both halves are trimmed; joinWithPart later inserts exactly one space between
                // them.
                String withPart = trimmedSql.substring(0, lastSelectIndex).trim();
                String mainQuery = trimmedSql.substring(lastSelectIndex).trim();
                return new String[]{withPart, mainQuery};
            }
        }

        // 非 SQL Server 或未包含 WITH → 整句作为主查询
        return new String[]{null, sql};
    }

    /**
     * 将 WITH 子句和已 COUNT 包装的查询重新拼接。
     */
    public static String joinWithPart(String withPart, String pagedQuery) {
        // An empty or null WITH part returns the COUNT query unchanged; otherwise the two are
        // joined with a single space.
        if (OkConvertUtils.isEmpty(withPart)) {
            return pagedQuery;
        }
        return withPart + " " + pagedQuery;
    }

    /** 查找主查询 SELECT 关键字结束位置 */
    private static int selectKeywordEnd(String sql) {
        // Adds the keyword length to the first "select" position, using 15 when "select distinct"
        // starts there. Example: "SELECT DISTINCT a" gives 0+15=15. This needs exactly one space
        // before DISTINCT; "select  distinct" gives 6.
        int selectIndex = sql.toLowerCase().indexOf("select");
        int selectDistinctIndex = sql.toLowerCase().indexOf("select distinct");
        return selectIndex + (selectDistinctIndex == selectIndex ? 15 : 6);
    }

    /**
     * 获取表信息SQL
     * @param dbUrl 数据源 JDBC URL
     * @return 表信息查询 SQL；识别不了的库返回 null
     */
    public static String getTableListSql(String dbUrl){
        // Branch order matters: the first test that matches decides. dm and oracle use exact
        // "jdbc:<type>:" matching, so a DM URL gets the DM query rather than the Oracle one. A URL
        // that matches no branch returns null.
        if (OkConvertUtils.isNotEmpty(dbUrl)) {
            if (isMysqlUrl(dbUrl)) {
                return showTableStatusSql;
            } else if (jdbcTypeMatches(dbUrl, "dm")) {
                return dmTableCommentsSql;
            } else if (jdbcTypeMatches(dbUrl, "oracle")) {
                return oracleTableCommentsSql;
            } else if (isPostgresUrl(dbUrl)) {
                return pgTablesSql;
            } else if (isSqlServerUrl(dbUrl)) {
                return sqlServerTablesSql;
            } else if (urlContainsType(dbUrl, "oscar")) {
                return oscarTablesSql;
            } else if (urlContainsType(dbUrl, "kingbase")) {
                return kingbaseTablesSql;
            } else if (urlContainsType(dbUrl, "hsqldb")) {
                return hsqldbTablesSql;
            } else if (jdbcTypeMatches(dbUrl, "db2")) {
                return db2TablesSql;
            } else if (jdbcTypeMatches(dbUrl, "h2")) {
                return h2TablesSql;
            } else if (urlContainsType(dbUrl, "sqlite")) {
                return sqliteTablesSql;
            }else if (urlContainsType(dbUrl, "derby")) {
                return derbyTablesSql;
            }else if (urlContainsType(dbUrl, "clickhouse") || urlContainsType(dbUrl, "taos")) {
                // Neither ClickHouse nor TDengine has a comment-aware query here, so plain SHOW
                // TABLES is used.
                return showTablesSql;
            }
        }
        return null;
    }

    /**
     * 获取表字段信息SQL
     * @param dbUrl 数据源 JDBC URL
     * @return 字段信息查询 SQL；识别不了的库返回 null
     */
    public static String getColumnListSql(String dbUrl){
        // Fewer databases are covered than in getTableListSql. Oscar and Kingbase reuse the
        // PostgreSQL query, and DM or EDB URLs return null because Oracle matching here needs
        // "jdbc:oracle:".
        if (OkConvertUtils.isNotEmpty(dbUrl)) {
            if (isMysqlUrl(dbUrl)) {
                return mysqlColumnsSql;
            } else if (jdbcTypeMatches(dbUrl, "oracle")) {
                return oracleColumnsSql;
            } else if (isPostgresUrl(dbUrl) || urlContainsType(dbUrl, "oscar") || urlContainsType(dbUrl, "kingbase")) {
                //人大金仓数据库兼容 postgresql
                return pgColumnsSql;
            } else if (isSqlServerUrl(dbUrl)) {
                return sqlServerColumnsSql;
            } else if (jdbcTypeMatches(dbUrl, "db2")) {
                return db2ColumnsSql;
            }
        }
        return null;
    }


    /**
     * 获取数据库的外键约束关系查询SQL
     *
     * <p>查询该数据库实例下所有外键约束，返回字段：TABLE_NAME, COLUMN_NAME, ref_table, ref_column。
     *
     * @param dbUrl 数据源 JDBC URL，用于判别数据库类型
     * @return 外键约束查询 SQL；识别不了的库返回 null
     */
    public static String getForeignKeySql(String dbUrl) {
        // Oracle detection here uses isOracleUrl, so DM and EDB URLs also receive the Oracle
        // foreign-key query, unlike in getColumnListSql.
        if (OkConvertUtils.isNotEmpty(dbUrl)) {
            if (isMysqlUrl(dbUrl)) {
                return mysqlForeignKeysSql;
            } else if (isOracleUrl(dbUrl)) {
                return oracleForeignKeysSql;
            } else if (isPostgresUrl(dbUrl) || urlContainsType(dbUrl, "oscar") || urlContainsType(dbUrl, "kingbase")) {
                return pgForeignKeysSql;
            } else if (isSqlServerUrl(dbUrl)) {
                return sqlServerForeignKeysSql;
            } else if (jdbcTypeMatches(dbUrl, "db2")) {
                return db2ForeignKeysSql;
            }
        }
        return null;
    }

    /**获得所有 sql*/
    public static String[] getAllSql(){
        // A new array is built on each call. It holds the table-list and column-list constants
        // except dmTableCommentsSql and showTablesSql, and none of the foreign-key queries.
        return new String[]{
            showTableStatusSql,
            oracleTableCommentsSql,
            pgTablesSql,
            sqlServerTablesSql,
            oscarTablesSql,
            kingbaseTablesSql,
            hsqldbTablesSql,
            db2TablesSql,
            h2TablesSql,
            sqliteTablesSql,
            derbyTablesSql,
            mysqlColumnsSql,
            oracleColumnsSql,
            pgColumnsSql,
            sqlServerColumnsSql,
            db2ColumnsSql
        };
    }

    // ========== JDBC URL 安全防护 ==========

    /**
     * JDBC URL 安全总入口：先做通用校验，再按库类型做专属处理。
     *
     * <p>处理顺序：
     * <ol>
     *   <li>所有库 {@link #validateJdbcUrl(String)} 黑名单拦截危险协议/参数</li>
     *   <li>MySQL 系注入 {@code allowLoadLocalInfile=false} 等禁用项</li>
     *   <li>DB2 禁 {@code clientRerouteServerListJNDIName}</li>
     *   <li>PostgreSQL 系禁危险参数</li>
     * </ol>
     *
     * @param url 原始 JDBC URL
     * @return 安全化后的 URL
     */
    public static String secureUrl(String url) {
        // Null passes straight through. After the generic check, only the first matching database
        // branch runs, so a MySQL-family URL never reaches the DB2 or PostgreSQL checks.
        if (url == null) return null;
        // 全库通用黑名单校验（命中即抛 IllegalArgumentException）
        validateJdbcUrl(url);
        // "allowloadlocalinfile=true" is already rejected by the keyword check. Other spellings
        // such as localInfile=true pass that check and are overridden to false here.
        if (isMysqlUrl(url)) {
            return disableLocalInfile(url);
        }
        // Only URLs with the exact "jdbc:db2:" prefix take this branch.
        if (jdbcTypeMatches(url, "db2")) {
            return checkDb2Url(url);
        }
        if (isPostgresUrl(url)) {
            return checkPostgresUrl(url);
        }
        return url;
    }

    /**
     * 全库通用 JDBC URL 黑名单校验：检测危险协议和可疑参数。
     *
     * <p>URL 先经 {@link #normalizeUrl(String)} 归一化，任意关键字命中则抛 {@link IllegalArgumentException}。
     *
     * @param url 原始 JDBC URL
     * @throws IllegalArgumentException 检测到危险参数或协议
     */
    public static void validateJdbcUrl(String url) {
        // Null or empty URLs return without throwing.
        if (url == null || url.isEmpty()) {
            return;
        }
        // Normalising first stops case or spacing variants from slipping past. Example: "INIT ="
        // lowercases and loses its whitespace to become "init=", which then matches.
        String lowerUrl = normalizeUrl(url);
        // Each entry is matched as a plain substring anywhere in the normalised URL, not only as a
        // parameter name.
        String[] dangerousKeywords = {
            "init=", "runscript",                  // 执行初始化脚本
            "socketfactory", "socketfactoryarg",    // 自定义 Socket 工厂类
            "sslfactory", "sslfactoryarg",          // 自定义 SSL 工厂类
            "loggerlevel", "loggerfile",            // 日志配置（可写本地文件）
            "allowloadlocalinfile=true",            // 读取本地文件
            "allowurlinlocalinfile=true",
            "propertiestransform",                  // 驱动扩展类加载
            "connectionlifecycleinterceptors",
            "autodeserialize",                      // 反序列化
            "detectcustomcollations",
            "queryinterceptors",                    // 自定义拦截器
            "statementinterceptors",
            "clientrerouteserverlistjndiname",      // DB2 JNDI
            "jndi:", "ldap:", "rmi:",               // 远程命名/加载
            "groovy:", "javascript:", "script:",    // 内联脚本
            "classloader", "loadclass"              // 动态类加载
        };
        for (String keyword : dangerousKeywords) {
            // The first keyword hit in array order is thrown, and the message names that keyword.
            if (lowerUrl.contains(keyword)) {
                throw new IllegalArgumentException(String.format("安全风险：JDBC URL 包含危险参数或协议 [%s]", keyword));
            }
        }
    }

    /**
     * 校验前的归一化：URL 解码（处理 %6c → l 等混淆）+ 去反斜杠 + 去空白 + 转小写。
     *
     * <p>解码失败时使用原始串继续归一化。
     *
     * @param url 原始 JDBC URL
     * @return 归一化后的字符串，已转小写
     */
    private static String normalizeUrl(String url) {
        String normalized = url;
        try {
            // URLDecoder also turns '+' into a space, which the whitespace removal below then
            // drops. Malformed percent sequences make it throw, and the catch keeps the raw
            // string.
            normalized = URLDecoder.decode(url, "UTF-8");
        } catch (Exception ex) {
            log.debug("JDBC URL 解码失败，按原始串进行安全检查：{}", ex.getMessage());
        }
        // 去反斜杠混淆（防御利用 \ 逃逸的变种），去空白防绕过
        return normalized.replace("\\", "")
                .replaceAll("\\s", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * 禁用 MySQL/MariaDB 的 LOAD DATA LOCAL INFILE 及相关开关。
     *
     * <p>逻辑：从用户 url 的参数中去掉所有本地文件相关开关（不区分大小写），然后追加五个关键开关为 false。
     * 即使用户在 url 中已显式写入 {@code allowLoadLocalInfile=true}，也会被覆盖为 false。
     *
     * @param url 原始 JDBC URL
     * @return 已注入禁用参数的安全化 URL；非 MySQL 系返回原始值
     */
    public static String disableLocalInfile(String url) {
        // Null returns null, and non-MySQL URLs come back unchanged, so the method can be called
        // on any URL.
        if (url == null) return null;
        if (!isMysqlUrl(url)) return url;
        // Everything before the first '?' is kept verbatim as the base; only the query string is
        // rebuilt.
        int qIndex = url.indexOf('?');
        String base = qIndex >= 0 ? url.substring(0, qIndex) : url;
        String query = qIndex >= 0 ? url.substring(qIndex + 1) : "";
        Map<String, String> params = new LinkedHashMap<>();
        if (!query.isEmpty()) {
            // Empty segments (from "&&" or a trailing '&') and segments with no key are dropped.
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                // A segment without '=' is kept with an empty value and written back as "key=".
                String key = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                String value = (eq >= 0 ? kv.substring(eq + 1) : "").trim();
                if (key.isEmpty()) {
                    continue;
                }
                // The six names are compared ignoring case and removed. allowLoadLocalInfileInPath
                // is dropped and not added back.
                String lk = key.toLowerCase(Locale.ROOT);
                // 过滤本地文件相关开关（不区分大小写），后续统一写入禁用值
                if (lk.equals("allowloadlocalinfile")
                        || lk.equals("allowurlinlocalinfile")
                        || lk.equals("allowlocalinfile")
                        || lk.equals("localinfile")
                        || lk.equals("permitlocalinfile")
                        || lk.equals("allowloadlocalinfileinpath")) {
                    continue;
                }
                // 重复的键保留首次出现的值
                if (!params.containsKey(key)) {
                    params.put(key, value);
                }
            }
        }
        // 强制追加五个开关为 false
        params.put("allowLoadLocalInfile", "false");
        params.put("allowUrlInLocalInfile", "false");
        params.put("allowLocalInfile", "false");
        params.put("localInfile", "false");
        params.put("permitLocalInfile", "false");
        StringBuilder sb = new StringBuilder(base);
        // The map always holds at least the five forced entries, so a '?' is always written.
        sb.append('?');
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append('=');
            sb.append(entry.getValue());
            sb.append('&');
        }
        // Drops the '&' left after the last entry; there is always at least one.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 检测 DB2 JDBC URL：拦截 clientRerouteServerListJNDIName 参数（存在 JNDI 注入风险）。
     *
     * @param url 原始 JDBC URL
     * @return 原始 URL（若不含危险参数）
     * @throws IllegalArgumentException 含危险参数时抛出
     */
    public static String checkDb2Url(String url) {
        if (url == null) return null;
        // Matched case-insensitively on the raw URL, without the decoding that validateJdbcUrl
        // applies.
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (lowerUrl.contains("clientRerouteServerListJNDIName".toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("安全风险：DB2 JDBC URL 禁止包含参数 clientRerouteServerListJNDIName");
        }
        return url;
    }

    /**
     * 检测 PostgreSQL 类 JDBC URL：禁止危险参数。
     * - socketfactory / socketfactoryarg：允许自定义 SocketFactory
     * - sslfactory / sslfactoryarg：允许自定义 SSL 工厂
     * - logger / loggerlevel / loggerfile：日志配置
     *
     * @param url 原始 JDBC URL
     * @return 原始 URL（若不含危险参数）
     * @throws IllegalArgumentException 含危险参数时抛出
     */
    public static String checkPostgresUrl(String url) {
        // The null and PostgreSQL checks are repeated because this public method can be called
        // directly, not only from secureUrl.
        if (url == null) return null;
        // 仅对 PostgreSQL 风格 URL 做额外扫描
        if (!isPostgresUrl(url)) {
            return url;
        }
        // Only parameter names after the first '?' are examined, compared exactly and ignoring
        // case; values are never inspected.
        int qIndex = url.indexOf('?');
        String query = qIndex >= 0 ? url.substring(qIndex + 1) : "";
        if (!query.isEmpty()) {
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                String key = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                if (key.isEmpty()) {
                    continue;
                }
                String lk = key.toLowerCase(Locale.ROOT);
                if (lk.equals("socketfactory")
                        || lk.equals("socketfactoryarg")
                        || lk.equals("sslfactory")
                        || lk.equals("sslfactoryarg")
                        || lk.equals("logger")
                        || lk.equals("loggerlevel")
                        || lk.equals("loggerfile")) {
                    // The message reports the key as written in the URL.
                    throw new IllegalArgumentException("安全风险：PostgreSQL JDBC URL 禁止包含危险参数 [" + key + "]");
                }
            }
        }
        return url;
    }

    /**
     * SQL Server URL 未指定 encrypt / trustServerCertificate 时自动追加
     * {@code encrypt=false;trustServerCertificate=true}。
     *
     * <p>用户已在 URL 中显式指定任一参数时原样返回。
     *
     * @param url 原始 URL
     * @return 已注入 encrypt/trustServerCertificate 默认值的 URL；非 SQL Server 库原样返回
     */
    public static String ensureSqlServerSsl(String url) {
        // secureUrl does not call this method. Any URL containing "sqlserver", ignoring case,
        // qualifies.
        if (url == null || !url.toLowerCase().contains("sqlserver")) {
            return url;
        }
        // Either key followed by '=', in any case, counts as set by the user and leaves the URL
        // untouched.
        if (url.toLowerCase().contains("encrypt=")
                || url.toLowerCase().contains("trustservercertificate=")) {
            return url; // 用户已显式指定，尊重之
        }
        String separator = url.endsWith(";") ? "" : ";";
        url = url + separator + "encrypt=false;trustServerCertificate=true";
        // Logged only when the defaults were actually appended.
        log.debug("SQL Server URL 已自动添加 SSL 参数: encrypt=false;trustServerCertificate=true");
        return url;
    }
}
