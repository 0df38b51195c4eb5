/*
 * Static helpers for building SQL text, filling parameters, parsing JSON and reading request
 * bodies for data sets. Each one forwards its arguments to ReflectiveInvoker.invoke and casts the
 * result to its declared return type. Every call passes the same two encoded string arguments,
 * then a target method name, the expected return class and null, and then the wrapper's own
 * arguments in their original order. Several wrappers pass the same target name "a" with different
 * argument lists. The class keeps no state and cannot be instantiated.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.reflect.ReflectiveInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetUtil {
    private static final Logger log = LoggerFactory.getLogger(DataSetUtil.class);
    /**
     * The clause keywords carry a space on each side, so they can be joined between SQL fragments
     * without adding spacing.
     */
    public static final String WHERE_CLAUSE = " where ";
    public static final String AND_CLAUSE = " and ";
    public static final String OR_CLAUSE = " or ";

    /**
     * The private constructor blocks instantiation, so the class is reached only through its
     * static methods.
     */
    private DataSetUtil() {

    }

    /**
     * Forwards the SQL, the view parameter map and the current parameter values in that order; if
     * the invoked code returns anything but a String, the cast throws ClassCastException.
     */
    public static String buildQuery(String cliSql, Map<String, Object> viewParam, JSONArray curParamsValues) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, cliSql, viewParam, curParamsValues);
    }

    /**
     * Uses the same target name "a" as buildQuery but passes two String arguments.
     */
    public static String buildCondition(String cliSql, String cliCon) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, cliSql, cliCon);
    }

    public static String fillParams(String cliCon, Map<String, Object> paramMap) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, cliCon, paramMap);
    }

    public static Set<String> extractFields(String tableJson) {
        // The cast to Set<String> is unchecked: element types are not verified here, so a
        // non-String element fails only when a caller reads it.
        return (Set<String>) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", Set.class, null, tableJson);
    }

    public static List<String> extractTables(String fromClause) {
        // Targets "b" and casts to a raw List, so element types are unchecked here as well.
        return (List<String>) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", List.class, null, fromClause);
    }

    public static JSONObject parseJson(String json) {
        return (JSONObject) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c", JSONObject.class, null, json);
    }

    public static String lookupField(JSONArray fields, String alias) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, fields, alias);
    }

    public static String combineSql(String leftSql, String rightSql) {
        // Uses target "b" like extractTables, but with two String arguments.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", String.class, null, leftSql, rightSql);
    }

    public static String buildSql(String sql, String criteriaJson, Map<String, Object> params) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, sql, criteriaJson, params);
    }

    public static String buildSqlWithJson(String sql, String criteriaJson, JSONObject paramsJson) {
        // Same target and argument count as buildSql; only the third argument differs, a
        // JSONObject in place of a Map.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, sql, criteriaJson, paramsJson);
    }

    public static List<Map<String, Object>> processRows(List<Map<String, Object>> rows) {
        return (List<Map<String, Object>>) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", List.class, null, rows);
    }

    /**
     * Passes void.class as the expected return type, and whatever the invoker returns is
     * discarded.
     */
    public static void handleError(Throwable t, Exception e) {
        ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", void.class, null, t, e);
    }

    public static String handleApiUrl(String dsCont, Map<String, Object> fvs, String jsonRq) {
        // Unlike the other wrappers, this one passes its own method name as the target rather than
        // a single letter.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "handleApiUrl", String.class, null, dsCont, fvs, jsonRq);
    }

    private static String composeSql(String masterId, String q, String derivedId) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, masterId, q, derivedId);
    }

    public static String readRequestBody(HttpServletRequest request) {
        // The servlet request object is forwarded unchanged, and the result is cast to String.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, request);
    }

    public static String normalizeSql(String rawSql) {
        // Targets "d", a name no other wrapper uses.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "d", String.class, null, rawSql);
    }

    public static String replaceParams(String raw, Map<String, Object> fvs) {
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", String.class, null, raw, fvs);
    }

    public static String quoteValue(String userV) {
        // Targets "e" with a single String argument.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "e", String.class, null, userV);
    }

    public static String renderTemplate(String original, Map<String, Object> fvs) {
        // Uses target "c" like parseJson, but passes a second argument, the parameter map.
        return (String) ReflectiveInvoker.invoke("ODMzMmUzODNmNzk0MjVjZDViMmYxOWJkMzZjMjM2NjA=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c", String.class, null, original, fvs);
    }
}
