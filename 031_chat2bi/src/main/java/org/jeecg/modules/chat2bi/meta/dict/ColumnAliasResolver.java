/*
 * Turns a SQL query's SELECT list into an ordered map from result-column name to bare source
 * column, using MiniDao's parser and then cleaning both sides. Keys lose surrounding double
 * quotes, backticks or square brackets; values lose any table prefix, and expression columns map
 * to an empty string. Errors never reach callers: they are logged at debug and the entries
 * collected so far are returned.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SELECT 结果列别名解析器。
 * <p>
 * 借助 {@link MiniDaoUtil#parseSelectAliasMap(String)} 解析 SQL，
 * 返回「结果列名 → 真实列名」映射。
 * <p>
 * 别名为 {@code *} 表示 SELECT * 自动列（无法用别名定位），该条目会被过滤。
 * 表达式列（表达式/函数）返回空串，调用方应跳过（无法映射到简单字典字段）。
 */
public class ColumnAliasResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ColumnAliasResolver.class);

    /**
     * 解析 SQL 的 SELECT 列别名映射，返回 {别名 → 真实列名}。
     * SELECT * 自动列会被跳过（无法用别名定位到字典列）。
     */
    public static Map<String, String> resolve(String sql) {
        // LinkedHashMap keeps select-list order; if two aliases unquote to the same name, the
        // later one overwrites the earlier.
        Map<String, String> result = new LinkedHashMap<>();
        if (sql == null || sql.trim().isEmpty()) return result;
        try {
            Map<String, String> raw = MiniDaoUtil.parseSelectAliasMap(sql);
            if (raw == null || raw.isEmpty()) return result;
            for (Map.Entry<String, String> e : raw.entrySet()) {
                // Only the alias is unquoted; the value goes to toRealColumn as the parser
                // returned it.
                String alias = unquote(e.getKey());
                String value = e.getValue();
                if ("*".equals(alias)) continue;   // SELECT * 自动列：无法用别名定位
                String realCol = toRealColumn(value);
                result.put(alias, realCol);
            }
        } catch (Exception e) {
            LOG.debug("[chat2bi] SQL 列别名解析失败，忽略：{}", e.getMessage());
        }
        return result;
    }

    /** 表达式列（函数/空格/空值）返回空串；否则取最后一段标识符。 */
    private static String toRealColumn(String value) {
        if (value == null || value.isEmpty() || "*".equals(value)) return "";
        // A parenthesis or space marks an expression, e.g. count(id) or a + b, which cannot map to
        // one column.
        if (value.indexOf('(') >= 0 || value.indexOf(' ') >= 0) return "";   // 表达式列
        return lastSegment(value);
    }

    private static String lastSegment(String col) {
        int dot = col.lastIndexOf('.');
        // Keeps the part after the last dot, e.g. s.t.user_name becomes user_name; no dot, or a
        // trailing dot as in t., leaves the string unchanged.
        return (dot >= 0 && dot < col.length() - 1) ? col.substring(dot + 1) : col;
    }

    private static String unquote(String s) {
        // Null and one-character strings are returned as is, so a lone quote is not stripped.
        if (s == null || s.length() < 2) return s;
        char first = s.charAt(0), last = s.charAt(s.length() - 1);
        if ((first == '"' && last == '"') || (first == '`' && last == '`')) {
            return s.substring(1, s.length() - 1);
        }
        // Square brackets are stripped the same way, e.g. [order] becomes order.
        if (first == '[' && last == ']') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
