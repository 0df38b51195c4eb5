/*
 * Cleans user-supplied analysis options and text blocks before they are stored or shown.
 * sanitizeOptions and describeInstruction work as a pair: the first reduces a raw options map to
 * known keys with whitelisted or capped values, and the second turns such a map into a readable
 * summary attached to the instruction. sanitizeText checks heading and paragraph content and
 * throws on bad input. fallbackIfUnsafe never throws; it replaces text that looks like SQL or a
 * Java stack trace with a fallback the caller supplies. All methods share precompiled patterns and
 * a time-grain label table that the static block fills once.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 报表分析助手的纯逻辑核心（无 IO、无状态）：分析配置输入的清洗/规整/人话描述，
 * 以及「小标题 / 说明文字」两种文字内容的清洗。
 */
public final class ReportText {

    /**
     * Limits in characters: filter 100, metric and dimension names 40; topN is capped at 50.
     */
    public static final int MAX_DESCRIPTION_LENGTH = 500;
    public static final int MAX_FILTER_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 40;
    public static final int MAX_TOP_N = 50;
    /** 说明文字上限。 */
    public static final int MAX_PARAGRAPH_LENGTH = 1000;
    /** 小标题上限。 */
    public static final int MAX_HEADING_LENGTH = 60;

    /** 文字类型：小标题 / 说明文字。 */
    public static final String HEADING_KIND = "heading";
    public static final String PARAGRAPH_KIND = "paragraph";

    /**
     * Maps each accepted timeGrain value to its label; its keys also serve as the whitelist in
     * sanitizeOptions.
     */
    private static final Map<String, String> TIME_GRAIN_LABELS = new LinkedHashMap<>();
    private static final Set<String> SORT_ORDERS = Set.of("asc", "desc");
    /**
     * 代码/标记字符黑名单：{@code `}、{@code \}、{@code {}、{@code }}、{@code ;}，清洗时替换成空格。
     */
    private static final Pattern FORBIDDEN_CHARS = Pattern.compile("[`\\\\{};]");
    /**
     * Matches a single control character, including NEL and the Unicode line and paragraph
     * separators. sanitizeText tests it one character at a time, and cleanField replaces each
     * match with a space.
     */
    private static final Pattern CONTROL_CHARS_PATTERN =
            Pattern.compile("[\\p{Cntrl}\\u0085\\u2028\\u2029]");
    /**
     * Two or more whitespace characters of any kind, collapsed to one space where it is used.
     */
    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s{2,}");

    /**
     * Case-insensitive and dot-all, so "select … from" matches across lines; the bare alternative
     * exception matches as a substring anywhere, e.g. inside NullPointerException.
     */
    private static final Pattern SUSPICIOUS_TEXT_PATTERN = Pattern.compile(
            "(?is)("
                    + "\\bselect\\b.+\\bfrom\\b|"
                    + "\\binsert\\s+into\\b|"
                    + "\\bupdate\\b.+\\bset\\b|"
                    + "\\bdelete\\s+from\\b|"
                    + "\\bsqlstate\\b|"
                    + "\\bjdbc\\b|"
                    + "exception|"
                    + "\\bat\\s+[\\w.$]+\\(|"
                    + "\\bjava\\.|"
                    + "\\borg\\.\\w+|"
                    + "\\bnull\\s*pointer"
                    + ")"
    );

    static {
        TIME_GRAIN_LABELS.put("day", "日");
        TIME_GRAIN_LABELS.put("week", "周");
        TIME_GRAIN_LABELS.put("month", "月");
        TIME_GRAIN_LABELS.put("quarter", "季度");
        TIME_GRAIN_LABELS.put("year", "年");
    }

    private ReportText() {
    }

    /**
     * 清洗一份「分析配置」输入：非法的 timeGrain / topN ≤ 0 / 非法 sort 直接丢弃；
     * 筛选条件超长时抛异常。
     */
    public static Map<String, Object> sanitizeOptions(Map<?, ?> options) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (options == null) {
            return out;
        }

        // After cleaning, metric and dimension are cut to 40 characters rather than rejected.
        String metric = cleanField(options.get("metric"), MAX_NAME_LENGTH);
        if (!metric.isEmpty()) {
            out.put("metric", metric);
        }
        String dimension = cleanField(options.get("dimension"), MAX_NAME_LENGTH);
        if (!dimension.isEmpty()) {
            out.put("dimension", dimension);
        }

        String grain = stringOrEmpty(options.get("timeGrain")).trim();
        if (TIME_GRAIN_LABELS.containsKey(grain)) {
            out.put("timeGrain", grain);
        }

        // Numeric input is truncated by intValue, so 3.9 becomes 3, while the string "3.9" fails
        // to parse and drops topN; positive values above 50 become 50, e.g. 80 → 50.
        Integer topN = toIntOrNull(options.get("topN"));
        if (topN != null && topN > 0) {
            out.put("topN", Math.min(MAX_TOP_N, topN));
        }

        // Only an exact lowercase match is kept; "DESC" is dropped.
        String sort = stringOrEmpty(options.get("sort")).trim();
        if (SORT_ORDERS.contains(sort)) {
            out.put("sort", sort);
        }

        // The filter is cleaned with no cap, so an over-long value is rejected rather than cut.
        String filter = cleanField(options.get("filter"), Integer.MAX_VALUE);
        if (filter.length() > MAX_FILTER_LENGTH) {
            throw new RuntimeException("筛选条件不能超过 " + MAX_FILTER_LENGTH + " 个字");
        }
        if (!filter.isEmpty()) {
            out.put("filter", filter);
        }

        return out;
    }

    /** 把「指令 + 分析配置」合成一段用户可读的人话。 */
    public static String describeInstruction(String instruction, Map<String, Object> options) {
        // E.g. instruction "Sales" with metric "Amount" and topN 5 gives "Sales（指标：Amount；只看前 5
        // 名）"; a blank instruction leaves only the joined parts, without brackets.
        String base = instruction == null ? "" : instruction.trim();
        StringBuilder sb = new StringBuilder();
        if (options != null) {
            appendPart(sb, options.get("metric") == null ? null
                    : "指标：" + options.get("metric"));
            appendPart(sb, options.get("dimension") == null ? null
                    : "按「" + options.get("dimension") + "」分组");
            if (options.get("timeGrain") != null) {
                appendPart(sb, "时间粒度：按" + TIME_GRAIN_LABELS.get(String.valueOf(options.get("timeGrain"))));
            }
            if (options.get("topN") != null) {
                appendPart(sb, "只看前 " + options.get("topN") + " 名");
            }
            if (options.get("sort") != null) {
                // Any value other than asc reads as high-to-low; sanitized options carry only asc
                // or desc.
                appendPart(sb, "asc".equals(options.get("sort")) ? "按数值从低到高排序" : "按数值从高到低排序");
            }
            if (options.get("filter") != null) {
                appendPart(sb, "筛选条件：" + options.get("filter"));
            }
        }
        if (sb.length() == 0) {
            return base;
        }
        return base.isEmpty() ? sb.toString() : base + "（" + sb + "）";
    }

    /**
     * Parts are joined with the full-width semicolon, and null parts are skipped without adding a
     * separator.
     */
    private static void appendPart(StringBuilder sb, String part) {
        if (part == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("；");
        }
        sb.append(part);
    }

    /**
     * 清洗一段「小标题 / 说明文字」的文字内容。
     * <p>
     * 净化：控制字符（含 NEL(U+0085) / 行段分隔 U+2028/U+2029）一律剥离；制表符折成空格；
     * 小标题的换行折成空格并合并连续空白，说明文字保留换行、把三个以上连续换行压成两个。
     * 非法 kind、空值、长度超限 → 抛 RuntimeException。
     *
     * @param textKind {@link #HEADING_KIND} 或 {@link #PARAGRAPH_KIND}
     */
    public static String sanitizeText(String textKind, Object raw) {
        boolean heading = HEADING_KIND.equals(textKind);
        if (!heading && !PARAGRAPH_KIND.equals(textKind)) {
            throw new RuntimeException("不支持的文字类型");
        }
        String t = raw == null ? "" : String.valueOf(raw);
        // Headings allow 60 characters and paragraphs 1000, so the raw pre-check rejects anything
        // over 240 or 4000.
        int max = heading ? MAX_HEADING_LENGTH : MAX_PARAGRAPH_LENGTH;
        // 先卡原始长度再做正则，避免对超长输入跑正则
        if (t.length() > max * 4) {
            throw new RuntimeException((heading ? "小标题" : "说明文字") + "不能超过 " + max + " 个字");
        }
        // 规范化换行：\r\n 与 \r 统一成 \n
        t = t.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(t.length());
        // In paragraphs newlines are kept; tabs, and newlines in headings, become spaces; other
        // control characters are dropped. E.g. heading "A\tB\n\nC" becomes "A B  C", then "A B C"
        // after the whitespace collapse.
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\n' && !heading) {
                sb.append(c);
            } else if (c == '\t' || c == '\n') {
                sb.append(' ');
            } else if (!CONTROL_CHARS_PATTERN.matcher(String.valueOf(c)).matches()) {
                sb.append(c);
            }
        }
        // Trimming also removes leading and trailing newlines from paragraphs.
        String out = sb.toString().trim();
        if (heading) {
            out = WHITESPACE_RUN.matcher(out).replaceAll(" ");
        } else {
            // E.g. "a\n\n\n\nb" becomes "a\n\nb", which keeps at most one blank line; runs of
            // spaces inside paragraphs are left as they are.
            out = out.replaceAll("\n{3,}", "\n\n");
        }
        if (out.isEmpty()) {
            throw new RuntimeException("文字内容不能为空");
        }
        // The limit is checked on the cleaned text, so dropped control characters don't count
        // toward it.
        if (out.length() > max) {
            throw new RuntimeException((heading ? "小标题" : "说明文字") + "不能超过 " + max + " 个字");
        }
        return out;
    }

    /**
     * 文字为空或像数据库语句/异常堆栈残片时，退回 {@code fallback}（不抛错）；
     * 否则返回去掉首尾空白、最多 200 字的文字。
     */
    public static String fallbackIfUnsafe(String raw, String fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        // The pattern runs on the raw text; e.g. "select name from t" matches and the fallback is
        // returned.
        if (!SUSPICIOUS_TEXT_PATTERN.matcher(raw).find()) {
            String t = raw.trim();
            // 长度封顶
            return t.length() > 200 ? t.substring(0, 200) : t;
        }
        return fallback;
    }

    private static String cleanField(Object v, int max) {
        if (v == null) {
            return "";
        }
        // Control and forbidden characters become spaces, then runs collapse, e.g. "a;{b}" → "a  b
        // " → "a b".
        String t = CONTROL_CHARS_PATTERN.matcher(String.valueOf(v)).replaceAll(" ");
        t = FORBIDDEN_CHARS.matcher(t).replaceAll(" ");
        t = WHITESPACE_RUN.matcher(t.trim()).replaceAll(" ").trim();
        // A cut can end on a space, which the second trim removes.
        return t.length() > max ? t.substring(0, max).trim() : t;
    }

    private static Integer toIntOrNull(Object v) {
        if (v instanceof Number) {
            // intValue drops any fractional part of a numeric input.
            return ((Number) v).intValue();
        }
        if (v == null) {
            return null;
        }
        try {
            // The text is trimmed before parsing, so " 7 " gives 7; a decimal or non-numeric
            // string gives null.
            return Integer.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String stringOrEmpty(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
