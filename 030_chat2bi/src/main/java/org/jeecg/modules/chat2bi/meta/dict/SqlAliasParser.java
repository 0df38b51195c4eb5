/*
 * Maps each output alias of a select statement to the bare source column it reads, using MiniDao's
 * alias parser and then stripping table prefixes and quotes. Aliases of computed expressions map
 * to the empty string and * items are dropped. A parse failure is logged at debug, and the map
 * collected up to that point, possibly empty, is returned.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecgframework.minidao.util.MiniDaoUtil;

/**
 * 数据模式（mode=sql）的「输出列别名 → 真实源列」解析器。
 * <p>
 * 借助 {@link MiniDaoUtil#parseSelectAliasMap(String)} 取得「别名 → 原表达式」，
 * 剥掉表别名前缀与引号即真实源列；不可解的表达式（函数、运算等）映射为空串（见 {@link #realColumn}）。
 */
@Slf4j
public class SqlAliasParser {

    /**
     * 解析建表 SQL 的输出别名 → 真实源列映射。
     *
     * @return 映射 aliasName → realColumnName；SQL 非法 / 无 select 项返回空 Map
     */
    public static Map<String, String> parseAliases(String sql) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (sql == null || sql.trim().isEmpty()) {
            return result;
        }
        // 返回 alias → 表达式；表达式为裸列则 alias→realColumn，否则为空串
        try {
            Map<String, String> raw = MiniDaoUtil.parseSelectAliasMap(sql);
            if (raw == null || raw.isEmpty()) {
                return result;
            }
            for (Map.Entry<String, String> e : raw.entrySet()) {
                String alias = unquote(e.getKey());
                String value = e.getValue();
                // The alias is unquoted before this check, so a quoted * is skipped as well.
                if ("*".equals(alias)) {
                    // 通配列无法映射，跳过
                    continue;
                }
                String realCol = realColumn(value);
                // 不可解（表达式/函数等）时也记一条，值为空串
                result.put(alias, realCol);
            }
        } catch (Exception e) {
            log.debug("[chat2bi] SQL 列别名解析失败，忽略：{}", e.getMessage());
        }
        return result;
    }

    /** 把选择项 value（表达式）剥成真实源列名；不可解返回空串。 */
    private static String realColumn(String value) {
        if (value == null || value.isEmpty() || "*".equals(value)) {
            return "";
        }
        // 含括号/空格的表达式（函数、CASE、运算）无法按单列解析
        if (value.indexOf('(') >= 0 || value.indexOf(' ') >= 0) {
            return "";
        }
        // 去表别名前缀 t.col / `t`.col → col
        return unquote(stripTablePrefix(value));
    }

    private static String stripTablePrefix(String col) {
        int dot = col.lastIndexOf('.');
        // Keeps the text after the last dot, so `t`.`name` becomes `name` and then name after
        // unquote; a trailing dot leaves the value unchanged.
        return (dot >= 0 && dot < col.length() - 1) ? col.substring(dot + 1) : col;
    }

    private static String unquote(String s) {
        // Null and strings shorter than two characters are returned as given.
        if (s == null || s.length() < 2) {
            return s;
        }
        char first = s.charAt(0);
        char last = s.charAt(s.length() - 1);
        // Removes one pair of matching double quotes, backticks or square brackets; mismatched
        // delimiters are kept.
        if ((first == '"' && last == '"') || (first == '`' && last == '`')) {
            return s.substring(1, s.length() - 1);
        }
        if (first == '[' && last == ']') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
