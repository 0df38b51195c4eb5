/*
 * Static helpers for filling SQL parameters, formatting SQL, building and calling HTTP endpoints
 * with a token, and shaping error messages. Each method forwards its arguments to
 * DynamicInvoker.invokeMethod with the same two identifier strings, a short method name, the
 * expected return type and a null target, then casts the result. The class keeps no mutable state
 * of its own beyond a static field, and the private constructor blocks instances.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.controller.DynamicInvoker;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.http.HttpHeaders;

/**
 * Every method delegates to a dynamically loaded implementation.
 */
@Slf4j
public class DataSetUtil {

    private static JmReportTokenClient tokenClient;

    /**
     * The keywords carry a space on each side so they can be concatenated straight between SQL
     * fragments: "a=1" + AND_KEYWORD + "b=2" gives "a=1 and b=2".
     */
    public static final String WHERE_KEYWORD = " where ";
    public static final String AND_KEYWORD = " and ";
    public static final String OR_KEYWORD = " or ";

    private DataSetUtil() {
    }

    /**
     * Arguments are passed in declared order under the name "a". The cast means a non-String
     * result throws ClassCastException, while null comes back as null.
     */
    public static String fillSqlParams(String sql, Map<String, Object> systemParam, JSONArray paramArray, Map<String, Object> sqlParamsMap) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, sql, systemParam, paramArray, sqlParamsMap);
    }

    /**
     * Shares the name "a" with fillSqlParams; only the argument list differs, since it passes
     * three arguments and no systemParam.
     */
    private static String fillDbSqlParams(String dbSql, JSONArray paramArray, Map<String, Object> sqlParamsMap) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, dbSql, paramArray, sqlParamsMap);
    }

    public static String escapeSpecialChar(String sql, String specialChar) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, sql, specialChar);
    }

    public static String replaceSystemParams(String sql, Map<String, Object> systemParam) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, sql, systemParam);
    }

    public static Set<String> extractParamNames(String sql) {
        // The cast is raw, so element types are not checked here; a wrong element type surfaces
        // only where an element is used. The same holds for parseSqlTokens and normalizeRecords.
        return (Set) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            Set.class, null, sql);
    }

    public static List<String> parseSqlTokens(String sql) {
        return (List) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b",
            List.class, null, sql);
    }

    public static JSONObject requestJson(String url) {
        return (JSONObject) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c",
            JSONObject.class, null, url);
    }

    public static String buildApiUrl(JSONArray jsonArray, String api) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, jsonArray, api);
    }

    public static HttpHeaders createHeaders() {
        return (HttpHeaders) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            HttpHeaders.class, null, (Object) null);
    }

    public static HttpHeaders prepareHeaders(HttpHeaders httpHeaders) {
        return (HttpHeaders) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            HttpHeaders.class, null, httpHeaders);
    }

    /**
     * The token variants all pass url first and token second. postForm and postJsonWithToken add
     * the body as the third argument.
     */
    public static String getWithToken(String url, String token) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b",
            String.class, null, url, token);
    }

    public static String postForm(String url, String token, Map<String, Object> body) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, url, token, body);
    }

    public static String postJsonWithToken(String url, String token, JSONObject json) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, url, token, json);
    }

    public static List<Map<String, Object>> normalizeRecords(List<Map<String, Object>> recordsArray) {
        return (List) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            List.class, null, recordsArray);
    }

    public static void reportException(Throwable cause, Exception e) {
        // The return type given is void.class, and any result is discarded.
        DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            void.class, null, cause, e);
    }

    public static String getErrorMessage(Exception e) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, e);
    }

    public static String cleanErrorMessage(String rawMsg) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "d",
            String.class, null, rawMsg);
    }

    public static String handleApiUrl(String url, Map<String, Object> systemParam, String apiBasePath) {
        // Unlike the other wrappers, this one passes its own full method name instead of a short
        // one.
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "handleApiUrl",
            String.class, null, url, systemParam, apiBasePath);
    }

    private static String replaceByRegex(String url, String regex, String replaceValue) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, url, regex, replaceValue);
    }

    public static String getRequestUrl(HttpServletRequest request) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a",
            String.class, null, request);
    }

    public static String normalizeUrl(String url) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "e",
            String.class, null, url);
    }

    public static String appendQueryParams(String url, Map<String, Object> paramMap) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b",
            String.class, null, url, paramMap);
    }

    public static String formatSqlText(String sql) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "f",
            String.class, null, sql);
    }

    public static String evaluateExpression(String expression, Map<String, Object> systemParam) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c",
            String.class, null, expression, systemParam);
    }

    public static boolean isDbTypeSupported(String dbType) {
        Object result = DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "g",
            boolean.class, null, dbType);
        // A null result maps to false; otherwise the Boolean is unboxed.
        return null == result ? false : ((Boolean) result).booleanValue();
    }

    public static String normalizeSql(String sql) {
        return (String) DynamicInvoker.invokeMethod("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "h",
            String.class, null, sql);
    }

}
