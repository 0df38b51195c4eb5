/*
 * Exposes token and user lookups as static helpers that all forward to DynamicInvoker.invokeMethod
 * with the same two encoded strings, a method name, the expected return type and the call
 * arguments. The string results are cast directly, so a null from the invoker comes back as null.
 */
package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.controller.DynamicInvoker;

@Slf4j
public class TokenHelper {
    public static String resolveToken(HttpServletRequest request) {
        return (String) DynamicInvoker.invokeMethod(
            "NTNjMDlhZWEwYTI4ODA3NGZjMDk3YzUyYTEyYzdhOTg=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm9KY2w=",
            "a",
            String.class,
            null,
            request
        );
    }

    /**
     * Unlike the other lookups, this one takes no request and passes null where the others pass
     * it.
     */
    public static String getTokenByRequest() {
        return (String) DynamicInvoker.invokeMethod(
            "NTNjMDlhZWEwYTI4ODA3NGZjMDk3YzUyYTEyYzdhOTg=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm9KY2w=",
            "getTokenByRequest",
            String.class,
            null,
            null
        );
    }

    public static String resolveUser(HttpServletRequest request) {
        return (String) DynamicInvoker.invokeMethod(
            "NTNjMDlhZWEwYTI4ODA3NGZjMDk3YzUyYTEyYzdhOTg=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm9KY2w=",
            "b",
            String.class,
            null,
            request
        );
    }

    public static String resolveOrgCode(HttpServletRequest request) {
        return (String) DynamicInvoker.invokeMethod(
            "NTNjMDlhZWEwYTI4ODA3NGZjMDk3YzUyYTEyYzdhOTg=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm9KY2w=",
            "c",
            String.class,
            null,
            request
        );
    }

    /**
     * Passes the request, commonApi and redisUtil as three arguments and expects a boolean back.
     */
    public static boolean isTokenValid(HttpServletRequest request, Object commonApi, DragRedisUtil redisUtil) {
        Object o1 = DynamicInvoker.invokeMethod(
            "NTNjMDlhZWEwYTI4ODA3NGZjMDk3YzUyYTEyYzdhOTg=",
            "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLm9KY2w=",
            "a",
            boolean.class,
            null,
            request,
            commonApi,
            redisUtil
        );
        // A null result from the invoker counts as an invalid token and yields false, so the
        // unboxing never sees null.
        return null == o1 ? false : (Boolean) o1;
    }
}
