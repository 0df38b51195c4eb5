/*
 * Builds SQL text by string concatenation: keyword constants, an Oracle to_date wrapper and WHERE
 * conditions. buildFieldCondition converts the field name with DragCommonUtil.toSnakeCase,
 * prefixes the alias and passes it to buildCondition. buildCondition produces an IN list when the
 * value's text contains a comma and an equality otherwise, doubling single quotes in each value
 * before quoting it.
 */
package org.jeecg.modules.drag.util.sql;

import org.jeecg.modules.drag.util.DragCommonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlBuilder {
	private static final Logger logger = LoggerFactory.getLogger(SqlBuilder.class);
	public static String prefix = "";
	public static final String SELECT_KEYWORD = "SELECT ";
	public static final String FROM_KEYWORD = " FROM ";
	public static final String AND_KEYWORD = " AND ";
	public static final String LIKE_KEYWORD = " like ";
	public static final String COUNT_ALL = " COUNT(*) ";
	public static final String WHERE_TRUE = " where 1=1  ";
	public static final String WHERE_KEYWORD = " where  ";
	public static final String ORDER_BY_KEYWORD = " ORDER BY ";
	public static final String ASC_ORDER = "asc";
	public static final String DESC_ORDER = "desc";
	public static final String EQ_OP = "=";
	public static final String NE_OP = "!=";
	public static final String GE_OP = ">=";
	public static final String GT_OP = ">";
	public static final String LE_OP = "<=";
	public static final String LT_OP = "<";

	/**
	 * The value is inserted unquoted, so the caller must pass a quoted literal or an expression.
	 */
	public static String toOracleDate(String value) {
		return " to_date(" + value + ",'yyyy-MM-dd HH24:mi:ss')";
	}
	/**
	 * build field condition
	 *
	 * @param field
	 * @param alias
	 * @param value
	 * @return
	 */
	public static String buildFieldCondition(String field, String alias, Object value) {
		// An empty value gives "", so callers can append the result without checking it.
		if (DragCommonUtil.isNotEmpty(value)) {
			// The alias is joined directly to the name, so it must carry its own trailing dot, as
			// in "t.".
			field = alias + DragCommonUtil.toSnakeCase(field);
			return buildCondition(field, value);
		}
		return "";
	}

	/**
	 * build the condition of query
	 *
	 * @param field
	 * @param value
	 * @return
	 */
	public static String buildCondition(String field, Object value) {
		String res = "";
		//当有多个值时默认是in条件查询，当只有一个值时说明当前是(=)精确等值查询
		String rule = value.toString().contains(",") ? "IN":"EQ";
		switch (rule) {
			case "IN":
				res = buildInClause(value, field);
				break;
			default:
				res = field + " = '" + value.toString().replace("'", "''") + "'";
				break;
		}
		return res;
	}

	// 将逗号隔开的字符串转为in查询条件,
	private static String buildInClause(Object value, String field) {
		StringBuilder dbSql = new StringBuilder(field + " in(");
		String[] temp = value.toString().split(",");
		for (String fieldValue : temp) {
			dbSql.append("'" + fieldValue.replace("'", "''") + "'").append(",");
		}
		// Cuts the comma left after the last element. String.split drops trailing empty entries,
		// so "a,b," also gives in('a','b').
		return dbSql.substring(0, dbSql.lastIndexOf(",")) + ")";
	}
}
