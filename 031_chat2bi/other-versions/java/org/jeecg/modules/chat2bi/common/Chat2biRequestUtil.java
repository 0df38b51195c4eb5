/*
 * Provides request helpers for the username, token and tenant. Each one forwards its argument to
 * ReflectiveInvoker.invokeClassMethod under its own method name and expected return type, then
 * casts the result. Chat2biSaasContext uses currentTenant, currentToken and currentUsername, and
 * calls isEmpty on the currentTenant result directly.
 */
package org.jeecg.modules.chat2bi.common;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.web.ReflectiveInvoker;

/**
 * HTTP 请求工具：用户名/Token/租户提取。
 */
public final class Chat2biRequestUtil {

    // "username":"xxx" 或 "username": "xxx"
    private static final Pattern USERNAME_CLAIM = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * The private constructor allows only static use.
     */
    private Chat2biRequestUtil() {
    }

    /**
     * 获取当前 HTTP 请求中的用户名。
     *
     * @param request HTTP 请求
     * @return 用户名
     */
    @Deprecated
    public static String currentUsername(HttpServletRequest request) {
        // Although deprecated, this is still the fallback that Chat2biSaasContext.getUsername uses
        // when no token service bean exists.
        return (String) ReflectiveInvoker.invokeClassMethod(
                "YjE2YzgwNWIwYTUxZjVmZmNhYjEwM2MwY2ExZDg3ZTY=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs",
                "currentUsername", String.class, null, request);
    }

    /**
     * 获取当前请求中的 Token。
     *
     * @param request HTTP 请求
     * @return Token 字符串
     */
    public static String currentToken(HttpServletRequest request) {
        // Chat2biSaasContext.getUsername calls this when the token service returns a blank token.
        return (String) ReflectiveInvoker.invokeClassMethod(
                "YjE2YzgwNWIwYTUxZjVmZmNhYjEwM2MwY2ExZDg3ZTY=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs",
                "currentToken", String.class, null, request);
    }

    /**
     * 获取当前请求中的租户 ID。
     *
     * @param request HTTP 请求
     * @return 租户 ID
     */
    public static String currentTenant(HttpServletRequest request) {
        // Chat2biSaasContext.getTenantId calls isEmpty on this result without a null check, so a
        // null return would throw there.
        return (String) ReflectiveInvoker.invokeClassMethod(
                "YjE2YzgwNWIwYTUxZjVmZmNhYjEwM2MwY2ExZDg3ZTY=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs",
                "currentTenant", String.class, null, request);
    }

    private static String firstNotBlank(String... vals) {
        // The (Object) cast passes the whole String array as a single argument value, so a varargs
        // Object parameter does not take it as its own argument array.
        return (String) ReflectiveInvoker.invokeClassMethod(
                "YjE2YzgwNWIwYTUxZjVmZmNhYjEwM2MwY2ExZDg3ZTY=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs",
                "firstNotBlank", String.class, null, (Object) vals);
    }

    private static boolean isBlank(String s) {
        Object invoke = ReflectiveInvoker.invokeClassMethod(
                "YjE2YzgwNWIwYTUxZjVmZmNhYjEwM2MwY2ExZDg3ZTY=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs",
                "isBlank", boolean.class, null, s);
        // A null result counts as not blank.
        return null == invoke ? false : (boolean) invoke;
    }
}
