/*
 * Picks dialect-specific SQL for listing tables and columns by lowercase substring matches on a
 * JDBC URL or type string, builds row-count queries around arbitrary SELECT text, and vets JDBC
 * URLs before use. The predicates isMysql, isOracle, isSqlServer and isPostgres all funnel into
 * urlContains, and the getters test them in a fixed order, so the first match wins. buildCountSql
 * goes through splitWithClause, which uses the quote-, comment- and parenthesis-aware scanner only
 * for SQL Server statements starting with WITH, then wrapCountSql and joinWithPart.
 * sanitizeJdbcUrl runs the global keyword scan before any dialect handling. Only constants are
 * shared, so every method is stateless.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * @Description: jdbc sql语句公共类
 */

public class JdbcSqlUtil {


    /**
     * mysql 获取所有表格sql
     */
    public static final String mysqlTablesSql = "show table status";
    /**
     * postgresql
     */
    public static final String postgresTablesSql = "select relname as name,cast(obj_description(relfilenode,'pg_class') as varchar) as comments " +
            "from pg_class c  where  relkind = 'r' and relname not like 'pg_%' and relname not like 'sql_%' order by relname";
    /**
     * oracle
     */
    public static final String oracleTablesSql="select table_name name,comments comments from user_tab_comments";
    /**
     * SQLSERVER
     */
    public static final String sqlServerTablesSql="SELECT "+
            "DISTINCT CAST(d.name AS varchar(500)) name,CAST(f.value AS varchar(500)) comments "+
            "FROM "+
            "syscolumns a\n"+
            "LEFT JOIN systypes b ON a.xusertype= b.xusertype\n"+
            "INNER JOIN sysobjects d ON a.id= d.id\n"+
            "AND d.xtype= 'U'\n"+
            "AND d.name<> 'dtproperties'\n"+
            "LEFT JOIN syscomments e ON a.cdefault= e.id\n"+
            "LEFT JOIN sys.extended_properties g ON a.id= g.major_id\n"+
            "AND a.colid= g.minor_id\n"+
            "LEFT JOIN sys.extended_properties f ON d.id= f.major_id\n"+
            "AND f.minor_id= 0 ;";
    /**
     * OSCAR
     */
    public static final String oscarTablesSql="SELECT DISTINCT TABLE_NAME name,REMARKS comments FROM V_SYS_TABLES "+
            "WHERE TABLE_SCHEM NOT IN('INFO_SCHEM','PUBLIC','STAGENT')";
    /**
     * KINGBASE
     */
    public static final String kingbaseTablesSql="SELECT DISTINCT tablename name,tablename comments " +
            "FROM SYS_TABLES "+
            "WHERE schemaname NOT IN('SYS_CATALOG','information_schema','SYSLOGICAL','pg_catalog','sysmac','sys')";
    /**
     * HSQLDB
     */
    public static final String hsqldbTablesSql="SELECT TABLE_NAME name,TABLE_NAME comments "+
            "FROM INFORMATION_SCHEMA.SYSTEM_TABLES "+
            "WHERE TABLE_SCHEM NOT IN ('SYSTEM_LOBS','INFORMATION_SCHEMA')";
    /**
     * DB2
     */
    public static final String db2TablesSql="SELECT NAME name,REMARKS comments "+
            "FROM SYSIBM.SYSTABLES "+
            "WHERE TYPE='T' AND CREATOR NOT IN('SYSIBM','SYSTOOLS')";

    /**
     * H2
     */
    public static final String h2TablesSql="SELECT TABLE_NAME name,REMARKS comments FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA !='INFORMATION_SCHEMA';";

    /**
     * SQLite
     */
    public static final String sqliteTablesSql="SELECT  distinct  name as name,name as comments FROM sqlite_master where type='table' order by name";


    /**
     * Apache Derby
     */
    public static final String derbyTablesSql = "select distinct  t.tablename as name,t.tablename as comments \n" +
            "from sys.systables t, sys.sysschemas s\n" +
            "where t.schemaid = s.schemaid\n" +
            "  and t.tabletype = 'T'\n" +
            "order by t.tablename";


    /**
     * 获取所有字段sql
     */

    /**
     * mysql 获取所有字段sql
     * 此处部分应该传入表名进行查询
     */
    private static final String mysqlColumnsSql = "select column_name,data_type,column_comment,numeric_precision,numeric_scale,character_maximum_length,is_nullable nullable from information_schema.columns where table_name = :tableName and table_schema = :schema order by ORDINAL_POSITION";


    /**
     * ORACLE获取所有字段sql
     */
    private static final String oracleColumnsSql = "select colstable.column_name column_name, colstable.data_type data_type, commentstable.comments column_comment, colstable.Data_Precision column_precision, colstable.Data_Scale column_scale,colstable.Char_Length,colstable.nullable from user_tab_cols colstable  inner join user_col_comments commentstable  on colstable.column_name = commentstable.column_name  where colstable.table_name = commentstable.table_name  and colstable.table_name = :tableName";
    /**
     * PostgreSQL
     */
    private static final String postgresColumnsSql="select icm.column_name as column_name,icm.udt_name as data_type,fieldtxt.descript as column_comment, " +
            "icm.numeric_precision_radix as numeric_precision ,icm.numeric_scale as numeric_scale ,icm.character_maximum_length as character_maximum_length," +
            "icm.is_nullable as nullable  from information_schema.columns icm," +
            " (SELECT A.attnum,( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum " +
            ") AS descript,A.attname " +
            "\tFROM pg_catalog.pg_attribute A WHERE A.attrelid = ( SELECT oid FROM pg_class WHERE relname = :tableName ) AND A.attnum > 0 AND NOT A.attisdropped " +
            " ORDER BY\tA.attnum ) fieldtxt where icm.table_name=:tableName and fieldtxt.attname = icm.column_name";

    /**
     * SQL server
     */
    private static final String sqlServerColumnsSql = "select distinct cast(a.name as varchar(50)) column_name," +
            "  cast(b.name as varchar(50)) data_type,"+
            "  cast(e.value as NVARCHAR(200)) comment,"+
            "  cast(ColumnProperty(a.object_id,a.Name,'Precision') as int) num_precision,"+
            "  cast(ColumnProperty(a.object_id,a.Name,'Scale') as int) num_scale,"+
            "  a.max_length," +
            "  (case when a.is_nullable=1 then 'y' else 'n' end) nullable," +
            "column_id   from sys.columns a "+
            "left join sys.types b on a.user_type_id=b.user_type_id "+
            "left join (select top 1 * from sys.objects where type = 'U' and name =:tableName  order by name) c on a.object_id=c.object_id "+
            "left join sys.extended_properties e on e.major_id=c.object_id and e.minor_id=a.column_id and e.class=1 "+
            "where c.name=:tableName order by a.column_id";


    /**
     * db2
     *
     * numeric_precision：列精度
     * character_maximum_length：不为空代表字符串字段
     */
    private static final String db2ColumnsSql = "select COLNAME as column_name, TYPENAME as data_type, REMARKS as column_comment, " +
            "case when TYPENAME in ('DECIMAL','NUMERIC','DECFLOAT') then LENGTH else null end as numeric_precision, " +
            "SCALE as numeric_scale, " +
            "case when TYPENAME in ('VARCHAR','CHAR','CHARACTER','CLOB','GRAPHIC','VARGRAPHIC','DBCLOB') then LENGTH else null end as character_maximum_length, " +
            "case when NULLS = 'Y' then 'y' else 'n' end as nullable " +
            "from SYSCAT.COLUMNS where TABSCHEMA = :schema and TABNAME = :tableName order by COLNO";


    /**
     * ClickHouse
     */
    private static final String clickhouseTablesSql = "SHOW TABLES";

    /**
     * 判断是否mysql 数据库
     * @param dbUrl
     * @return
     */
    public static boolean isMysql(String dbUrl){
        //如果是 polardb ，则查询和mysql一致
        return (urlContains(dbUrl, "mysql") || urlContains(dbUrl, "mariadb") || urlContains(dbUrl, "polardb"));
    }

    /**
     * 判断是否 oracle 数据库
     * @param dbType
     * @return
     */
    public static boolean isOracle(String dbType){
        // Matches by substring, so "oracle" already covers "oracle9i", and URLs containing "dm" or
        // "edb" also get the Oracle-style queries; callers test isMysql first, so a MySQL URL is
        // classified as MySQL before this check runs.
        return (urlContains(dbType, "oracle9i") || urlContains(dbType, "oracle")
                || urlContains(dbType, "dm")
            || urlContains(dbType, "edb") );
    }

    /**
     * 判断是否 sql server 数据库
     * @param dbType
     * @return
     */
    public static boolean isSqlServer(String dbType){
        // Any string containing "sqlserver2012" also contains "sqlserver", so the first test alone
        // decides the result.
        return (urlContains(dbType, "sqlserver") || urlContains(dbType, "sqlserver2012"));
    }

    /**
     * 判断是否 postgres 数据库
     * @param dbType
     * @return
     */
    public static boolean isPostgres(String dbType){
        return (urlContains(dbType, "postgresql") || urlContains(dbType, "zenith"));
    }

    /**
     * 是否包含
     * @param dbUrl
     * @return
     */
    public static boolean urlContains(String dbUrl,String dbType){
        // Only dbUrl is lowercased, so dbType must already be lowercase or it can never match; a
        // null dbUrl throws NullPointerException here.
        if (dbUrl.toLowerCase().contains(dbType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 基于给定sql 构建一个统计总数的sql
     */
        public static String wrapCountSql(String sql) {
            // Example: "select a from t" becomes "SELECT COUNT(1) total FROM ( select a from t )
            // temp_count", so callers read the count from the column aliased total.
            return String.format("SELECT COUNT(1) total FROM ( %s ) temp_count", sql);
        }

    /**
     * 构建 COUNT SQL 的主入口：处理 WITH 子句和子查询
     *
     * @param sql 原始 SQL
     * @param dbType 数据库类型
     * @return COUNT SQL
     */
    public static String buildCountSql(String sql, String dbType) {
        // Empty input is returned as is rather than wrapped, so no COUNT query is built around
        // nothing.
        if (OkConvertUtils.isEmpty(sql)) {
            return sql;
        }

        // SQL Server rejects a WITH clause inside a derived table, so the CTE prefix is separated
        // out here and kept in front of the COUNT wrapper instead of being nested in it.
        String[] sqlParts = splitWithClause(sql, dbType);
        String withPart = sqlParts[0];
        String mainQuery = sqlParts[1];

        // Example with a SQL Server type: "with c as (select 1 x) select x from c" gives "with c
        // as (select 1 x) SELECT COUNT(1) total FROM ( select x from c ) temp_count".
        String countQuery = wrapCountSql(mainQuery);
        return joinWithPart(withPart, countQuery);
    }

    /**
     * 查找第一个位于括号外层（主查询）的 SELECT 关键字的位置
     *
     * @param sql SQL 字符串
     * @return 主查询 SELECT 关键字的位置，未找到返回 -1
     */
    private static int findLastSelectIndex(String sql) {
        // The lowercase copy is used only for the keyword comparison; the boundary checks read the
        // original sql.
        String lowerSql = sql.toLowerCase();
        int searchIndex = 0;

        // 用于跟踪是否在字符串或注释中
        boolean inString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        // Remembers which quote opened the literal, so a double quote inside a single-quoted
        // string does not close it, and the reverse.
        char stringChar = 0;
        // Counts open parentheses outside literals and comments; a SELECT counts as the main query
        // only at depth 0, which skips the CTE bodies and subqueries.
        int depth = 0; // 括号层级

        for (; searchIndex < sql.length(); searchIndex++) {
            char c = sql.charAt(searchIndex);
            // Zero stands for "no next character" at the end of the string, so the two-character
            // comment checks fail safely there.
            char nextC = (searchIndex + 1 < sql.length()) ? sql.charAt(searchIndex + 1) : 0;

            // 处理字符串边界
            if (!inSingleLineComment && !inMultiLineComment) {
                // Quotes inside comments are ignored, so an apostrophe in "-- don't" does not open
                // a string.
                if (c == '\'' || c == '"') {
                    if (!inString) {
                        inString = true;
                        stringChar = c;
                    } else if (c == stringChar) {
                        // 检查是否是转义（双重）
                        if (c == '\'' && searchIndex + 1 < sql.length() && sql.charAt(searchIndex + 1) == '\'') {
                            searchIndex++; // 跳过
                        } else {
                            inString = false;
                            stringChar = 0;
                        }
                    }
                }
            }

            if (!inString) {
                // 处理单行注释
                if (!inMultiLineComment && c == '-' && nextC == '-') {
                    // A line comment lasts until the next newline, which clears the flag in the
                    // following branch.
                    inSingleLineComment = true;
                } else if (inSingleLineComment && c == '\n') {
                    inSingleLineComment = false;
                } else if (!inSingleLineComment && c == '/' && nextC == '*') {
                    inMultiLineComment = true;
                    searchIndex++;
                } else if (inMultiLineComment && c == '*' && nextC == '/') {
                    inMultiLineComment = false;
                    searchIndex++;
                }
            }

            if (!inString && !inSingleLineComment && !inMultiLineComment) {
                // Parentheses are counted only outside strings and comments, so "(" inside a
                // literal does not change the nesting.
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
            }

            // 检查 select 关键字
            if (!inString && !inSingleLineComment && !inMultiLineComment && depth == 0 && searchIndex + 6 <= sql.length()) {
                // Requiring six characters left keeps the substring in range; the boundary tests
                // below reject names such as "selected" or "myselect".
                String word = lowerSql.substring(searchIndex, Math.min(searchIndex + 6, sql.length()));
                // 检查是否是 select 关键字（前后需要是单词边界）
                if (word.equals("select") &&
                    (searchIndex == 0 || !Character.isLetterOrDigit(sql.charAt(searchIndex - 1))) &&
                    (searchIndex + 6 >= sql.length() || !Character.isLetterOrDigit(sql.charAt(searchIndex + 6)))) {
                    // For "with c as (select 1 x) select x from c", the inner select at index 11
                    // is at depth 1 and skipped, so 23 is returned.
                    return searchIndex;
                }
            }
        }

        // -1 when no top-level SELECT exists, for example a WITH clause followed by an INSERT or
        // UPDATE; splitWithClause then leaves the statement whole.
        return -1;
    }

    /**
     * 分割 WITH 子句和主查询
     *
     * @param sql 原始 SQL
     * @param dbType 数据库类型
     * @return [withPart, mainQuery]，如果没有 WITH 子句，withPart 为 null
     */
    public static String[] splitWithClause(String sql, String dbType) {
        if (OkConvertUtils.isEmpty(sql)) {
            return new String[]{null, sql};
        }

        String trimmedSql = sql.trim();
        // Only a leading WITH (after trimming, in any case) triggers the split.
        boolean startsWithWith = trimmedSql.toLowerCase().startsWith("with");

        // Other dialects keep WITH statements whole, so their COUNT wrapper contains the full
        // statement.
        if (startsWithWith && isSqlServer(dbType)) {
            int lastSelectIndex = findLastSelectIndex(trimmedSql);
            // A statement starting with "with" cannot have its main SELECT at index 0, so this
            // test only screens out the -1 result.
            if (lastSelectIndex > 0) {
                String withPart = trimmedSql.substring(0, lastSelectIndex).trim();
                String mainQuery = trimmedSql.substring(lastSelectIndex).trim();
                return new String[]{withPart, mainQuery};
            }
        }

        // Returns the untrimmed original, so callers get back exactly the text they passed in.
        return new String[]{null, sql};
    }

    /**
     * 拼接 WITH 子句和查询
     *
     * @param withPart WITH 子句
     * @param pagedQuery 查询语句
     * @return 拼接后的 SQL
     */
    public static String joinWithPart(String withPart, String pagedQuery) {
        // A null or empty WITH part means nothing was split off, so the query is returned
        // unchanged.
        if (OkConvertUtils.isEmpty(withPart)) {
            return pagedQuery;
        }
        // The space keeps the CTE's closing parenthesis and the query's first keyword apart.
        return withPart + " " + pagedQuery;
    }

    /**
     * 查找 SELECT 子句的起始位置
     * 例如："select * from table" -> 返回 6 (select后的位置)
     *     "select distinct col from table" -> 返回 "select distinct" 后的位置
     *
     * @param sql SQL 语句
     * @return SELECT 子句中 SELECT 后的插入位置
     */
    private static int findSelectBodyIndex(String sql) {
        // Takes the first "select" anywhere in the text, case-insensitively, whether or not it
        // belongs to the outer query.
        int selectIndex = sql.toLowerCase().indexOf("select");
        // 检查是否有 DISTINCT 关键字
        int selectDistinctIndex = sql.toLowerCase().indexOf("select distinct");
        // Adds the length of "select distinct" (15) or "select" (6): "SELECT DISTINCT a FROM t"
        // gives 15; "select  distinct" with two spaces gives 6; with no "select" at all both
        // indexes are -1, so the result is 14.
        return selectIndex + (selectDistinctIndex == selectIndex ? 15 : 6);
    }

    /**
     * 获取获取所有表格的sql
     * @param dbUrl
     * @return
     */
    public static String getTableListSql(String dbUrl){
        // The checks run in this order and the first match wins, so the MySQL family is tested
        // before the looser Oracle substrings such as "dm".
        if(OkConvertUtils.isNotEmpty(dbUrl)){
            if (isMysql(dbUrl)) {
                return mysqlTablesSql;
            }else if (isOracle(dbUrl)) {
                return oracleTablesSql;
            }else if(isPostgres(dbUrl)){ //posgtre
                return postgresTablesSql;
            }else if(isSqlServer(dbUrl)){ //sqlserver
                return sqlServerTablesSql;
            }else if(urlContains(dbUrl,"oscar")){ //oscar
                return oscarTablesSql;
            }else if(urlContains(dbUrl,"kingbase")){ //KINGBASE
                return kingbaseTablesSql;
            }else if(urlContains(dbUrl,"hsqldb")){ //HSQLDB
                return hsqldbTablesSql;
            }else if(urlContains(dbUrl,"db2")){ //DB2
                return db2TablesSql;
            }else if(urlContains(dbUrl,"h2")){ //H2
                return h2TablesSql;
            }else if(urlContains(dbUrl,"sqlite")){ //sqlite
                return sqliteTablesSql;
            }else if(urlContains(dbUrl,"derby")){ //derby
                return derbyTablesSql;
            }else if(urlContains(dbUrl,"clickhouse") || urlContains(dbUrl,"taos")){ //clickhouse
                // ClickHouse and URLs containing "taos" share the plain SHOW TABLES statement.
                return clickhouseTablesSql;
            }else {
                // Unrecognised dialects get null, so callers must handle a missing query.
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * 获取所有字段的sql
     * @param dbUrl
     * @return
     */
    public static String getColumnListSql(String dbUrl){
        // The returned queries use the named parameters :tableName and, for MySQL and DB2,
        // :schema; the caller must bind them before running the query.
        if(OkConvertUtils.isNotEmpty(dbUrl)){
            if (isMysql(dbUrl)) {
                return mysqlColumnsSql;
            }else if (isOracle(dbUrl)) {
                return oracleColumnsSql;
            }else if(isPostgres(dbUrl) || urlContains(dbUrl,"oscar") //posgtre
                || urlContains(dbUrl,"kingbase") ){
                return postgresColumnsSql;
            }else if(isSqlServer(dbUrl)){ //sqlserver
                return sqlServerColumnsSql;
            }else if(urlContains(dbUrl,"db2")){ //db2
                return db2ColumnsSql;
            }else {
                // Dialects that have a table query (H2, SQLite, Derby, HSQLDB, ClickHouse) have no
                // column query and get null here.
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * 所有sql
     * @return
     */
    public static String[] getAllSql(){
        // Holds the eleven table-list queries and the five column queries; clickhouseTablesSql is
        // not in the array.
        return new String[]{mysqlTablesSql,oracleTablesSql,postgresTablesSql,sqlServerTablesSql,oscarTablesSql,
                kingbaseTablesSql,hsqldbTablesSql,db2TablesSql,h2TablesSql,sqliteTablesSql,derbyTablesSql,
                mysqlColumnsSql,oracleColumnsSql,postgresColumnsSql,sqlServerColumnsSql,db2ColumnsSql};
    }

    /**
     * 一次性拦截并脱敏 JDBC URL，防止连接字符串中注入或危险参数被滥用
     * <p>
     * 目标：
     * 1) 禁用 MySQL 本地文件读取与加载（localInfile 类参数）
     * 2) 移除/阻止危险参数与协议（socketFactory / sslFactory / init 脚本 / 日志级别等）
     * 3) 对 MySQL URL 做参数重写，强制安全开关
     */
    public static String sanitizeJdbcUrl(String url) {
        // A null URL passes through as null without any checks.
        if (url == null) return null;

        // 全局快速扫描危险关键字
        checkDangerousKeywords(url);

        // 按不同数据库类型进行专门处理
        if (isMysql(url)) {
            // Because the keyword scan ran first, a URL with a banned substring throws before any
            // MySQL rewriting; a URL matching several dialects gets only the first branch.
            return sanitizeMysqlUrl(url);
        } else if (urlContains(url, "db2")) {
            return checkDb2Url(url);
        } else if (isPostgres(url)) {
            return checkPostgresUrl(url);
        }
        // 默认返回原始URL（已通过危险关键字检查）
        return url;
    }

    /**
     * 危险关键字扫描（用于所有JDBC URL的全局检查）
     * 参数名统一转小写比较，避免大小写绕过
     *
     * @param url JDBC URL
     * @throws IllegalArgumentException 发现危险内容时抛出
     */
    private static void checkDangerousKeywords(String url) {
        // Empty URLs have nothing to scan and return without error.
        if (url == null || url.isEmpty()) return;
        // Comparing in Locale.ROOT lowercase makes matching independent of case and of the default
        // locale, so "SocketFactory" still matches.
        String lower = url.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
        final String[] dangerous = new String[]{
                // 初始化脚本
                "init=", "runscript",
                // 套接字工厂
                "socketfactory", "socketfactoryarg",
                // SSL工厂
                "sslfactory", "sslfactoryarg",
                // 日志级别
                "loggerlevel",
                // 禁用安全设置
                "allowloadlocalinfile=true", "allowurlinlocalinfile=true",
                // DB2危险参数
                "clientrerouteserverlistjndiname",
                // JNDI注入相关
                "jndi:", "ldap:", "rmi:",
                // 其他潜在危险协议
                "groovy:", "javascript:", "script:",
                // 类加载器相关
                "classloader", "loadclass"
        };
        // A plain substring test over the whole URL, host and path included; the first listed key
        // that matches is the one reported.
        for (String key : dangerous) {
            if (lower.contains(key)) {
                // Throws IllegalArgumentException naming the matched keyword, which stops the
                // connection from being created.
                throw new IllegalArgumentException(String.format("安全风险：JDBC URL 包含危险参数或协议 [%s]", key));
            }
        }
    }

    /**
     * MySQL URL 脱敏：
     * - 强制/覆盖 allowLoadLocalInfile、allowUrlInLocalInfile、allowLocalInfile、localInfile、permitLocalInfile、autoDeserialize=false
     * - 删除其它本地文件相关危险属性
     */
    public static String sanitizeMysqlUrl(String url) {
        if (url == null) return null;
        // Non-MySQL URLs are returned unchanged, so this method is safe to call on any URL.
        if (!isMysql(url)) return url;

        // Splits at the first '?', so everything after it, including any later '?', is treated as
        // the query string.
        int q = url.indexOf('?');
        String base = q >= 0 ? url.substring(0, q) : url;
        String query = q >= 0 ? url.substring(q + 1) : "";

        Map<String, String> params = new LinkedHashMap<>();
        if (!query.isEmpty()) {
            // Empty segments from "&&" or a trailing '&' are skipped; a key without '=' is kept
            // with an empty value and is rebuilt as "key=".
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                String v = (eq >= 0 ? kv.substring(eq + 1) : "").trim();
                if (k.isEmpty()) continue;
                // Matching lowercase names drops these settings however they are spelled;
                // allowLoadLocalInfileInPath is removed and not added back.
                String lk = k.toLowerCase();
                // 删除/覆写本地文件加载相关参数
                if (lk.equals("allowloadlocalinfile")
                        || lk.equals("allowurlinlocalinfile")
                        || lk.equals("allowlocalinfile")
                        || lk.equals("localinfile")
                        || lk.equals("permitlocalinfile")
                        || lk.equals("allowloadlocalinfileinpath")
                        || lk.equals("autodeserialize")) {
                    // 丢弃，稍后统一强制 false
                    continue;
                }
                // 其它参数原样保留，重复的参数只保留第一个
                if (!params.containsKey(k)) params.put(k, v);
            }
        }
        // 强制安全参数
        params.put("allowLoadLocalInfile", "false");
        // LinkedHashMap keeps the caller's parameters first, in their original order, followed by
        // these forced values.
        params.put("allowUrlInLocalInfile", "false");
        params.put("allowLocalInfile", "false");
        params.put("localInfile", "false");
        params.put("permitLocalInfile", "false");
        params.put("autoDeserialize", "false");

        // 重新拼装 URL
        StringBuilder sb = new StringBuilder(base);
        // A '?' is always appended because the six forced entries guarantee a non-empty map; this
        // also makes removing the last '&' below always valid.
        sb.append('?');
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append('=');
            sb.append(e.getValue());
            sb.append('&');
        }
        sb.setLength(sb.length() - 1); // 去掉最后一个&
        return sb.toString();
    }

    /**
     * DB2 URL 安全检查（不做改写，仅拦截）：
     * - 禁止包含 clientRerouteServerListJNDIName 参数
     */
    public static String checkDb2Url(String url) {
        if (url == null) return null;
        // A case-insensitive substring test anywhere in the URL, not only among the parameters.
        if (url.toLowerCase().contains("clientRerouteServerListJNDIName".toLowerCase())) {
            throw new IllegalArgumentException("安全风险：DB2 JDBC URL 禁止包含参数 clientRerouteServerListJNDIName");
        }
        return url;
    }

    /**
     * PostgreSQL URL 安全检查（不做改写，仅拦截）：
     * - 禁止包含 socketFactory/socketFactoryArg/sslFactory/sslFactoryArg/loggerLevel/loggerFile/logger 参数
     */
    public static String checkPostgresUrl(String url) {
        if (url == null) return null;
        // Non-PostgreSQL URLs are returned unchanged without inspection.
        if (!isPostgres(url)) return url;

        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : "";
        if (!query.isEmpty()) {
            // Compares whole parameter names after trimming and lowercasing, and also rejects
            // logger and loggerFile, which the global keyword scan does not list.
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = (eq >= 0 ? kv.substring(0, eq) : kv).trim();
                if (k.isEmpty()) continue;
                String lk = k.toLowerCase();
                if (lk.equals("socketfactory") || lk.equals("socketfactoryarg")
                        || lk.equals("sslfactory") || lk.equals("sslfactoryarg")
                        || lk.equals("logger") || lk.equals("loggerlevel")
                        || lk.equals("loggerfile")) {
                    // The message quotes the key as the caller wrote it, with its original case.
                    throw new IllegalArgumentException("安全风险：PostgreSQL JDBC URL 禁止包含危险参数 [" + k + "]");
                }
            }
        }
        // Accepted URLs come back unchanged; unlike MySQL, nothing is rewritten.
        return url;
    }
}
