/*
 * Parses and applies table-name rules that are typed as free text. parseRules splits the text into
 * lines, drops blank and '#' lines, splits each line on commas, semicolons or whitespace,
 * validates each rule, and removes duplicates without regard to case while keeping the first
 * spelling. parseRulesLenient falls back to a plain split when validation fails. matchesRule and
 * matchesAnyRule then test a table name against the resulting list.
 */
package org.jeecg.modules.chat2bi.datasource.guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 表规则解析/校验/匹配（纯函数）：
 * <ul>
 *   <li>{@code aEx_}（末尾下划线）= 前缀：aEx_xx、aEx_aa 全中，aEx/aExcel 不中</li>
 *   <li>{@code aEx*}（星号结尾）   = 前缀匹配，* 只能写在末尾</li>
 *   <li>{@code aEx}（无 _ 无 *）   = 精确表</li>
 *   <li>{@code *aEx}（开头星号）不支持，解析期报错</li>
 * </ul>
 * 匹配大小写不敏感。
 */
public final class TableRules {

    public static final int MAX_RULE_LENGTH = 100;
    public static final int MAX_RULE_COUNT = 100;
    /** 规则主体（去掉末尾 * 后）允许的字符 */
    private static final Pattern VALID_RULE_PATTERN = Pattern.compile("^[A-Za-z0-9_$.\\-\\u4e00-\\u9fa5]+$");
    /** 拆分分隔符：逗号（半/全角）、分号（半/全角）、任意空白 */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\s,，;；]+");

    private TableRules() {
    }

    /**
     * 拆分 + 归一（trim / 忽略大小写去重；空条目、# 注释行丢弃），保持原顺序。
     * 非法规则（含非法字符、开头星号、过长、过多等）抛 IllegalArgumentException。
     */
    public static List<String> parseRules(String text) {
        Set<String> seen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return out;
        }
        for (String line : text.split("\\r?\\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            for (String r : SEPARATOR_PATTERN.split(l)) {
                if (r.isEmpty()) {
                    continue;
                }
                // Length is checked on the raw rule, including any trailing '*', before the star
                // is stripped.
                if (r.length() > MAX_RULE_LENGTH) {
                    throw new IllegalArgumentException("规则太长（最多 " + MAX_RULE_LENGTH + " 个字符）：" + truncate(r));
                }
                String body = r.endsWith("*") ? r.substring(0, r.length() - 1) : r;
                // A lone "*" reaches this check with an empty body and is rejected.
                if (body.isEmpty()) {
                    throw new IllegalArgumentException("规则「" + r + "」会排除全部表，请写出表名或前缀，如 test_*");
                }
                // '*' is allowed only as the final character: "*aEx" leaves '*' in the body and
                // fails this pattern.
                if (!VALID_RULE_PATTERN.matcher(body).matches()) {
                    throw new IllegalArgumentException("规则「" + truncate(r) + "」不合法：只支持表名或前缀（字母、数字、下划线），* 只能写在末尾");
                }
                // Duplicates are detected after lower-casing, so "Ab_" after "ab_" is skipped and
                // the first spelling is kept.
                if (seen.add(r.toLowerCase(Locale.ROOT))) {
                    out.add(r);
                    // The size is checked after adding, so the 101st distinct rule throws. Skipped
                    // duplicates do not count.
                    if (out.size() > MAX_RULE_COUNT) {
                        throw new IllegalArgumentException("规则最多 " + MAX_RULE_COUNT + " 条");
                    }
                }
            }
        }
        return out;
    }

    /**
     * 容错解析：严格解析失败时不再校验，按分隔符拆分整段文本，
     * 保留非空、非 # 开头且不超长的条目。
     */
    public static List<String> parseRulesLenient(String text) {
        try {
            return parseRules(text);
        } catch (IllegalArgumentException e) {
            List<String> out = new ArrayList<>();
            if (text != null) {
                // The fallback splits the whole text at once and only drops tokens that themselves
                // start with '#'. It also does not remove duplicates, so for "# note foo" the
                // tokens "note" and "foo" are kept.
                for (String r : SEPARATOR_PATTERN.split(text.trim())) {
                    if (!r.isEmpty() && !r.startsWith("#") && r.length() <= MAX_RULE_LENGTH) {
                        out.add(r);
                    }
                }
            }
            return out;
        }
    }

    public static String joinRules(List<String> rules) {
        return rules == null ? "" : String.join("\n", rules);
    }

    /** table 是否命中 rule（大小写不敏感）：aEx_ / aEx* 前缀；无 _ 无 * 精确。 */
    public static boolean matchesRule(String table, String rule) {
        if (table == null || rule == null) {
            return false;
        }
        String t = table.trim().toLowerCase(Locale.ROOT);
        String r = rule.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty() || r.isEmpty()) {
            return false;
        }
        // The star test comes first, so "a_*" is a plain prefix "a_". A bare "*" has an empty
        // prefix and matches nothing.
        if (r.endsWith("*")) {
            String prefix = r.substring(0, r.length() - 1);
            return !prefix.isEmpty() && t.startsWith(prefix);
        }
        if (r.endsWith("_")) {
            // With an underscore rule, "aex_" matches "aex_xx" but not "aexcel". A star rule
            // "aex*" matches both.
            return t.startsWith(r);
        }
        return t.equals(r);
    }

    /** table 是否命中 rules 中任一条（规则为空 → false）。 */
    public static boolean matchesAnyRule(String table, Collection<String> rules) {
        if (rules == null || rules.isEmpty()) {
            return false;
        }
        for (String r : rules) {
            if (matchesRule(table, r)) {
                return true;
            }
        }
        return false;
    }

    private static String truncate(String s) {
        // Long rules are cut to 30 characters plus an ellipsis in error messages.
        return s.length() > 30 ? s.substring(0, 30) + "…" : s;
    }
}
