/*
 * Screens values and identifiers bound for report SQL and throws JimuReportException, or
 * RuntimeException from the regex stage, when a value matches an injection pattern. getCheckLv
 * sets the strictness: it reads the firewall's sqlInjectionLevel once, caches it in a static field
 * and falls back to "strict". "none" turns off filterContent and checkDangerousPatterns, "basic"
 * narrows the online-report keyword list, and "simple" swaps the list filterValues uses.
 * filterContent is the shared core: it rejects comments, lowercases and collapses whitespace, lets
 * exact built-in SQL through, and then tests each keyword and each regex. The identifier checks
 * first require a plain name pattern, and checkTableBlacklist refuses the listed jimu_report
 * tables.
 */
package org.jeecg.modules.jmreport.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.jeecg.modules.jmreport.desreport.util.ExecStatementPatterns;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlInjectionUtil {
   private static final Logger logger = LoggerFactory.getLogger(SqlInjectionUtil.class);
   /**
    * Once getCheckLv sets this, it is not read from the configuration again for the life of the
    * class.
    */
   private static String checkLevel;
   private static JmReportBaseConfig baseConfig;
   private static final String basicKeywords = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
   private static final String systemTableNames = "mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
   private static final String allKeywords = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
   private static final String simpleKeywords = "performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|count |chr |mid |master |char |;|+|union |select |ascii |substring |substr |case |when |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
   /**
    * Listed keywords are operators, so containsKeyword matches them anywhere instead of requiring
    * a leading space.
    */
   private static List<String> specialTokens = new ArrayList<>();
   private static final String[] injectionRegexes;
   private static final Pattern commentPattern;
   private static final String commentMarker = "--";
   private static final Pattern hintCommentPattern;
   /**
    * Keys are lowercase table names. A value is "*" to block the whole table, or else a
    * comma-separated list of blocked field names.
    */
   public static Map<String, String> tableBlacklist;
   private static final String keywordWarningMessage = "请注意，存在SQL注入关键词---> {}";
   private static final String sqlRiskMessage = "请注意，值可能存在SQL注入风险!--->";
   private static final String sqlRiskWarningMessage = "请注意，值可能存在SQL注入风险!---> {}";
   private static final Pattern[] dangerousPatterns;
   private static Pattern tableNamePattern;
   static final Pattern fieldNamePattern;

   /**
    * Works like the one-argument form, except that on SQL Server a value containing "exec " must
    * as a whole be a stored-procedure call.
    */
   public static void specialFilterContentForOnlineReport(String dbKey, String value) {
      String xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
      if ("basic".equals(getCheckLv())) {
         xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
      }

      if (value.contains("exec ")) {
         String dbType = SignatureConfigUtils.getDbType(dbKey);
         if (DbSqlUtil.isSqlServer(dbType)) {
            // The trailing semicolon is cut so the whole-string procedure pattern can match. The
            // shortened value is also what filterContent checks next.
            if (value.endsWith(";")) {
               value = value.substring(0, value.length() - 1);
            }

            // SQL Server only allows exec for stored procedure calls
            Matcher matcher = ExecStatementPatterns.EXEC_PROCEDURE_PATTERN.matcher(value);
            if (!matcher.matches()) {
               logger.error("SQL Server 不允许非存储过程的 exec 语句: {}", value);
               throw new JimuReportException(1001, "请注意，值可能存在SQL注入风险!--->" + value);
            }

            // After the call passes, the full list minus "exec |" replaces whatever list the level
            // chose, so the procedure call is not rejected again by the keyword stage.
            xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins".replace("exec |", "");
         }
      }

      filterContent(value, xssStr);
   }

   public static void specialFilterContentForOnlineReport(String value) {
      String xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
      if ("basic".equals(getCheckLv())) {
         xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
      }

      filterContent(value, xssStr);
   }

   /**
    * Null and empty values are skipped. By default the list includes select, union, ";" and "+",
    * which is stricter than the online-report list, and each value then also goes through
    * checkDangerousPatterns.
    */
   public static void filterValues(String... values) {
      for (String val : values) {
         if (!OkConvertUtils.isEmpty(val)) {
            String xssStr = "performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|count |chr |mid |master |char |;|+|union |select |ascii |substring |substr |case |when |mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
            if ("simple".equals(getCheckLv())) {
               xssStr = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
            }

            filterContent(val, xssStr);
            checkDangerousPatterns(val);
         }
      }

   }

   /**
    * The patterns use word boundaries and flag 2 (CASE_INSENSITIVE), so "Select" or "UNION" in a
    * value is refused, while "selected" does not match \bselect\b.
    */
   private static void checkDangerousPatterns(String value) {
      if (!"none".equals(getCheckLv())) {
         for (Pattern pattern : dangerousPatterns) {
            if (pattern.matcher(value).find()) {
               logger.error("请注意，存在SQL注入关键词---> {}", pattern.pattern());
               logger.error("请注意，值可能存在SQL注入风险!---> {}", value);
               throw new JimuReportException(1001, "请注意，值可能存在SQL注入风险!--->" + value);
            }
         }

      }
   }

   public static void filterContent(String value, String xssStr) {
      // The list is split on "|", and each entry is then used as plain text, so "+" and ";" are
      // literal characters here, not regex syntax.
      String[] xssArr = xssStr.split("\\|");
      if (value != null && !"".equals(value)) {
         if ("none".equals(getCheckLv())) {
            return;
         }

         // Runs on the raw value before lowercasing. Any "--" anywhere throws here, before the
         // keyword loop.
         checkComments(value);
         value = value.toLowerCase();
         // Collapsing runs of whitespace lets space-terminated keywords match across tabs and
         // newlines: "INSERT\tINTO" becomes "insert into".
         value = value.replaceAll("\\s+", " ");
         // Only an exact match with a lowercased built-in statement skips every later check.
         if (isWhitelistedSql(value)) {
            return;
         }

         value = hintCommentPattern.matcher(value).replaceAll("");
         value = value.replaceAll("/\\*.*\\*/", "");

         for(int i = 0; i < xssArr.length; ++i) {
            // Example: "select 1; drop table t" holds " drop ", so the "drop " entry throws.
            if (containsKeyword(value, xssArr[i])) {
               logger.error("请注意，存在SQL注入关键词---> {}", xssArr[i]);
               logger.error("请注意，值可能存在SQL注入风险!---> {}", value);
               throw new JimuReportException(1001, "请注意，值可能存在SQL注入风险!--->" + value);
            }
         }

         for (String regularOriginal : injectionRegexes) {
            // Each pattern is wrapped in ".*" and compiled with flag 32 (DOTALL) on every call.
            // The value is already lowercase, so "SLEEP (5)" matches "sleep\s*\(".
            String regular = ".*" + regularOriginal + ".*";
            Pattern compile = Pattern.compile(regular, 32);
            if (compile.matcher(value).find()) {
               logger.error("请注意，存在SQL注入关键词---> {}", regularOriginal);
               logger.error("请注意，值可能存在SQL注入风险!---> {}", value);
               throw new RuntimeException("请注意，值可能存在SQL注入风险!--->" + value);
            }
         }
      }

   }

   // The value is skipped when it equals one of the built-in SQL statements
   private static boolean isWhitelistedSql(String value) {
      return Arrays.stream(DbSqlUtil.getAllSql()).anyMatch(item -> {
         return item.toLowerCase().equals(value);
      });
   }

   public static void checkComments(String str) {
      if (str.contains("--")) {
         String error = "请注意，SQL中不允许含注释，有安全风险！";
         logger.error(error);
         throw new JimuReportException(error);
      } else {
         Matcher matcher = commentPattern.matcher(str);

         // only optimizer hints like /*+ ... */ are allowed
         while(matcher.find()) {
            String matched = matcher.group();
            if (!hintCommentPattern.matcher(matched).matches()) {
               String error = "请注意，SQL中不允许含注释，有安全风险！";
               logger.error(error);
               throw new JimuReportException(error);
            }
         }

      }
   }

   /**
    * The returned name is trimmed. It must start with a letter and be at most 64 characters of
    * letters, digits and underscores, so "db.t" or "t x" is rejected before the keyword check.
    */
   public static String checkTableName(String table) {
      table = table.trim();
      boolean isValidTableName = tableNamePattern.matcher(table).matches();
      if (!isValidTableName) {
         String errorMsg = "表名不合法，存在SQL注入风险!--->" + table;
         logger.error(errorMsg);
         throw new JimuReportException(errorMsg);
      } else {
         specialFilterContentForOnlineReport(table);
         return table;
      }
   }

   /**
    * A comma list is split and each part checked. The parts are trimmed only for the check, so "a,
    * b" comes back as "a, b". Unlike table names, fields may start with a digit.
    */
   public static String checkFieldName(String field) {
      field = field.trim();
      if (field.contains(",")) {
         return checkFieldNames(field.split(","));
      } else {
         boolean isValidField = fieldNamePattern.matcher(field).matches();
         if (!isValidField) {
            String errorMsg = "字段不合法，存在SQL注入风险!--->" + field;
            logger.error(errorMsg);
            throw new JimuReportException(errorMsg);
         } else {
            specialFilterContentForOnlineReport(field);
            return field;
         }
      }
   }

   public static String checkFieldNames(String... fields) {
      for (String s : fields) {
         checkFieldName(s);
      }

      return String.join(",", fields);
   }

   /**
    * Gives true in three cases. The value starts with the trimmed keyword, so "executive" hits
    * "exec". The keyword follows a space, or is a special token found anywhere. Or the keyword is
    * glued to a preceding token that holds %, +, #, / or ).
    */
   private static boolean containsKeyword(String sql, String keyword) {
      boolean result = false;
      if (sql.startsWith(keyword.trim())) {
         result = true;
      } else if (sql.contains(keyword)) {
         String matchingText = " " + keyword;
         if (specialTokens.contains(keyword)) {
            matchingText = keyword;
         }

         if (sql.contains(matchingText)) {
            result = true;
         } else {
            // keyword glued to a preceding token: suspicious only with special characters
            String regularStr = "\\s+\\S+" + keyword;
            List resultFindAll = SignatureConfigUtils.findAll(regularStr, sql, 0, new ArrayList());
            for (String res : (List<String>) resultFindAll) {
               logger.warn("isExistSqlInjectKeyword —- 匹配到的SQL注入关键词：{}", res);
               if (res.contains("%") || res.contains("+") || res.contains("#") || res.contains("/") || res.contains(")")) {
                  result = true;
                  break;
               }
            }
         }
      }

      return result;
   }

   public static void checkTableBlacklist(String tableName, String... fields) {
      // The lookup key is the bare table name, lowercased. The blocked fields, though, are
      // compared exactly and case-sensitively by matchesFieldBlacklist.
      String table = extractTableName(tableName).toLowerCase();
      String fieldRule = tableBlacklist.get(table);
      boolean isPass = true;
      if (fieldRule != null) {
         if ("*".equals(fieldRule)) {
            isPass = false;
            logger.warn("sql黑名单校验，表【" + tableName + "】禁止查询");
         } else if (matchesFieldBlacklist(table, fieldRule, fields)) {
            isPass = false;
         }
      }

      if (!isPass) {
         throw new JimuReportException(1001, "请注意，值可能存在SQL注入风险!--->" + "sql黑名单校验，表【" + tableName + "】禁止查询");
      }
   }

   public static boolean matchesFieldBlacklist(String tableName, String fieldRule, String[] fields) {
      // The rule is split on "," without trimming, so "a, b" blocks "a" and " b". The first equal
      // pair returns true.
      String[] blackFields = fieldRule.split(",");

      for (String sqlField : blackFields) {
         for (String controlField : fields) {
            if (sqlField.equals(controlField)) {
               logger.warn("sql黑名单校验，表【" + tableName + "】中字段【" + controlField + "】禁止查询");
               return true;
            }
         }
      }

      return false;
   }

   private static String extractTableName(String str) {
      // Example: "db.jimu_report t where id=1" becomes "db.jimu_report t" after the WHERE split,
      // "jimu_report t" after the dot, and "jimu_report" after the space. Parentheses, backticks
      // and whitespace are then removed.
      String[] arr = str.split("\\s+(?i)where\\s+");
      String tableName = arr[0].trim();
      if (tableName.contains(".")) {
         tableName = tableName.substring(tableName.indexOf(".") + 1, tableName.length()).trim();
      }

      if (tableName.contains(" ")) {
         tableName = tableName.substring(0, tableName.indexOf(" ")).trim();
      }

      String reg = "\\s+|\\(|\\)|`";
      tableName = tableName.replaceAll(reg, "");
      return tableName;
   }

   /**
    * A non-empty cached level is returned at once. Otherwise the level comes from the config
    * bean's firewall, else "strict". An exception, such as a call before the Spring context is
    * ready, also caches "strict", and that level then stays for the life of the class.
    */
   private static String getCheckLv() {
      if (OkConvertUtils.isNotEmpty(checkLevel)) {
         return checkLevel;
      } else {
         try {
            if (null == baseConfig) {
               baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            }

            Firewall firewall = baseConfig.getFirewall();
            if (firewall != null && !OkConvertUtils.isEmpty(firewall.getSqlInjectionLevel())) {
               checkLevel = firewall.getSqlInjectionLevel();
            } else {
               checkLevel = "strict";
            }
         } catch (Exception e) {
            checkLevel = "strict";
         }

         return checkLevel;
      }
   }

   public static Object loadX(HttpServletRequest request) {
      return "";
   }

   static {
      specialTokens.add(";");
      specialTokens.add("+");
      specialTokens.add("--");
      // These regexes run on the lowercased, whitespace-collapsed value, so lowercase patterns
      // with \s are enough.
      injectionRegexes = new String[]{"chr\\s*\\(", "mid\\s*\\(", " char\\s*\\(", "sleep\\s*\\(", "user\\s*\\(", "show\\s+tables", "user[\\s]*\\([\\s]*\\)", "show\\s+databases", "sleep\\(\\d*\\)", "sleep\\(.*\\)"};
      commentPattern = Pattern.compile("/\\*[\\s\\S]*?\\*/");
      hintCommentPattern = Pattern.compile("/\\*\\+[a-zA-Z0-9_\\s\\(\\),\\.\\*]+\\*/");
      // Each listed table is blocked entirely ("*"), whichever fields are asked for.
      tableBlacklist = new HashMap<>();
      tableBlacklist.put("jimu_report", "*");
      tableBlacklist.put("jimu_report_category", "*");
      tableBlacklist.put("jimu_report_data_source", "*");
      tableBlacklist.put("jimu_report_db", "*");
      tableBlacklist.put("jimu_report_db_field", "*");
      tableBlacklist.put("jimu_report_db_param", "*");
      tableBlacklist.put("jimu_report_export_log", "*");
      tableBlacklist.put("jimu_report_link", "*");
      tableBlacklist.put("jimu_report_map", "*");
      tableBlacklist.put("jimu_report_share", "*");
      dangerousPatterns = new Pattern[]{Pattern.compile("\\bascii\\s*\\(", 2), Pattern.compile("\\bsubstring\\s*\\(", 2), Pattern.compile("\\bsubstr\\s*\\(", 2), Pattern.compile("\\bif\\s*\\(", 2), Pattern.compile("\\bunion\\b", 2), Pattern.compile("\\bselect\\b", 2)};
      // The table pattern allows 1 to 64 characters. The field pattern has no length limit and
      // allows a leading digit.
      tableNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,63}$");
      fieldNamePattern = Pattern.compile("^[a-zA-Z0-9_]+$");
   }
}
