/*
 * Static entry points for running parsed SQL and for cached queries. Each forwards to
 * DynamicMethodInvoker.invokeMethod with the same two fixed strings, a method name, the expected
 * return type, null and its own arguments, then casts the returned object to a list or map without
 * checking its type.
 */
package org.jeecg.modules.drag.util.sql;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.controller.DynamicMethodInvoker;

public class SqlQueryUtil {

	public static List<Map<String, Object>> executeParsedSql(String parsedSql) {
		return (List<Map<String, Object>>)DynamicMethodInvoker.invokeMethod("MzYxMzc0ZGRjYjIzNjMwMmY4ZTgyOGRlNzJmODUyY2E=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmEuY0pjbA==", "a", List.class, null, parsedSql);
	}

	private static void applyTableColumns(List<Map<String, Object>> list, List<String> tableAndColumns) {
		DynamicMethodInvoker.invokeMethod("MzYxMzc0ZGRjYjIzNjMwMmY4ZTgyOGRlNzJmODUyY2E=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmEuY0pjbA==", "a", void.class, null, list,tableAndColumns);
	}

	/**
	 * izCache is a Boolean, so a null value is passed through unchanged.
	 */
	public static Map<String, Object> queryWithCache(Map<String, Object> originalMap, List<String> tablesFields, Boolean izCache) {
		return (Map<String, Object>)DynamicMethodInvoker.invokeMethod("MzYxMzc0ZGRjYjIzNjMwMmY4ZTgyOGRlNzJmODUyY2E=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmEuY0pjbA==", "a", Map.class, null, originalMap,tablesFields,izCache);
	}

	private static boolean isSkippedField(String fieldName) {
		// A null result becomes false instead of failing on unboxing.
		Object o = DynamicMethodInvoker.invokeMethod("MzYxMzc0ZGRjYjIzNjMwMmY4ZTgyOGRlNzJmODUyY2E=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmEuY0pjbA==", "b", boolean.class, null, fieldName);return null==o ? false : (boolean)o;
	}
}
