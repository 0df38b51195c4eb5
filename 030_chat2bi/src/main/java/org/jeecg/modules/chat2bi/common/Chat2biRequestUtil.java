/*
 * Reads the current user name, token and tenant from a request. Each method forwards its arguments
 * to ReflectBridge.invoke together with its own method name and expected return type, then casts
 * the result. Chat2biSaasContext calls currentTenant and currentToken, and calls currentUsername
 * when the host has no token service.
 */
package org.jeecg.modules.chat2bi.common;

import javax.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.controller.ReflectBridge;

/**
 * 当前请求信息解析工具（用户名、Token、租户）。
 */
public final class Chat2biRequestUtil {
    private static final Pattern USERNAME_CLAIM = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]+)\"");

    private Chat2biRequestUtil() {
    }

    /**
     * Deprecated, yet still the fallback in Chat2biSaasContext.getUsername when no host token
     * service is available.
     */
    @Deprecated
    public static String currentUsername(HttpServletRequest req) {
        return (String) ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "currentUsername",
                String.class, null, req);
    }

    public static String currentToken(HttpServletRequest req) {
        return (String) ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "currentToken",
                String.class, null, req);
    }

    public static String currentTenant(HttpServletRequest req) {
        return (String) ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "currentTenant",
                String.class, null, req);
    }

    public static String tenantHint(HttpServletRequest req) {
        return (String) ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "tenantHint", String.class,
                null, req);
    }

    private static String firstNotBlank(String... values) {
        // The varargs array is wrapped in a new Object[] so it reaches invoke as one argument;
        // passed bare, a String[] would be spread into separate arguments by Java's varargs rules.
        return (String) ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "firstNotBlank",
                String.class, null, new Object[]{values});
    }

    private static boolean isBlank(String v) {
        Object o = ReflectBridge.invoke("OGY4NDdhODdhNjU0M2ExNjAyMTYxYTBiZGVkZjhhZjA=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVJlcXVlc3RVdGlsSmNs", "isBlank", boolean.class,
                null, v);
        // A null result from the bridged call is read as not blank.
        return null == o ? false : ((Boolean) o).booleanValue();
    }
}
