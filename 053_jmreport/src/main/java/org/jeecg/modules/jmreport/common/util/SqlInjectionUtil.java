/*
 * Rejects values, table names and field names that look like SQL injection by throwing. Each entry
 * point picks a "|"-separated keyword list from the firewall check level. getCheckLv reads that
 * level once from JmReportBaseConfig and caches it in a static field. filterContent then rejects
 * comments, lets through values equal to a known SQL statement, strips hints, and tests the value
 * against keywords through containsKeyword and against regexes. checkBlacklistedFields works on
 * its own: it blocks tables listed in tableFieldBlacklist, or only their named fields where the
 * rule lists fields.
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
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;

/**
 * sql注入过滤处理
 */
@Slf4j
public class SqlInjectionUtil {

	/**
	 * Once this holds a non-empty value it is never read from configuration again, so a change to
	 * the level only takes effect after a restart.
	 */
	private static String checkLevel;
	private static JmReportBaseConfig baseConfig;
	/**
	 * A trailing space, as in "exec ", lets the contains checks in containsKeyword tell a keyword
	 * from a longer word. A value that begins with the trimmed word still matches.
	 */
	private final static String basicKeywords = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--";
	/** 系统表关键词 */
	private final static String systemTableKeywords = "mysql.user|mysql.db|mysql.tables_priv|mysql.columns_priv|mysql.procs_priv|mysql.proxies_priv|pg_catalog|pg_shadow|pg_roles|pg_authid|dba_users|dba_role_privs|dba_sys_privs|dba_tab_privs|sys.sql_logins|sys.server_principals|sys.database_principals|sys.syslogins";
	private final static String strictKeywords  = "exec |extractvalue|updatexml|insert |alter |delete |grant |update |drop |truncate |declare |--|performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|master |" + systemTableKeywords;
	/**
	 * Used only by filterValues. Its ";" and "+" entries are in specialSymbols, so they match
	 * anywhere in the value without a leading space.
	 */
	private final static String extendedKeywords = "performance_schema|information_schema|geohash|gtid_subset|gtid_subtract|count |chr |mid |master |char |;|+|" + systemTableKeywords;
	/**
	 * containsKeyword matches these keywords bare, while other keywords need a leading space.
	 */
	private static List<String> specialSymbols = new ArrayList<>();
	static{
		specialSymbols.add(";");
		specialSymbols.add("+");
		// -- 属于注释查询，要坚决扼杀
		specialSymbols.add("--");
	}

	/** sql预编译 sql注入常用 sql函数 或 攻击脚本 **/
	private static final String[] injectionRegexes = new String[]{"chr\\s*\\(", "mid\\s*\\(", " char\\s*\\(", "sleep\\s*\\(", "user\\s*\\(", "show\\s+tables", "user[\\s]*\\([\\s]*\\)", "show\\s+databases","sleep\\(\\d*\\)", "sleep\\(.*\\)"};
	/** sql注释 和 oracle hints 提示 **/
	private final static Pattern commentPattern = Pattern.compile("/\\*[\\s\\S]*?\\*/");
	private final static String commentMarker = "--";
	private final static Pattern hintCommentPattern = Pattern.compile("/\\*\\+[a-zA-Z0-9_\\s\\(\\),\\.\\*]+\\*/");

	/**
	 * Keys are lowercase table names. The value "*" blocks the whole table; any other value is a
	 * comma-separated list of blocked field names. The map is public and mutable, so callers can
	 * add rules.
	 */
	public static Map<String,String> tableFieldBlacklist = new HashMap<>();
	/** sql敏感表+字段配置 **/
	static {
		// “*”表示整表禁止查询
		tableFieldBlacklist.put("jimu_report","*");
		tableFieldBlacklist.put("jimu_report_category","*");
		tableFieldBlacklist.put("jimu_report_data_source","*");
		tableFieldBlacklist.put("jimu_report_db","*");
		tableFieldBlacklist.put("jimu_report_db_field","*");
		tableFieldBlacklist.put("jimu_report_db_param","*");
		// '敏感日志表'
		tableFieldBlacklist.put("jimu_report_export_log","*");
		tableFieldBlacklist.put("jimu_report_link","*");
		tableFieldBlacklist.put("jimu_report_map","*");
		tableFieldBlacklist.put("jimu_report_share","*");
	}


	private static final String keywordWarnMessage = "请注意，存在SQL注入关键词---> {}";
	private static final String injectionRiskMessage = "请注意，值可能存在SQL注入风险!--->";
	private static final String injectionRiskLogMessage = injectionRiskMessage + " {}";

	/**
	 * A table name must start with a letter and be at most 64 characters long.
	 */
	private static Pattern tableNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,63}$");
	final static Pattern fieldNamePattern = Pattern.compile("^[a-zA-Z0-9_]+$"); // 字段名的正则表达式


	/**
	 * 按数据源类型过滤sql参数，SQL Server 允许 exec 存储过程
	 * @param dbKey
	 * @param value
	 */
	public static void specialFilterContentForOnlineReport(String dbKey, String value) {
		String xssStr = strictKeywords;
		// Level "basic" narrows the check to basicKeywords. Every other level uses strictKeywords,
		// and filterContent still returns early for "none".
		if ("basic".equals(getCheckLv())) {
			// 如果是基础检测 只需要检查最简单的
			xssStr = basicKeywords;
		}
		// 如果不是SQL server类型的数据库 仍然使用检测规则
		if(value.contains("exec ")) {
			// SQL Server 需要使用 SQL 执行，但合法使用的 SQL 格式必须是 exec 存储过程
			String dbType = JmReportCommonUtils.getDbType(dbKey);

			// Only SQL Server may carry exec, and only when the whole value matches
			// RegexPatterns.EXEC_STATEMENT.
			if (DbSqlUtils.isSqlServer(dbType)) {
				if (value.endsWith(";")) {
					// One trailing ";" is dropped, and this shortened value is also what
					// filterContent checks afterwards.
					value = value.substring(0, value.length() - 1);
				}
				// 正则表达式验证是否符合 exec 存储过程的格式
				Matcher matcher = RegexPatterns.EXEC_STATEMENT.matcher(value);

				if (!matcher.matches()) {
					log.error("SQL Server 不允许非存储过程的 exec 语句: {}", value);
					throw new JimuReportException(1001, injectionRiskMessage + value);
				}
				// The validated exec call must not trip the keyword loop, so "exec |" is removed
				// here, even when the level is basic.
				xssStr = strictKeywords.replace("exec |","");
			}
		}
		filterContent(value, xssStr);
	}

	/**
	 * 按检测等级过滤sql参数
	 * @param value
	 */
	public static void specialFilterContentForOnlineReport(String value) {
		String xssStr = strictKeywords;
		if ("basic".equals(getCheckLv())) {
			// 如果是基础检测 只需要检查最简单的
			xssStr = basicKeywords;
		}
		filterContent(value, xssStr);
	}


	/**
	 * Each non-empty value is checked on its own, and the level is read again for each one. Level
	 * "simple" uses basicKeywords; any other level uses extendedKeywords.
	 */
	public static void filterValues(String... values){
		for(String val : values){
			if(OkConvertUtils.isEmpty(val)){
				continue;
			}
			String xssStr = extendedKeywords;
			if ("simple".equals(getCheckLv())) {
				// 如果是简单检测 只需要检查最简单的
				xssStr = basicKeywords;
			}
			filterContent(val, xssStr);
		}
	}

	/**
	 * 按关键词列表检查值是否存在SQL注入风险
	 * @param value
	 * @param xssStr 以“|”分隔的关键词
	 */
	public static void filterContent(String value, String xssStr) {
		String[] xssArr = xssStr.split("\\|");
		if (value == null || "".equals(value)) {
			return;
		}
		// 如果为none 就不检测
		if ("none".equals(getCheckLv())) {
			return;
		}
		// Comments are checked on the original text before the known-SQL shortcut, so a known
		// statement that carries a comment is still rejected.
		checkComments(value);
		value = value.toLowerCase();

		// The value must equal an entry from DbSqlUtils.getAllSql() exactly, ignoring case; extra
		// surrounding spaces defeat the match.
		if(matchesKnownSql(value)){
			// 如果value 是已知的sql语句   则不进行sql注入过滤
			return;
		}
		// Oracle Hints提示 也过滤掉
		Matcher hintCMatcher = hintCommentPattern.matcher(value);
		value = hintCMatcher.replaceAll("");
		//　将sql语句中的注释 也过滤掉
		value = value.replaceAll("/\\*.*\\*/", "");
		for (int i = 0; i < xssArr.length; i++) {
			// The first keyword found throws with code 1001.
			if (containsKeyword(value, xssArr[i])) {
				log.error(keywordWarnMessage, xssArr[i]);
				log.error(injectionRiskLogMessage, value);
				throw new JimuReportException(1001, injectionRiskMessage + value);
			}
		}

		for (String regularOriginal : injectionRegexes) {
			// SqlServer函数 \\s*表示 任意个空格，\\s 表示一个空格，如果只写一个\\ 表示转义
			String regular = ".*" + regularOriginal + ".*";
			if (Pattern.matches(regular, value)) {
				log.error(keywordWarnMessage, regularOriginal);
				log.error(injectionRiskLogMessage, value);
				// Unlike the keyword loop, a regex hit throws a plain RuntimeException, so a
				// handler has to catch that type to see it.
				throw new RuntimeException(injectionRiskMessage + value);
			}
		}
	}

	private static boolean matchesKnownSql(String value) {
		return Arrays.stream(DbSqlUtils.getAllSql())
				.anyMatch(item -> item.toLowerCase().equals(value));
	}

	public static void checkComments(String str) {
		// Any "--" is rejected, even inside a quoted literal such as 'a--b'.
		if (str.contains(commentMarker)) {
			String error = "请注意，SQL中不允许含注释，有安全风险！";
			log.error(error);
			throw new JimuReportException(error);
		}
		Matcher matcher = commentPattern.matcher(str);
		while(matcher.find()) {
			String matched = matcher.group();
			if (!hintCommentPattern.matcher(matched).matches()) {
				String error = "请注意，SQL中不允许含注释，有安全风险！";
				log.error(error);
				throw new JimuReportException(error);
			}
		}
	}

	/**
	 * 表名校验
	 * @param table
	 * @return
	 */
	public static String checkTableName(String table){
		// The name is trimmed before the pattern check, and the trimmed form is what gets
		// returned.
		table = table.trim();
		boolean isValidTableName = tableNamePattern.matcher(table).matches();
		if(!isValidTableName){
			String errorMsg = "表名不合法，存在SQL注入风险!--->" + table;
			log.error(errorMsg);
			throw new JimuReportException(errorMsg);
		}
		// 再做sql攻击校验
		specialFilterContentForOnlineReport(table);
		return table;
	}

	/**
	 * 字段名称校验
	 * @param field
	 * @return
	 */
	public static String checkFieldName(String field){
		field = field.trim();
		if(field.contains(",")){
			// Each part goes through checkFieldName again. For example, "a, b" splits into "a" and
			// " b", and the second part is trimmed to "b" before the check.
			return checkFieldNames(field.split(","));
		}
		// Unlike table names, a field name may start with a digit.
		boolean isValidField = fieldNamePattern.matcher(field).matches();
		if(!isValidField){
			String errorMsg = "字段不合法，存在SQL注入风险!--->" + field;
			log.error(errorMsg);
			throw new JimuReportException(errorMsg);
		}
		// 再做sql攻击校验
		specialFilterContentForOnlineReport(field);
		return field;
	}
	public static String checkFieldNames(String... fields){
		for(String s : fields){
			checkFieldName(s);
		}
		// Returns the parts as given, not in their trimmed form, so "a, b" comes back with its
		// space.
		return String.join(",", fields);
	}

	/**
	 * 是否存在sql注入关键词
	 * @param sql
	 * @param keyword
	 * @return
	 */
	private static boolean containsKeyword(String sql, String keyword) {
		// For example, "drop " trims to "drop", so a value such as "dropdown" is rejected.
		if(sql.startsWith(keyword.trim())){
			return true;
		}
		if(sql.contains(keyword)){
			// 含有关键词，再继续检查
			String matchingText = " " + keyword;
			if(specialSymbols.contains(keyword)){
				matchingText = keyword;
			}
			if (sql.contains(matchingText)) {
				return true;
			}
			// Otherwise the check looks for the keyword glued to a preceding token and flags it
			// only when that token holds %, +, #, / or ). For example, in "a x)update t", the
			// match " x)update " contains ")".
			String regularStr = "\\s+\\S+" + keyword;
			final List<String> resultFindAll = JmReportCommonUtils.findAllMatches(regularStr, sql, 0, new ArrayList<String>());
			for (String res : resultFindAll) {
				log.warn("isExistSqlInjectKeyword —- 匹配到的SQL注入关键词：{}", res);
				if(res.contains("%") || res.contains("+") || res.contains("#") || res.contains("/") || res.contains(")")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 检查表名是否在字段黑名单中
	 * @param tableName 表名
	 * @param  fields 字段列表
	 */
	public static void checkBlacklistedFields(String tableName, String... fields) {
		// Example: "db.jimu_report t where id=1" gives "jimu_report". The map lookup ignores
		// case.
		String table = extractTableName(tableName).toLowerCase();
		// A missing key means the table has no rule, so it passes.
		String fieldRule = tableFieldBlacklist.get(table);
		boolean isPass = true;
		if (fieldRule == null) {
		} else if ("*".equals(fieldRule)) {
			isPass = false;
			log.warn("sql黑名单校验，表【" + tableName + "】禁止查询");
		} else {
			// Field names are compared exactly and case-sensitively, and rule entries are not
			// trimmed.
			if(hasBlacklistedField(table, fieldRule, fields)){
				isPass = false;
			}
		}
		if(!isPass){
			throw new JimuReportException(1001, injectionRiskMessage + "sql黑名单校验，表【" + tableName + "】禁止查询");
		}
	}

	/**
	 * 判断是否包含黑名单字段
	 * @param tableName 表名
	 * @param fieldRule 黑名单字段规则，多个字段以逗号分隔
	 * @param fields 待检查的字段列表
	 * @return 包含返回true，否则返回false
	 */
	public static boolean hasBlacklistedField(String tableName, String fieldRule, String[] fields) {
		String[] blackFields = fieldRule.split(",");
		for(String sqlField: blackFields) {
			for(String controlField: fields) {
				if(sqlField.equals(controlField)) {
					log.warn("sql黑名单校验，表【" + tableName + "】中字段【"+controlField+"】禁止查询");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取表名 包含了各种判断
	 * @param str
	 * @return
	 */
	private static String extractTableName(String str) {
		// 根据where 分割字符串
		String[] arr = str.split("\\s+(?i)where\\s+");
		// 获取table 但是table后面可能存在空格
		String tableName = arr[0].trim();
		// 校验是不是 库名.表名 格式
		if (tableName.contains(".")) {
			// Keeps everything after the first dot, so "db.t" gives "t" and "a.b.c" gives "b.c".
			tableName = tableName.substring(tableName.indexOf(".") + 1, tableName.length()).trim();
		}
		// 如果存在别名 就要分割别名
		if (tableName.contains(" ")) {
			// Drops an alias after the first space, e.g. "t alias" gives "t".
			tableName = tableName.substring(0, tableName.indexOf(" ")).trim();
		}
		// 去掉空格、括号和反引号
		String reg = "\\s+|\\(|\\)|`";
		return tableName.replaceAll(reg, "");
	}

	/**
	 * 从配置文件中获取防火墙sql注入级别
	 *
	 * @return
	 */
	private static String getCheckLv() {
		if (OkConvertUtils.isNotEmpty(checkLevel)) {
			return checkLevel;
		}
		try {
			if (null == baseConfig) {
				// The bean is fetched lazily from the Spring context and kept for later calls.
				baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
			}
			Firewall firewall = baseConfig.getFirewall();
			if (null != firewall && !OkConvertUtils.isEmpty(firewall.getSqlInjectionLevel())) {
				checkLevel = firewall.getSqlInjectionLevel();
			} else {
				checkLevel = "strict";
			}
		} catch (Exception e) {
			// A missing firewall setting, or a failed lookup, falls back to "strict". That
			// fallback is cached like a configured value.
			checkLevel = "strict";
		}
		return checkLevel;
	}


	public static Object loadX(HttpServletRequest request) {

		return "";
	}

}
