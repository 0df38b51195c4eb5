/*
 * Static token and authorization helpers for a servlet request. Every method hands its work to
 * DynamicMethodInvoker.invokeMethod, passing the same two fixed strings, a target method name, the
 * expected return type, null and the call's own arguments, then casts the result.
 */
package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.controller.DynamicMethodInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户token 工具类
 *
 */
public class DragTokenUtil {
	private static final Logger logger = LoggerFactory.getLogger(DragTokenUtil.class);


	/**
	 * getToken and isAuthorized both name "a" but differ in return type and argument count.
	 */
	public static String getToken(HttpServletRequest request) {
		return (String)DynamicMethodInvoker.invokeMethod("MzNmN2UyZDA3ODMzODA3MWU0NzkyNmQzZDA3MmU3MzQ=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmxKY2w=", "a", String.class, null, request);
	}

	/**
	 * Passes null as its only argument instead of a request.
	 */
	public static String getTokenByRequest() {
		return (String)DynamicMethodInvoker.invokeMethod("MzNmN2UyZDA3ODMzODA3MWU0NzkyNmQzZDA3MmU3MzQ=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmxKY2w=", "getTokenByRequest", String.class, null, null);
	}

	public static String getUserToken(HttpServletRequest request) {
		return (String)DynamicMethodInvoker.invokeMethod("MzNmN2UyZDA3ODMzODA3MWU0NzkyNmQzZDA3MmU3MzQ=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmxKY2w=", "b", String.class, null, request);
	}

	public static String getRefreshToken(HttpServletRequest request) {
		return (String)DynamicMethodInvoker.invokeMethod("MzNmN2UyZDA3ODMzODA3MWU0NzkyNmQzZDA3MmU3MzQ=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmxKY2w=", "c", String.class, null, request);
	}

	public static boolean isAuthorized(HttpServletRequest request, Object commonApi, DragRedisUtil redisUtil) {
		// A null result is mapped to false rather than unboxed, which would throw a
		// NullPointerException.
		Object o = DynamicMethodInvoker.invokeMethod("MzNmN2UyZDA3ODMzODA3MWU0NzkyNmQzZDA3MmU3MzQ=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLmxKY2w=", "a", boolean.class, null, request,commonApi,redisUtil);return null==o ? false : (boolean)o;
	}

}
