/*
 * Turns user-supplied filters on a result set into SQL conditions and wraps a query so those
 * filters apply to its output. Each filter map gives a column, an operator and values. condition
 * checks the column against an allow-list, quotes the identifier and literals for the database
 * type, and returns null when the filter has nothing to apply. where joins the remaining
 * conditions with AND, and wrap places the original query in a subquery under that WHERE.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.chat2bi.mongo.CalciteSqlHelper;

/**
 * [ChatBI] 结果集内筛选条件的 SQL 拼接工具。
 */
public final class Chat2biSqlFilterUtil {

    /**
     * Operator codes handled by condition; OP_NOT_IN is handled there too but is kept out of this
     * set.
     */
    public static final Set<String> OPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("eq", "ne", "gt", "ge", "lt", "le", "like", "notlike", "between", "empty", "notempty", "in")));

    public static final String OP_NOT_IN = "notin";

    private static final char LIKE_ESC = '!';

    private Chat2biSqlFilterUtil() {
    }

    /** 标识符引用方式：0 双引号，1 反引号，2 方括号。 */
    static int quoteKind(String dbType) {
        // The bracket family is tested first, then Calcite, then the backtick family, so the first
        // match wins; anything else, including a null type, gets double quotes.
        if (dbType == null) return 0;
        String u = dbType.toUpperCase();
        if (u.contains("SQL SERVER") || u.contains("SQLSERVER")
                || u.contains("SYBASE") || u.contains("ADAPTIVE SERVER")) return 2;
        if (CalciteSqlHelper.isCalcite(dbType)) return 1;
        if (u.contains("MYSQL") || u.contains("MARIADB") || u.contains("TIDB")
                || u.contains("DORIS") || u.contains("STARROCKS") || u.contains("SQLITE")) return 1;
        return 0;
    }

    /**
     * True for the listed engines, whose string literals treat backslash as an escape, so
     * quoteString doubles it.
     */
    private static boolean backslashEscapes(String dbType) {
        if (dbType == null) return false;
        String u = dbType.toUpperCase();
        return u.contains("MYSQL") || u.contains("MARIADB") || u.contains("TIDB")
                || u.contains("DORIS") || u.contains("STARROCKS");
    }

    public static String quoteIdent(String ident, String dbType) {
        String s = ident == null ? "" : ident;
        int kind = quoteKind(dbType);
        // The closing quote character is doubled inside the name, so a`b with backticks becomes
        // `a``b`; a null identifier yields an empty quoted name.
        switch (kind) {
            case 1:
                return "`" + s.replace("`", "``") + "`";
            case 2:
                return "[" + s.replace("]", "]]") + "]";
            default:
                return "\"" + s.replace("\"", "\"\"") + "\"";
        }
    }

    static String stripCtrl(String v) {
        // Every control character, newlines and tabs included, becomes a space.
        return v == null ? "" : v.replaceAll("[\\p{Cntrl}]", " ");
    }

    public static String quoteString(String v, String dbType) {
        String s = stripCtrl(v);
        // Backslashes are doubled before quotes are doubled: it's becomes 'it''s', and on the
        // backslash-escaping engines a\b becomes 'a\\b'.
        if (backslashEscapes(dbType)) s = s.replace("\\", "\\\\");
        return "'" + s.replace("'", "''") + "'";
    }

    public static boolean isNumber(String v) {
        // After trimming, accepts an optional sign, 1 to 30 integer digits and up to 15 decimals;
        // forms such as 1e5, .5 or 1,000 are rejected.
        return v != null && v.trim().matches("^[+-]?\\d{1,30}(\\.\\d{1,15})?$");
    }

    public static String literal(String v, boolean numeric, String dbType) {
        if (numeric) {
            // Numeric literals are emitted unquoted, trimmed and without a leading plus, so "
            // +12.5 " becomes 12.5; anything isNumber rejects throws before it can reach the SQL.
            String t = v == null ? "" : v.trim();
            if (!isNumber(t)) throw new IllegalArgumentException("「" + stripCtrl(v) + "」不是有效的数字");
            return t.startsWith("+") ? t.substring(1) : t;
        }
        return quoteString(v, dbType);
    }

    public static String likePattern(String v, String dbType) {
        String s = stripCtrl(v);
        StringBuilder sb = new StringBuilder("%");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The escape char, %, _ and [ are each prefixed with !, so 50%_a becomes the substring
            // pattern %50!%!_a%.
            if (c == LIKE_ESC || c == '%' || c == '_' || c == '[') sb.append(LIKE_ESC);
            sb.append(c);
        }
        sb.append('%');
        return quoteString(sb.toString(), dbType) + " ESCAPE '" + LIKE_ESC + "'";
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static List<String> strList(Object o) {
        List<String> out = new ArrayList<>();
        // A non-List gives an empty result; null elements and elements that print as empty are
        // dropped.
        if (o instanceof List) {
            for (Object x : (List<?>) o) {
                String s = str(x);
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    public static String condition(Map<String, Object> f, List<String> allowed, String dbType) {
        return condition(f, allowed, dbType, null);
    }

    public static String condition(Map<String, Object> f, List<String> allowed, String dbType, String leftExpr) {
        String col = str(f.get("col"));
        // A column outside the allowed list rejects the whole filter with an exception rather than
        // skipping it.
        if (col.isEmpty() || allowed == null || !allowed.contains(col)) throw new IllegalArgumentException("筛选字段「" + stripCtrl(col) + "」不在该分析项的结果列中");
        String op = str(f.get("op")).trim();
        boolean num = Boolean.TRUE.equals(f.get("num"));
        // A caller-supplied leftExpr replaces the quoted column and is inserted as given.
        String c = leftExpr != null ? leftExpr : quoteIdent(col, dbType);
        // Numeric and date filters are tested only for NULL, while text filters are also tested
        // for the empty string.
        boolean nullOnly = num || Boolean.TRUE.equals(f.get("dt"));

        if ("empty".equals(op)) return nullOnly ? c + " IS NULL" : "(" + c + " IS NULL OR " + c + " = '')";
        if ("notempty".equals(op)) return nullOnly ? c + " IS NOT NULL" : "(" + c + " IS NOT NULL AND " + c + " <> '')";
        if ("in".equals(op) || OP_NOT_IN.equals(op)) {
            List<String> vals = strList(f.get("vals"));
            // An empty value list makes in match nothing through 1 = 0, while notin returns null
            // and drops the filter; notin also keeps NULL rows, which NOT IN alone would exclude.
            if (vals.isEmpty()) return ("in".equals(op)) ? "1 = 0" : null;
            List<String> lits = new ArrayList<>();
            for (String v : vals) lits.add(literal(v, num, dbType));
            String in = c + (OP_NOT_IN.equals(op) ? " NOT IN (" : " IN (") + String.join(", ", lits) + ")";
            return OP_NOT_IN.equals(op) ? "(" + in + " OR " + c + " IS NULL)" : in;
        }
        // A blank value returns null, so where ignores the filter instead of failing.
        String v = str(f.get("val")).trim();
        switch (op) {
            case "eq":
                return v.isEmpty() ? null : c + " = " + literal(v, num, dbType);
            case "ne":
                // ne and notlike add OR IS NULL so that rows with a NULL column are kept, because
                // a comparison with NULL is never true.
                return v.isEmpty() ? null : "(" + c + " <> " + literal(v, num, dbType) + " OR " + c + " IS NULL)";
            case "gt":
                return v.isEmpty() ? null : c + " > " + literal(v, num, dbType);
            case "ge":
                return v.isEmpty() ? null : c + " >= " + literal(v, num, dbType);
            case "lt":
                return v.isEmpty() ? null : c + " < " + literal(v, num, dbType);
            case "le":
                return v.isEmpty() ? null : c + " <= " + literal(v, num, dbType);
            case "like":
                return v.isEmpty() ? null : c + " LIKE " + likePattern(v, dbType);
            case "notlike":
                return v.isEmpty() ? null : "(" + c + " NOT LIKE " + likePattern(v, dbType) + " OR " + c + " IS NULL)";
            case "between": {
                String v2 = str(f.get("val2")).trim();
                // A missing bound makes the range one-sided, so val 10, an empty val2 and num true
                // on column amt with backticks gives `amt` >= 10.
                if (v.isEmpty() && v2.isEmpty()) return null;
                if (v.isEmpty()) return c + " <= " + literal(v2, num, dbType);
                if (v2.isEmpty()) return c + " >= " + literal(v, num, dbType);
                return c + " BETWEEN " + literal(v, num, dbType) + " AND " + literal(v2, num, dbType);
            }
            default:
                throw new IllegalArgumentException("不支持的筛选运算符");
        }
    }

    public static String where(List<Map<String, Object>> filters, List<String> allowed, String dbType) {
        // Null filters, an empty list, or filters that all return null give null, which means no
        // filtering.
        if (filters == null) return null;
        List<String> parts = new ArrayList<>();
        for (Map<String, Object> f : filters) {
            String p = condition(f, allowed, dbType);
            if (p != null) parts.add(p);
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    public static String wrap(String sql, List<Map<String, Object>> filters, List<String> allowed, String dbType) {
        return wrap(sql, filters, allowed, dbType, null);
    }

    public static String wrap(String sql, List<Map<String, Object>> filters, List<String> allowed, String dbType, String orderBy) {
        String w = where(filters, allowed, dbType);
        // With nothing to filter the SQL is returned untouched, and orderBy is not applied either.
        if (w == null) return sql;
        String inner = sql.trim();
        while (inner.endsWith(";")) inner = inner.substring(0, inner.length() - 1).trim();
        // orderBy is appended with no separator, so the caller supplies the leading space and the
        // ORDER BY keyword.
        return "SELECT * FROM ( " + inner + " ) c2b_f WHERE " + w + (orderBy == null ? "" : orderBy);
    }
}
