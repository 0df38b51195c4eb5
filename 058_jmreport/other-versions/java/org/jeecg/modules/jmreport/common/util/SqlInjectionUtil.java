/*
 * Rejects SQL text, parameter values, and table and field names that match injection patterns by
 * throwing, rather than returning a verdict. The public entry points pick a pipe-separated keyword
 * list by check level and pass it to checkSql. checkSql rejects non-hint comments, lowercases the
 * text and collapses its whitespace, and returns early for statements found in
 * DbTypeUtils.getAllSql. It then strips hints and runs DDL, system-table, blacklist-table, keyword
 * and function checks in that order. The check level is read once from the JmReportBaseConfig
 * firewall setting and cached in a static field; "none" skips most checks.
 */
package org.jeecg.modules.jmreport.common.util;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.jeecg.modules.jmreport.desreport.util.SqlPatterns;
import org.jeecg.modules.jmreport.dyndb.util.DbTypeUtils;

/**
 * sql注入处理工具类
 */
@Slf4j
public class SqlInjectionUtil {

    // 检测级别
    private static String checkLevel;
    /**
     * Resolved lazily from the Spring context in getCheckLv, and only while checkLevel is still
     * empty.
     */
    private static JmReportBaseConfig baseConfig;

    /**
     * checkSql splits these lists on "|". The trailing space in entries such as "insert " means
     * the word must be followed by a space in the whitespace-collapsed, lowercased text.
     */
    private static final String basicKeywords = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
    /**
     * Appended to both fullKeywords and extendedKeywords, so every level except basic and simple
     * also scans for these schema and table names as plain keywords.
     */
    private static final String systemTableKeywords = "mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
    /**
     * The default list for online report SQL: the basic words plus metadata schema names, a few
     * function names and system tables.
     */
    private static final String fullKeywords = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|peformance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |"
        + systemTableKeywords;
    /**
     * Used by checkValues for parameter values. Unlike fullKeywords, it omits the DDL and DML
     * words and adds ";", "+", union, select and similar query fragments.
     */
    private static final String extendedKeywords = "peformance_schema|information_schema|geohash|gtid_subset|gtid_subtract|count |chr |mid |master |char |;|+|union |select |ascii |substring |substr |case |when |"
        + systemTableKeywords;

    /**
     * containsKeyword matches these keywords anywhere in the text instead of requiring a leading
     * space.
     */
    private static List<String> specialKeywords = new ArrayList<>();
    static {
        specialKeywords.add(";");
        specialKeywords.add("+");
        specialKeywords.add("--");
    }


    /**
     * checkSql wraps each entry in ".*" and compiles it with DOTALL on every call. The leading
     * space in " char\\s*\\(" keeps "varchar(10)" from matching, while "x char(65)" still does.
     */
    private static final String[] funcRegexes = new String[] {
        "chr\\s*\\(", "mid\\s*\\(", " char\\s*\\(",
        "sleep\\s*\\(", "user\\s*\\(", "show\\s+tables",
        "user[\\s]*\\([\\s]*\\)", "show\\s+databases",
        "sleep\\(\\d*\\)", "sleep\\(.*\\)"
    };

    /** 用于匹配标准注释 /* ... *\/（非贪婪匹配） */
    private static final Pattern commentPattern = Pattern.compile("/\\*[\\s\\S]*?\\*/");
    /** 行注释标记 */
    private static final String commentMark = "--";
    /** hint 标记模式，允许 (),., * 等常见字符 */
    private static final Pattern hintPattern = Pattern.compile("/\\*\\+[a-zA-Z0-9_\\s\\(\\),\\.\\*]+\\*/");

    // 黑名单映射：表名 -> 字段规则
    // "*" 表示禁止整张表查询；逗号分隔的字段名表示指定哪些字段不能查询
    public static Map<String, String> blackListMap = new HashMap<>();
    static {
        // checkBlackList reads this map: a value of "*" blocks the whole table, and any other
        // value is a comma-separated list of field names compared exactly in isBlackListedField.
        blackListMap.put("jimu_report", "*");
        blackListMap.put("jimu_report_category", "*");
        blackListMap.put("jimu_report_data_source", "*");
        blackListMap.put("jimu_report_db", "*");
        blackListMap.put("jimu_report_db_field", "*");
        blackListMap.put("jimu_report_db_param", "*");
        blackListMap.put("jimu_report_export_log", "*");
        blackListMap.put("jimu_report_link", "*");
        blackListMap.put("jimu_report_map", "*");
        blackListMap.put("jimu_report_share", "*");
    }

    /**
     * riskWarnText is the exception message prefix, always followed by the offending value.
     */
    private static final String keywordWarnFormat = "请注意，存在SQL注入关键词---> {}";
    private static final String riskWarnText = "请注意，值可能存在SQL注入风险!--->";
    private static final String riskWarnFormat = "请注意，值可能存在SQL注入风险!---> {}";

    // 已知的危险的SQL函数及关键词
    private static final Pattern[] functionPatterns = new Pattern[] {
        Pattern.compile("\\bascii\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bsubstring\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bsubstr\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bif\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bunion\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bselect\\b", Pattern.CASE_INSENSITIVE)
    };

    /**
     * Checked by checkDdlKeywords after comments are stripped. The \s* between words also matches
     * forms with no space, such as "createtrigger".
     */
    private static final Pattern[] ddlPatterns = new Pattern[] {
        Pattern.compile("\\bcreate\\s*(force\\s*)?alias\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bcreate\\s*trigger\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bcreate\\s*aggregate\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bcsvread\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bcsvwrite\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bfile_read\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bfile_write\\s*\\(", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\brunscript\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\blink_schema\\s*\\(", Pattern.CASE_INSENSITIVE)
    };

    /**
     * Every pattern uses word boundaries, so "information_schema_x" does not match.
     * "per?formance_schema" accepts both performance_schema and peformance_schema.
     */
    private static final Pattern[] systemTablePatterns = new Pattern[] {
        Pattern.compile("\\binformation_schema\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bper?formance_schema\\b", Pattern.CASE_INSENSITIVE),
        schemaTablePattern("mysql", "user"),
        schemaTablePattern("mysql", "db"),
        schemaTablePattern("mysql", "tables_priv"),
        schemaTablePattern("mysql", "columns_priv"),
        schemaTablePattern("mysql", "procs_priv"),
        schemaTablePattern("mysql", "proxies_priv"),
        Pattern.compile("\\bpg_catalog\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bpg_shadow\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bpg_roles\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bpg_authid\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bdba_users\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bdba_role_privs\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bdba_sys_privs\\b", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bdba_tab_privs\\b", Pattern.CASE_INSENSITIVE),
        schemaTablePattern("sys", "sql_logins"),
        schemaTablePattern("sys", "server_principals"),
        schemaTablePattern("sys", "database_principals"),
        schemaTablePattern("sys", "syslogins")
    };

    /**
     * These are the same names as the blackListMap keys, but they are used independently: as word
     * patterns that reject any SQL that merely mentions one of these tables.
     */
    private static final String[] blackListTables = new String[] {
        "jimu_report",
        "jimu_report_category",
        "jimu_report_data_source",
        "jimu_report_db",
        "jimu_report_db_field",
        "jimu_report_db_param",
        "jimu_report_export_log",
        "jimu_report_link",
        "jimu_report_map",
        "jimu_report_share"
    };

    /**
     * Must stay below blackListTables, because static fields initialize in textual order and an
     * earlier position would pass null to buildWordPatterns.
     */
    private static final Pattern[] blackListPatterns = buildWordPatterns(blackListTables);
    private static final Pattern specialCharPattern = Pattern.compile("['\"`();\\\\]|--|/\\*|\\*/|#");

    /**
     * Requires a leading letter and 1 to 64 characters in total, drawn from letters, digits and
     * underscores. Dotted, schema-qualified names are therefore rejected.
     */
    private static Pattern tableNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,63}$");

    /**
     * Allows a leading digit and the CJK Unified Ideographs range, but no spaces, dots or quotes.
     */
    static final Pattern fieldNamePattern = Pattern.compile("^[a-zA-Z0-9_\\u4e00-\\u9fff]+$");  //字段要支持中文

    /**
     * 在线报表SQL校验，SQL Server 数据源允许执行存储过程的 exec 语句
     */
    public static void specialFilterContentForOnlineReport(String dbKey, String value) {
        String xssStr = fullKeywords;
        if ("basic".equals(getCheckLv())) {
            xssStr = basicKeywords;
        }
        // This test runs on the raw value and is case-sensitive, so only lowercase "exec " enters
        // the SQL Server branch. Uppercase EXEC still reaches checkSql, which lowercases the text
        // and finds the exec keyword.
        if(value.contains("exec ")){
            String dbType = ReportSettings.getDbType(dbKey);
            if(DbTypeUtils.isSqlServer(dbType)){
                // Drops one trailing semicolon so that EXEC_PROCEDURE_PATTERN.matches can cover
                // the whole string.
                if(value.endsWith(";")){
                    value = value.substring(0, value.length() - 1);
                }
                Matcher matcher = SqlPatterns.EXEC_PROCEDURE_PATTERN.matcher(value);
                if(!matcher.matches()) {
                    log.error("SQL Server 不允许非存储过程的 exec 语句: {}", value);
                    throw new JimuReportException(1001, riskWarnText + value);
                }
                // Removes only exec from fullKeywords. It does this even when the level is basic,
                // so this path then checks the fuller list.
                xssStr = fullKeywords.replace("exec |", "");
            }
        }
        checkSql(value, xssStr);
    }

    /**
     * 在线报表SQL校验
     */
    public static void specialFilterContentForOnlineReport(String value) {
        String xssStr = fullKeywords;
        if ("basic".equals(getCheckLv())) {
            xssStr = basicKeywords;
        }
        checkSql(value, xssStr);
    }

    /**
     * 检查参数值是否存在SQL注入
     */
    public static void checkValues(String... values) {
        // Null and empty entries are skipped. Each remaining value goes through both checkSql and
        // checkFunctionKeywords.
        for (String val : values) {
            if (!OkConvertUtils.isEmpty(val)) {
                String xssStr = extendedKeywords;
                // This method switches to basicKeywords on "simple", whereas the online report
                // methods switch on "basic".
                if ("simple".equals(getCheckLv())) {
                    xssStr = basicKeywords;
                }
                checkSql(val, xssStr);
                // Runs on the original value, not the lowercased copy; the patterns are
                // case-insensitive, so "Select" is still rejected.
                checkFunctionKeywords(val);
            }
        }

    }

    /**
     * Throws on the first hit. Word boundaries keep "selected" from matching \bselect\b, while "if
     * (" and "IF(" both match.
     */
    private static void checkFunctionKeywords(String value) {
        if ("none".equals(getCheckLv())) {
            return;
        }
        for (Pattern pattern : functionPatterns) {
            if (pattern.matcher(value).find()) {
                log.error(keywordWarnFormat, pattern.pattern());
                log.error(riskWarnFormat, value);
                throw new JimuReportException(1001, riskWarnText + value);
            }
        }
    }

    /**
     * Follows the same structure as checkFunctionKeywords but uses the DDL and file-function
     * patterns.
     */
    private static void checkDdlKeywords(String value) {
        if ("none".equals(getCheckLv())) {
            return;
        }
        for (Pattern pattern : ddlPatterns) {
            if (pattern.matcher(value).find()) {
                log.error(keywordWarnFormat, pattern.pattern());
                log.error(riskWarnFormat, value);
                throw new JimuReportException(1001, riskWarnText + value);
            }
        }
    }

    /**
     * For ("mysql", "user"), this matches "mysql.user", "MySQL . `user`" and "mysql`.`user". The
     * trailing \b rejects "mysql.users".
     */
    private static Pattern schemaTablePattern(String schema, String table) {
        return Pattern.compile("\\b" + schema + "\\s*`?\\s*\\.\\s*`?\\s*" + table + "\\b", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Each word is inserted into the regex without escaping, which works for names made only of
     * letters and underscores. "\bjimu_report\b" does not match inside "jimu_report_share",
     * because "_" is a word character; that table has its own pattern.
     */
    private static Pattern[] buildWordPatterns(String[] words) {
        Pattern[] patterns = new Pattern[words.length];
        for (int i = 0; i < words.length; i++) {
            patterns[i] = Pattern.compile("\\b" + words[i] + "\\b", Pattern.CASE_INSENSITIVE);
        }
        return patterns;
    }

    /**
     * System tables are checked before blacklisted tables, and the first match throws.
     */
    private static void checkSystemTables(String value) {
        if ("none".equals(getCheckLv())) {
            return;
        }
        checkPatterns(systemTablePatterns, value);
        checkPatterns(blackListPatterns, value);
    }

    /**
     * Logs the source of the matching pattern and the whole value, then throws with error code
     * 1001.
     */
    private static void checkPatterns(Pattern[] patterns, String value) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(value).find()) {
                log.error(keywordWarnFormat, pattern.pattern());
                log.error(riskWarnFormat, value);
                throw new JimuReportException(1001, riskWarnText + value);
            }
        }
    }

    /**
     * Public and not called within this class. It rejects any SQL punctuation at all, so it suits
     * values that should be bare literals.
     */
    public static void checkSpecialChars(String value) {
        if (OkConvertUtils.isEmpty(value) || "none".equals(getCheckLv())) {
            return;
        }
        if (specialCharPattern.matcher(value).find()) {
            log.error(keywordWarnFormat, specialCharPattern.pattern());
            log.error(riskWarnFormat, value);
            throw new JimuReportException(1001, riskWarnText + value);
        }
    }

    /**
     * 校验SQL注入
     *
     * @param value 传入参数
     * @param xssStr 校验关键词（以|分隔）
     */
    public static void checkSql(String value, String xssStr) {
        // The split happens before the null check, so xssStr must be non-null even when value is
        // empty.
        String[] xssArr = xssStr.split("\\|");
        if (value == null || "".equals(value)) {
            return;
        }

        // At level "none", even the comment check is skipped.
        if ("none".equals(getCheckLv())) {
            return;
        }

        // 先检查注释，拦截所有非 hint 注释
        checkComments(value);

        // Lowercasing happens after checkComments, so every later pattern and keyword sees
        // lowercase text.
        value = value.toLowerCase();

        // 压缩多余空格，降低正则复杂度
        value = value.replaceAll("\\s+", " ");
        // normalizeSql also trims, and an exact match against any statement in
        // DbTypeUtils.getAllSql skips all remaining checks.
        if (isWhitelistedSql(value)) {
            return;
        }

        // 移除合法的MySQL Hint（优化注释）后再通过其它规则校验，避免误报
        value = hintPattern.matcher(value).replaceAll("");

        // 清除剩余的注释内容
        value = value.replaceAll("/\\*.*\\*/", "");

        // Comments are already gone at this point, so a keyword split by an inline comment is
        // rejoined before these checks run.
        checkDdlKeywords(value);
        checkSystemTables(value);

        //判断是否包含 攻击SQL关键词（如 ;、+、union等）
        for (int i = 0; i < xssArr.length; i++) {
            // The list order decides which keyword gets logged; any single hit rejects the value.
            if (containsKeyword(value, xssArr[i])) {
                log.error(keywordWarnFormat, xssArr[i]);
                log.error(riskWarnFormat, value);
                throw new JimuReportException(1001, riskWarnText + value);
            }
        }

        for (String regularOriginal : funcRegexes) {
            String regular = ".*" + regularOriginal + ".*";
            Pattern pattern = Pattern.compile(regular, Pattern.DOTALL);
            if (pattern.matcher(value).find()) {
                log.error(keywordWarnFormat, regularOriginal);
                log.error(riskWarnFormat, value);
                // These function hits throw a plain RuntimeException, not JimuReportException, so
                // callers that catch only the latter will not intercept them.
                throw new RuntimeException(riskWarnText + value);
            }
        }
    }

    /**
     * Both sides pass through normalizeSql, so the comparison ignores case and runs of whitespace
     * but nothing else.
     */
    private static boolean isWhitelistedSql(String value) {
        String target = normalizeSql(value);
        return Arrays.stream(DbTypeUtils.getAllSql())
            .anyMatch(item -> normalizeSql(item).equals(target));
    }

    /**
     * Returns "" for null, so a null entry in getAllSql can only equal an empty target.
     */
    private static String normalizeSql(String sql) {
        if (sql == null) {
            return "";
        }
        return sql.toLowerCase().replaceAll("\\s+", " ").trim();
    }


    /**
     * 检查注释的合法性：
     * 1. 不允许行注释；
     * 2. 标准注释内容如果不是 MySQL Hint 形式(/*+...*​/)，则视为恶意注释。
     */
    public static void checkComments(String str) {
        // 禁止行注释
        if (str.contains(commentMark)) {
            // Any "--" anywhere fails, including one inside a quoted literal such as 'a--b'.
            String error = "请注意，SQL中不允许含注释，有安全风险！";
            log.error(error);
            throw new JimuReportException(error);
        }
        // 遍历所有标准注释，若有非hint则拒绝
        Matcher matcher = commentPattern.matcher(str);
        while (matcher.find()) {
            String matched = matcher.group();
            if (!hintPattern.matcher(matched).matches()) {
                String error = "请注意，SQL中不允许含注释，有安全风险！";
                log.error(error);
                throw new JimuReportException(error);
            }
        }
    }

    /**
     * 校验表名
     */
    public static String checkTableName(String table) {
        // Validation runs on the trimmed name, and that trimmed name is what gets returned.
        table = table.trim();
        boolean isValidTableName = tableNamePattern.matcher(table).matches();
        if (!isValidTableName) {
            String errorMsg = "表名不合法，存在SQL注入风险!--->" + table;
            log.error(errorMsg);
            throw new JimuReportException(errorMsg);
        }
        //校验黑名单表
        specialFilterContentForOnlineReport(table);

        // By this point the name has passed both the shape check and the full online-report scan.
        // Unless the level is "none", that scan rejects jimu_report tables through
        // blackListPatterns.
        return table;
    }

    /**
     * 校验字段名
     */
    public static String checkFieldName(String field) {
        field = field.trim();
        // A comma list is split and each part validated recursively. "a,,b" fails on the empty
        // middle part. "a," passes as "a", because split drops trailing empty strings.
        if (field.contains(",")) {
            String[] fields = field.split(",");
            return checkFieldNames(fields);
        }
        boolean isValidField = fieldNamePattern.matcher(field).matches();
        if (!isValidField) {
            String errorMsg = "字段不合法，存在SQL注入风险!--->" + field;
            log.error(errorMsg);
            throw new JimuReportException(errorMsg);
        }
        return field;
    }

    /**
     * 添加字段名验证，防止SQL注入
     */
    public static String checkFieldNames(String... fields) {
        // Each part is trimmed only for validation.
        for (String field : fields) {
            checkFieldName(field);
        }
        // Joins the untrimmed inputs, so " a, b" comes back as " a, b".
        return String.join(",", fields);
    }


    /**
     * 判断输入的SQL是否包含关键词
     */
    private static boolean containsKeyword(String sql, String keyword) {
        // 发现含有攻击SQL关键词  如 union select
        if (sql.startsWith(keyword.trim())) {
            // Matches the keyword at the very start of the text. For example, "update_time=1"
            // starts with "update" and is rejected.
            return true;
        }
        // 如果包含对应的sql注入关键词
        if (sql.contains(keyword)) {
            // Otherwise a keyword that is present must be preceded by a space, as in "x drop
            // table".
            String matchingText = " " + keyword;
            // 针对;、+等特殊SQL字符进行单独处理
            if (specialKeywords.contains(keyword)) {
                // Bare ";", "+" and "--" count wherever they appear.
                matchingText = keyword;
            }
            if (sql.contains(matchingText)) {
                return true;
            }
            // 使用正则表达式在sql中匹配对应的关键词
            String regularStr = "\\s+\\S+" + keyword;
            // Finds a token glued onto the keyword, with the keyword used as regex text. "1 )union
            // select" yields " )union ", which contains ")" and is rejected. "a reunion b" yields
            // " reunion ", which contains none of the listed characters and is allowed.
            List resultFindAll = ReportSettings.findAll(regularStr, sql, 0, new ArrayList<String>());
            for (String res : (List<String>) resultFindAll) {
                log.warn("isExistSqlInjectKeyword —- 匹配到的SQL注入关键词：{}", res);
                // 匹配结果不含 % + # / ) 等字符时，不认为是sql注入攻击
                if (!res.contains("%") && !res.contains("+") && !res.contains("#") && !res.contains("/") && !res.contains(")")) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 校验黑名单
     * @param tableName
     * @param fields
     */
    public static void checkBlackList(String tableName, String... fields){
        // The lookup ignores the case of the extracted name.
        String table = extractTableName(tableName).toLowerCase();
        // A null rule means the table is not listed, so any fields pass.
        String fieldRule = blackListMap.get(table);
        boolean isPass = true;
        if( fieldRule != null) {
            //配置为*时，则禁止查询
            if("*".equals(fieldRule)){
                isPass = false;
                log.warn("sql黑名单校验，表【"+ tableName +"】禁止查询");
            }
            // 查问题的sql是否有包含配置文件的字段
            else if(isBlackListedField(table, fieldRule,fields)){
                isPass = false;
            }
        }

        if(!isPass){
            throw new JimuReportException(1001, riskWarnText+"sql黑名单校验，表【"+ tableName +"】禁止查询");
        }
    }

    /**
     * 验证字段是否命中黑名单
     * @param tableName
     * @param fieldRule
     * @param fields
     * @return
     */
    public static boolean isBlackListedField(String tableName, String fieldRule, String[] fields)
    {
        // Rule entries are not trimmed and are compared case-sensitively, so a rule of "a, b"
        // yields " b", which matches no plain field "b".
        String[] blackFields = fieldRule.split(",");
        for (String sqlField : blackFields) {
            for (String controlField : fields) {
                if (sqlField.equals(controlField)) {
                    log.warn("sql黑名单校验，表【"+ tableName +"】中字段【"+ controlField +"】禁止查询");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 通过sql语句提取表名
     * @param str
     * @return
     */
    private static String  extractTableName(String str){
        // 去除参数部分，分割单词
        String[] arr = str.split("\\s+(?i)where\\s+");
        // For "db.JIMU_REPORT t where id=1": the split at " where " leaves "db.JIMU_REPORT t", the
        // schema is dropped to give "JIMU_REPORT t", and the alias is dropped to give
        // "JIMU_REPORT".
        String tableName = arr[0].trim();
        // 去除数据库名
        if(tableName.contains(".")){
            tableName = tableName.substring(tableName.indexOf(".") + 1, tableName.length()).trim();
        }
        // 去除别名
        if(tableName.contains(" ")){
            tableName = tableName.substring(0, tableName.indexOf(" ")).trim();
        }
        // Removes any remaining whitespace, parentheses and backticks.
        String reg = "\\s+|\\(|\\)|`";
        return tableName.replaceAll(reg, "");
    }

    /**
     * A non-empty level is cached for the life of the class and never re-read. The code compares
     * it only against "none", "basic" and "simple"; any other value gets the default checks.
     */
    private static String getCheckLv(){
        if(OkConvertUtils.isNotEmpty(checkLevel)){
            return checkLevel;
        }
        try {
            // 默认为strict，如果报错，则为strict
            if(null ==  baseConfig){
                baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            }
            Firewall firewall = baseConfig.getFirewall();
            if(firewall != null && !OkConvertUtils.isEmpty(firewall.getSqlInjectionLevel())){
                checkLevel = firewall.getSqlInjectionLevel();
            }else{
                checkLevel = "strict";
            }
        } catch (Exception e) {
            // A failed bean lookup, or a failure reading the firewall, falls back to "strict" and
            // caches it.
            checkLevel = "strict";
        }
        return checkLevel;
    }

    // 通过插件反射调用获取自定义Logo
    public static Object loadX(HttpServletRequest request) {
        // Delegates to PluginInvoker.invoke with two opaque string arguments, the method name
        // getCustomLogo and the request, and returns the result unchanged.
        return PluginInvoker.invoke("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMucXJjb2RlX3F1aWNr", "cGx1Z2luLnV0aWxzLkptQ3VzdG9tTG9nb1V0aWxz", "getCustomLogo", request);
    }
}
