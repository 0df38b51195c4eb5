/*
 * Gives named static entry points for SQL templating, parameter extraction, escaping and request
 * reading, none of which is implemented here. Every method forwards its arguments to
 * ReflectionInvoker.invoke, together with the same two encoded strings, a one-letter name, the
 * expected return class and a null. It then casts the result to its declared type. Many methods
 * pass the same name "a" and differ only in the arguments passed, so argument count, order and
 * declared types are all that tell those calls apart.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL 辅助方法，具体实现均通过反射调用
 */
public class DragSqlHelper {

    private static final Logger log = LoggerFactory.getLogger(DragSqlHelper.class);

    /**
     * Private so the class is used only through its static members.
     */
    private DragSqlHelper() {
    }

    /**
     * The keywords carry spaces on both sides so they can be concatenated directly: "a=1" + AND +
     * "b=2" gives "a=1 and b=2".
     */
    public static final String WHERE = " where ";

    public static final String AND = " and ";

    public static final String OR = " or ";

    public static String fillSqlWithArray(String content, Map<String, Object> declares, JSONArray paramValues) {
        // Passes three arguments under name "a". fillSqlWithParams, fillSqlWithJson, fillNamedSql
        // and replaceLiteral also pass three under that name, each with different declared types.
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, content, declares, paramValues);
    }

    public static String combineSql(String existingSql, String newSql) {
        // Passes two arguments under name "a", as fillSql, toSqlString and logError also do; only
        // the declared argument types differ.
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, existingSql, newSql);
    }

    public static String fillSql(String sqlTemplate, Map<String, Object> replacements) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, sqlTemplate, replacements);
    }

    public static Set<String> extractParamNames(String rawKeys) {
        // The cast to Set<String> is unchecked, so a wrong element type shows up only when an
        // element is read.
        return (Set<String>)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                Set.class, null, rawKeys);
    }

    public static List<String> extractColumns(String rawData) {
        // Uses name "b", shared with quoteIdentifier and processSqlTemplate, which pass two
        // arguments instead of one.
        return (List<String>)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "b",
                List.class, null, rawData);
    }

    public static JSONObject parseJsonConfig(String JsonConfig) {
        // Uses name "c", shared with renderTemplate, which passes two arguments instead of one.
        return (JSONObject)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "c",
                JSONObject.class, null, JsonConfig);
    }

    public static String toSqlString(Object original, String targetType){
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, original, targetType);
    }

    public static String quoteIdentifier(String schema, String tableName){
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "b",
                String.class, null, schema, tableName);
    }

    public static String fillSqlWithParams(String content, String queryParam, Map<String, Object> conditionBuilder) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, content, queryParam, conditionBuilder);
    }

    public static String fillSqlWithJson(String content, String queryParam, JSONObject conditionBuilder) {
        // Same name and argument count as fillSqlWithParams; only the third argument's declared
        // type differs, JSONObject here against Map there.
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, content, queryParam, conditionBuilder);
    }

    public static List<Map<String, Object>> normalizeRows(List<Map<String, Object>> resultSet) {
        // The list is cast without checking its element type, so the caller gets whatever list the
        // invoked method produced.
        return (List<Map<String, Object>>)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                List.class, null, resultSet);
    }

    public static void logError(Throwable error, Exception cause) {
        // Passes void.class as the expected type and discards whatever invoke returns.
        ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                void.class, null, error, cause);
    }

    public static String fillNamedSql(String sqlTemplate, Map<String, Object> replacementVars, String placeholderKey) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, sqlTemplate, replacementVars, placeholderKey);
    }

    private static String replaceLiteral(String sqlTemplate, String literalPlaceholder, String replacement) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, sqlTemplate, literalPlaceholder, replacement);
    }

    public static String readRequestBody(HttpServletRequest request) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "a",
                String.class, null, request);
    }

    public static String escapeSql(String sqlText) {
        // Names "d" and "e" are each used by one method only: escapeSql and decodeSqlText.
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "d",
                String.class, null, sqlText);
    }

    public static String processSqlTemplate(String rawSql, Map<String, Object> replacementVars) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "b",
                String.class, null, rawSql, replacementVars);
    }

    public static String decodeSqlText(String encodedSql) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "e",
                String.class, null, encodedSql);
    }

    public static String renderTemplate(String sqlTemplate, Map<String, Object> replacementVars) {
        return (String)ReflectionInvoker.invoke("OTcxZThkNTc2NGE0ODg1MDBkZTc0NmFhZjBhMjNlNTk=",
                "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy5lLmJKY2w=",
                "c",
                String.class, null, sqlTemplate, replacementVars);
    }
}
