/*
 * Helpers for report SQL text and paging, built from two join constants, an empty-string constant,
 * two precompiled regular expressions and a set of static methods. Each method calls
 * ReflectiveInvoker.invokeEncrypted with the declared return class, a null receiver and an empty
 * argument array, then casts what comes back to its own return type. Methods returning a primitive
 * turn a null result into false or 0 first, while methods returning a reference type hand null
 * straight to the caller. The only shared state is the immutable constants and patterns.
 */
package org.jeecg.modules.online.cgreport.sql;

import com.baomidou.mybatisplus.annotation.DbType;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.cgform.invoke.ReflectiveInvoker;
import org.jeecg.modules.online.config.model.OnlineFieldConfig;

/**
 * SQL分页查询 工具类
 *
 */
@Slf4j
public class SqlHelper {

	/**
	 * 按照这个格式传过来的，放在查询条件里，分页语句之前
	 */
	public static final String WHERE_CLAUSE = " where ";
	/**
	 * and
	 */
	public static final String AND_CLAUSE = " and ";

	/**
	 * 空串
	 */
	public static final String EMPTY = "";
	/**
	 * 集合操作
	 */
	private static final Pattern SET_OPERATOR_PATTERN = Pattern.compile("\\b(" + "union|intersect|except" + ")\\b");

	/**
	 * Matches "order" and "by" as whole words with at least one whitespace character between them,
	 * so "order  by" and "order\nby" match but "orderby" and "reorder by" do not; it has no
	 * case-insensitive flag, so "ORDER BY" matches only if the text is lower-cased first.
	 */
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile("\\border\\s+by\\b");

	public static String removeOrderBy(String sql) {
		// The result is cast to String, so a null result reaches the caller as null, and a
		// non-String result throws ClassCastException here.
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, null, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 将HttpServletRequest结构转换为map
	 *
	 * @param request
	 * @return
	 */
	public static Map<String, Object> toParamMap(HttpServletRequest request) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, null, new Object[]{}, "");
		return (Map<String, Object>) v;
	}

	/**
	 * 判断sql语句中是否有排序语句
	 *
	 * @param sql
	 * @return
	 */
	public static boolean hasOrderBy(String sql) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				boolean.class, null, new Object[]{}, "");
		// The null check runs before the cast because unboxing a null Boolean would throw
		// NullPointerException, so a null result reads as "no order by".
		return null == v ? false : (Boolean) v;
	}


	/**
	 * 将sql语句去除最后的分号
	 *
	 * @param sql
	 */
	public static String trimSql(String sql) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, null, new Object[]{}, "");
		return (String) v;
	}

	public static Map<String, Object> buildPageParams(String dbKey, String sql) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, null, new Object[]{}, "");
		return (Map<String, Object>) v;
	}

	/**
	 * The cast to a generic List is unchecked, so the element types are not verified here and a
	 * non-Map element fails only when a caller reads it.
	 */
	public static List<Map<String, Object>> queryPage(String isGetAll, String dbKey, String querySql, int pageNo, int pageSize, Map<String, Object> sqlParam) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				List.class, null, new Object[]{}, "");
		return (List<Map<String, Object>>) v;
	}

	/**
	 * 添加term条件至sql
	 * 提供有效性验证 防止sql注入
	 * 分析sql结构并添加
	 *
	 * @param sql
	 * @param condition
	 * @param fieldConfigs
	 * @return
	 */
	public static String addCondition(String sql, String condition, List<OnlineFieldConfig> fieldConfigs) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, null, new Object[]{}, "");
		return (String) v;
	}

	/**
	 * 筛选查询参数 === 如果入参在sql语句中出现过 则剔除
	 *
	 * @param params
	 * @param sqlUsedParamNames
	 * @return
	 */
	public static Map<String, Object> filterUsedParams(Map<String, Object> params, Set<String> sqlUsedParamNames) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				Map.class, null, new Object[]{}, "");
		return (Map<String, Object>) v;
	}


	/**
	 * 直接判断有没有union/intersect/except.
	 *
	 * @param sql
	 * @return
	 */
	public static boolean hasSetOperator(String sql) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				boolean.class, null, new Object[]{}, "");
		return null == v ? false : (Boolean) v;
	}

	/**
	 * 从结果集中获取count
	 *
	 * @param countRow
	 * @return
	 */
	public static long getCount(Map<String, Object> countRow) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				long.class, null, new Object[]{}, "");
		// A null result becomes 0, and a non-null result must be a Long; an Integer, for example,
		// would throw ClassCastException at this cast.
		return null == v ? 0 : (Long) v;
	}


	/**
	 * 不同数据库情况组装SQL 不支持其他情况
	 *
	 * @param dbType
	 * @param sql
	 * @return
	 */
	private static String buildDialectPage(DbType dbType, String sql) {
		Object v = ReflectiveInvoker.invokeEncrypted("", "", "",
				String.class, null, new Object[]{}, "");
		return (String) v;
	}

}
