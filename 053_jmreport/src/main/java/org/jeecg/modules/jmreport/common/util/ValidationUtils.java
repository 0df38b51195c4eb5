/*
 * Static helpers for emptiness checks, format checks, numeric comparisons and membership tests,
 * plus pass-throughs to template rendering and DynamicInvoker. The emptiness rules live in
 * isNotEmpty: null, empty or "undefined" strings, and empty collections, maps and arrays all count
 * as empty. The all/any methods loop over isNotEmpty, and isIn builds on allEmpty and isEqual.
 */
package org.jeecg.modules.jmreport.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.secure.DynamicInvoker;
import org.jeecg.modules.jmreport.secure.SecureResourceLoader;

/**
 * 基础参数校验工具类。
 */
public final class ValidationUtils {

	/**
	 * 所有参数都不为空时返回true
	 *
	 * @param params
	 * @return
	 */
	public static boolean allNotEmpty(Object... params) {
		// A null varargs array gives false, while a call with no arguments gives true because the
		// loop never runs.
		if (null == params) {
			return false;
		}
		for (Object param : params) {
			if (!isNotEmpty(param, false)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 任何一个参数不为空就行
	 * @param params
	 * @return
	 */
	public static boolean anyNotEmpty(Object... params) {
		// This uses the trimmed check, so anyNotEmpty("  ", null) is false.
		return !allEmptyTrimmed(params);
	}

	/**
	 * 返回是参数为空，都为空返回true
	 * @param params
	 * @return
	 */
	public static boolean allEmpty(Object... params) {
		if (null == params) {
			return true;
		}
		for (Object param : params) {
			if (isNotEmpty(param, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 返回是参数为空，都为空返回true(前后空格trim以后)
	 * @param params
	 * @return
	 */
	public static boolean allEmptyTrimmed(Object... params) {
		if (null == params) {
			return true;
		}
		for (Object param : params) {
			if (isNotEmpty(param, true)) {
				return false;
			}
		}
		return true;
	}


	private static boolean isNotEmpty(Object obj, boolean trim) {
		if (null == obj) {
			return false;
		}
		if (String.class.isInstance(obj)) {
			if (trim) {
				obj = StringUtils.trim((String) obj);
			}
			// "undefined" counts as empty, and with trim so does " undefined ". Other non-string
			// objects such as 0 count as present.
			if (undefinedLiteral.equals(obj) || 0 == ((String) obj).length()) {
				return false;
			}
		}

		if (Collection.class.isInstance(obj) && 0 == ((Collection) obj).size()) {
			return false;
		}
		if (Map.class.isInstance(obj) && 0 == ((Map) obj).size()) {
			return false;
		}
		// Reflection covers primitive arrays as well, e.g. new int[0].
		if (obj.getClass().isArray() && 0 == Array.getLength(obj)) {
			return false;
		}
		return true;
	}

	/**
	 * 验证手机号码
	 *
	 * @param mobile
	 * @return
	 */
	private static Pattern mobilePattern = Pattern.compile("^[1][3,4,5,6,7,8,9][0-9]{9}$");

	public static boolean isMobile(String mobile) {
		Matcher m = mobilePattern.matcher(mobile);
		return m.matches();
	}

	/**
	 * 验证邮箱
	 *
	 * @param email
	 * @return
	 */
	private static Pattern emailPattern = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");

	public static boolean isEmail(String email) {
		Matcher m = emailPattern.matcher(email);
		return m.matches();
	}

	/**
	 * 验证是不是数字
	 *
	 * @param src
	 * @return
	 */
	public static boolean isNumeric(String src) {
		try {
			// BigDecimal accepts forms such as "1e3", "-0.5" and "+1". A null input throws inside
			// the try and yields false, as does "1,000".
			new BigDecimal(src).toString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * src>des
	 *
	 * @param src
	 * @param des
	 * @return
	 */
	public static boolean isGreaterThan(Number src, Number des) {
		if (null != src && null != des) {
			// The values are compared as doubles, so isGreaterThan(3, 2.5) is true.
			if (src.doubleValue() > des.doubleValue()) {
				return true;
			} else {
				return false;
			}
		}
		// Either argument being null throws instead of returning false.
		throw new IllegalArgumentException("参数不能为空");

	}

	/**
	 * src>=des
	 *
	 * @param src
	 * @param des
	 * @return
	 */
	public static boolean isGreaterOrEqual(Number src, Number des) {
		if (null != src && null != des) {
			// Equal values return true, e.g. isGreaterOrEqual(2, 2.0).
			if (src.doubleValue() < des.doubleValue()) {
				return false;
			} else {
				return true;
			}
		}
		throw new IllegalArgumentException("参数不能为空");

	}

	/**
	 * 验证不同对象是否相等
	 *
	 * @param expected
	 * @param actual
	 * @return
	 */
	public static boolean isEqual(Object expected, Object actual) {
		if (expected == null) {
			// Two nulls count as equal.
			return actual == null;
		}
		return safeEquals(expected, actual);
	}

	/**
	 * 两个对象判断（expected 不能为 null）
	 * @param expected
	 * @param actual
	 * @return
	 */
	public static boolean safeEquals(Object expected, Object actual) {
		// The caller must pass a non-null expected value; isEqual guards that case.
		return expected.equals(actual);
	}



	/**
	 * 字符串和undefined相同判断
	 */
	private static final String undefinedLiteral = "undefined";

	/**
	 * 检验输入对象和集合objs中对象是否相等
	 * @param obj
	 * @param objs
	 * @return
	 */
	public static <T> boolean isIn(T obj, T... objs) {
		// Empty or all-empty candidates return false even when they match, so isIn("", "") is
		// false.
		if(allEmpty(objs)) {
			return false;
		}
		for (Object t : objs) {
			// equals does no type coercion, so isIn(1, 1L) is false because Integer never equals
			// Long.
			if (ValidationUtils.isEqual(obj, t)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 检验输入对象不在集合objs中
	 * @param obj
	 * @param objs
	 * @return
	 */
	public static <T> boolean isNotIn(T obj, T... objs) {
		return !isIn(obj,objs);
	}

	/**
	 * 工具模板渲染
	 * @param templateName
	 * @param model
	 * @return
	 */
	public static String renderTemplate(String templateName, final Map<String,Object> model){
		// The template text is loaded by name through SecureResourceLoader and then rendered with
		// the model by FreeMarker.
		String templateFile  = SecureResourceLoader.loadTemplate(templateName);
		return FreeMarkerUtils.renderTemplate(templateFile,model);
	}

	public static Object invokeService(String classKey, String methodKey, String name, Object... args){
		// The keys, name and arguments are forwarded unchanged to the shared DynamicInvoker
		// instance.
		return DynamicInvoker.getInstance().invokeMethod(classKey,methodKey,name,args);
	}
}
