/*
 * Validates a raw print-layout map for the receipt and invoice layouts and rebuilds it as a new
 * map that holds only recognised keys. normalizePrintConfig picks the paper and field whitelists
 * by kind, then hands each part to a helper. Offsets, backdrop density and tax rate go through
 * parseNumber with range checks and rounding; hand-entered fields go through sanitizeHandFields;
 * the detail source goes through sanitizeSourceBinding, which checks column names against the
 * report's analysis items. Malformed or out-of-range values raise RuntimeException with a
 * user-facing message, while unknown field names, roles or columns are dropped without error.
 * normalizePrintConfigOrNull wraps the strict path for saved data, and collectHandFields reads
 * filled values back out of a normalized result.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 打印版式配置的纯逻辑核心（无 IO、无状态）：校验并规整 printConfig。
 * 约束：版式/纸张白名单、字段名白名单、手填字段只准文字、来源列只能从报表的 columns 里挑。
 * {@link #normalizePrintConfig} 遇到非法值抛异常；{@link #normalizePrintConfigOrNull} 遇到非法值返回 null。
 */
public final class PrintTemplates {

    private PrintTemplates() {
    }

    /** 票据版式标识。 */
    public static final String RECEIPT_KIND = "receipt";
    /**
     * Tax invoice layout; it uses INVOICE_PAPERS and INVOICE_FIELDS, and its overlay is always
     * written as false.
     */
    public static final String INVOICE_KIND = "invoice";
    /** 普通数据报表打印版式标识。 */
    public static final String REPORT_KIND = "report";

    /** 票据版式允许的纸张（首个为缺省值）。 */
    public static final Set<String> RECEIPT_PAPERS = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("dot241", "dot241h", "dot241f", "a5l", "a4")));
    /**
     * Invoice papers; iteration follows declaration order, so inv240 is the default when paper is
     * blank.
     */
    public static final Set<String> INVOICE_PAPERS = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("inv240", "a5l", "a4")));

    /** 可保存的业务字段名白名单（白名单外的字段一律丢弃）。 */
    public static final Set<String> RECEIPT_FIELDS = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("org", "party", "handler", "hospital", "docName", "billNo", "name", "gender", "age", "dept",
                    "visitNo", "payType", "date", "payee", "maker", "checker", "remark")));
    /**
     * Invoice field keys; date, remark, payee, checker and maker also appear in the receipt
     * whitelist, so those keys survive either layout.
     */
    public static final Set<String> INVOICE_FIELDS = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("code", "no", "date", "check", "bName", "bTax", "bAddr", "bBank",
                    "sName", "sTax", "sAddr", "sBank", "remark", "payee", "checker", "maker")));

    /** 明细列的用途角色白名单（两种版式共用）。 */
    public static final Set<String> ITEM_COLUMN_ROLES = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("name", "spec", "unit", "qty", "price", "amount", "rate", "tax")));

    /** 单个业务字段值的最大长度（超长拒绝，不截断）。 */
    public static final int MAX_FIELD_CHARS = 80;
    /** 单个明细来源最多可选的列数。 */
    public static final int MAX_PICKED_COLUMNS = 7;
    /** 列名/项 key 的最大长度。 */
    public static final int MAX_COLUMN_NAME_LENGTH = 60;
    /**
     * Upper bound on source.itemKey; a longer key drops the whole source binding rather than
     * raising an error.
     */
    public static final int MAX_ITEM_KEY_LENGTH = 64;
    /** 打印偏移的上限（毫米）。 */
    public static final double MAX_OFFSET_MM = 30.0;

    /** 关键指标表专用的来源 key。 */
    public static final String KPI_ITEM_KEY = "_kpis";
    /** 关键指标表的固定列：指标 / 数值 / 统计口径。 */
    private static final List<String> KPI_COLUMNS = Arrays.asList("指标", "数值", "统计口径");

    /** 明细列槽位的「不映射」标记。 */
    public static final String NO_COLUMN = "-";

    /**
     * 文本里的 Unicode 控制字符：U+0000–U+001F（含 \r\n\t）、U+007F、
     * 行/段分隔符 U+2028/U+2029。手填字段里会被清洗成空格。
     */
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029]");

    /**
     * 校验并规整 printConfig。返回的形状：
     * <pre>
     * {
     *   kind, paper, offsetX, offsetY,            // 偏移单位毫米
     *   overlay,                                  // 仅票据版式可能为 true
     *   ghost,                                    // 底版显示浓度 0..100，缺省 30
     *   rate,                                     // 税率（%），缺省 13
     *   fields: { [字段key]: 文字 },              // 手填业务字段
     *   source?: {                                // 明细从哪个结果表的哪一列取值
     *     itemKey,                                // 指向 items 里某个分析项的 key，或 _kpis
     *     colMap: { [角色]: 列名 },               // 角色→列映射
     *     cols?: [ 列名, … ]                       // 手选的明细列
     *   }
     * }
     * </pre>
     * 未设置版式或普通报表版式返回 {@code null}（不配置打印）。未知版式/纸张及结构性错误抛异常。
     *
     * @param items 当前报表的分析项（用来校验 source.itemKey 存在且取值列来自它的 columns）。
     */
    public static Map<String, Object> normalizePrintConfig(Object raw, List<Map<String, Object>> items) {
        // In the strict path anything other than a map, null included, is a structural error.
        if (!(raw instanceof Map)) {
            throw new RuntimeException("打印版式设置格式不正确");
        }
        Map<?, ?> in = (Map<?, ?>) raw;
        // kind is compared after trimming and is case-sensitive, so "Receipt" is rejected as
        // unsupported.
        String kind = trimToString(in.get("kind"));
        if (kind.isEmpty() || REPORT_KIND.equals(kind)) {
            // 未设置版式或普通报表版式：不配置打印。
            return null;
        }
        boolean receipt = RECEIPT_KIND.equals(kind);
        if (!receipt && !INVOICE_KIND.equals(kind)) {
            // The echoed value is cut to 20 characters plus an ellipsis, which keeps the message
            // short.
            throw new RuntimeException("不支持的打印版式：" + truncate(kind, 20));
        }
        Set<String> papers = receipt ? RECEIPT_PAPERS : INVOICE_PAPERS;
        String paper = trimToString(in.get("paper"));
        if (paper.isEmpty()) {
            paper = papers.iterator().next(); // 缺省取版式的首个（票据 241、发票 240）
        }
        // A non-blank paper must match a whitelisted name exactly, after trimming.
        if (!papers.contains(paper)) {
            throw new RuntimeException("该版式不支持的纸张：" + truncate(paper, 20));
        }
        // The result is built fresh, so unknown top-level keys in the input never reach it and its
        // key order is fixed.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("kind", kind);
        out.put("paper", paper);
        out.put("offsetX", parseOffsetMm(in.get("offsetX"), "横向偏移"));
        out.put("offsetY", parseOffsetMm(in.get("offsetY"), "纵向偏移"));
        // 套印叠加开关：仅票据版式可为 true。
        out.put("overlay", receipt && isTrue(in.get("overlay")));
        // ghost and rate are always present in the result; they default to 30 and 13 when missing
        // or blank.
        out.put("ghost", parseBackdropDensity(in.get("ghost")));
        out.put("rate", parseTaxRate(in.get("rate")));
        // fields is always present, possibly empty, and its whitelist follows the kind.
        out.put("fields", sanitizeHandFields(in.get("fields"), receipt ? RECEIPT_FIELDS : INVOICE_FIELDS));
        // A bad or unmatched source does not fail the whole config: the helper returns null and
        // the key is left out.
        Map<String, Object> src = sanitizeSourceBinding(in.get("source"), items);
        if (src != null) {
            out.put("source", src);
        }
        return out;
    }

    /**
     * 打印配置里填了值的业务字段的值列表。
     * tpl 为 null 或没填任何字段时返回空列表。
     */
    public static List<String> collectHandFields(Map<String, Object> tpl) {
        // Values follow the fields map's iteration order; a normalized result keeps the input
        // map's order because it is rebuilt as a LinkedHashMap.
        List<String> r = new ArrayList<String>();
        if (tpl == null || !(tpl.get("fields") instanceof Map)) {
            return r;
        }
        for (Object v : ((Map<?, ?>) tpl.get("fields")).values()) {
            // A number becomes its text, e.g. Integer 12 becomes "12"; null and empty values are
            // skipped.
            if (v != null && !String.valueOf(v).isEmpty()) {
                r.add(String.valueOf(v));
            }
        }
        return r;
    }

    /**
     * 宽松版的规整：非 Map 或校验不通过时返回 {@code null}（= 不配置打印），不抛异常。
     */
    public static Map<String, Object> normalizePrintConfigOrNull(Object saved, List<Map<String, Object>> items) {
        if (!(saved instanceof Map)) {
            return null;
        }
        try {
            // Every validation error, whether format or range, becomes null, so a bad saved config
            // turns printing off instead of failing the caller.
            return normalizePrintConfig(saved, items);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Keeps whitelisted keys whose values are strings or numbers, cleaned to single-line text, and
     * omits values that end up empty. A null raw value gives an empty map; a non-map raw value or
     * a non-text value throws.
     */
    private static Map<String, Object> sanitizeHandFields(Object raw, Set<String> allow) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (raw == null) {
            return out;
        }
        if (!(raw instanceof Map)) {
            throw new RuntimeException("打印版式的手填字段格式不正确");
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
            // Keys are compared through String.valueOf, so a non-string key survives only if its
            // text form is whitelisted.
            String k = String.valueOf(e.getKey());
            if (!allow.contains(k)) {
                continue; // 白名单外静默丢弃
            }
            Object v = e.getValue();
            // 只接受文字或数字
            if (v != null && !(v instanceof String) && !(v instanceof Number)) {
                throw new RuntimeException("打印版式的手填字段只能是文字");
            }
            // A null value becomes empty and is dropped below; a number is kept as its decimal
            // text.
            String s = v == null ? "" : String.valueOf(v);
            // 原始长度先卡一道，避免对超长输入跑正则
            if (s.length() > MAX_FIELD_CHARS * 4) {
                throw new RuntimeException("打印版式的手填字段不能超过 " + MAX_FIELD_CHARS + " 个字");
            }
            // 控制字符压成空格、连续空格合并
            s = CONTROL_CHARS.matcher(s).replaceAll(" ").replaceAll(" {2,}", " ").trim();
            // The 80-character limit applies after cleaning, while the raw check above allows up
            // to 4 * 80 = 320; e.g. an 85-character value whose excess is one run of six spaces
            // collapses by five to 80 and is accepted.
            if (s.length() > MAX_FIELD_CHARS) {
                throw new RuntimeException("打印版式的手填字段不能超过 " + MAX_FIELD_CHARS + " 个字");
            }
            if (!s.isEmpty()) {
                out.put(k, s);
            }
        }
        return out;
    }

    /** 明细来源绑定：itemKey 必须指向现有的一个可取值图表；列名必须真的在那张表的列里。 */
    private static Map<String, Object> sanitizeSourceBinding(Object raw, List<Map<String, Object>> items) {
        // A missing or non-map source means no binding; this path returns null instead of
        // throwing, as do the key checks that follow.
        if (!(raw instanceof Map)) {
            return null;
        }
        Map<?, ?> in = (Map<?, ?>) raw;
        String key = trimToString(in.get("itemKey"));
        if (key.isEmpty() || key.length() > MAX_ITEM_KEY_LENGTH) {
            return null;
        }
        List<String> cols;
        if (KPI_ITEM_KEY.equals(key)) {
            // 关键指标表没有对应的分析项，列集合就是固定的三列。
            cols = KPI_COLUMNS;
        } else {
            Map<String, Object> item = null;
            // Searches for the first item whose key text equals itemKey; a null items list counts
            // as empty, so every non-KPI key then fails to match.
            for (Map<String, Object> it : (items == null ? new ArrayList<Map<String, Object>>() : items)) {
                if (key.equals(String.valueOf(it.get("key")))) {
                    item = it;
                    break;
                }
            }
            // Text and KPI items cause the binding to be dropped.
            if (item == null || "text".equals(item.get("kind")) || "kpi".equals(item.get("kind"))) {
                return null;
            }
            // A missing or non-list columns value leaves an empty column list, so only the
            // NO_COLUMN marker can then be mapped.
            cols = item.get("columns") instanceof List
                    ? (List<String>) item.get("columns") : new ArrayList<String>();
        }
        Map<String, Object> colMap = new LinkedHashMap<String, Object>();
        if (in.get("colMap") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) in.get("colMap")).entrySet()) {
                String role = String.valueOf(e.getKey());
                String col = e.getValue() == null ? "" : String.valueOf(e.getValue());
                // A role is kept only if it is whitelisted and its column is non-empty, at most 60
                // characters, and either NO_COLUMN or an existing column; e.g. {qty: "Qty", foo:
                // "x"} keeps only qty, and only when Qty is a column of the item.
                if (ITEM_COLUMN_ROLES.contains(role) && !col.isEmpty() && col.length() <= MAX_COLUMN_NAME_LENGTH
                        && (NO_COLUMN.equals(col) || cols.contains(col))) {
                    colMap.put(role, col);
                }
            }
        }
        // A returned binding always has colMap, even when it is empty.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("itemKey", key);
        out.put("colMap", colMap);
        // 手选的明细列：须存在于所选结果表、去重、限额
        if (in.get("cols") instanceof List) {
            List<String> pick = new ArrayList<String>();
            for (Object c : (List<?>) in.get("cols")) {
                String col = c == null ? "" : String.valueOf(c);
                // Picks keep input order, skip duplicates and unknown names, and stop accepting
                // after 7; e.g. nine valid distinct names yield the first seven.
                if (!col.isEmpty() && col.length() <= MAX_COLUMN_NAME_LENGTH && cols.contains(col)
                        && !pick.contains(col) && pick.size() < MAX_PICKED_COLUMNS) {
                    pick.add(col);
                }
            }
            // An empty pick leaves cols out entirely.
            if (!pick.isEmpty()) {
                out.put("cols", pick);
            }
        }
        return out;
    }

    /**
     * Null or blank means no offset; otherwise the value must lie within ±30 mm and is rounded to
     * one decimal, e.g. 12.345 → 123.45 → 123 → 12.3. The range is checked before rounding, so
     * 30.04 is rejected.
     */
    private static double parseOffsetMm(Object v, String label) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return 0d;
        }
        double d = parseNumber(v, label);
        if (Math.abs(d) > MAX_OFFSET_MM) {
            throw new RuntimeException(label + "不能超过 ±" + (int) MAX_OFFSET_MM + " 毫米");
        }
        return Math.round(d * 10d) / 10d;
    }

    /** 底版显示浓度：取值 0..100；不填 = 默认 30。 */
    private static int parseBackdropDensity(Object v) {
        // A missing or blank value gives the default of 30.
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return 30;
        }
        double d = parseNumber(v, "底版显示浓度");
        if (d < 0 || d > 100) {
            throw new RuntimeException("底版显示浓度须在 0 到 100 之间");
        }
        // The accepted value is rounded to the nearest integer, e.g. 29.5 becomes 30.
        return (int) Math.round(d);
    }

    /**
     * 默认税率（%）：取值 0..100。不填 = 13。
     * 规整到两位小数后返回。
     */
    private static double parseTaxRate(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return 13d;
        }
        double d = parseNumber(v, "税率");
        if (d < 0 || d > 100) {
            throw new RuntimeException("税率须在 0 到 100 之间");
        }
        // Rounding to two decimals, e.g. 13.456 → 1345.6 → 1346 → 13.46.
        return Math.round(d * 100d) / 100d;
    }

    /**
     * Numbers are used as they are; anything else is parsed from its trimmed text. NaN and
     * infinities, given as numbers or as text such as "NaN" or "Infinity", produce the same "not a
     * valid number" error as unparsable text.
     */
    private static double parseNumber(Object v, String label) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new RuntimeException(label + "不是有效数字");
            }
            return d;
        }
        try {
            double d = Double.parseDouble(String.valueOf(v).trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new NumberFormatException();
            }
            return d;
        } catch (NumberFormatException e) {
            throw new RuntimeException(label + "不是有效数字");
        }
    }

    private static boolean isTrue(Object v) {
        // Accepts Boolean.TRUE or anything whose text is exactly "true"; "TRUE", "1" or "yes"
        // count as false.
        return Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v));
    }

    private static String trimToString(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * Used only for error messages: text longer than max keeps its first max characters plus an
     * ellipsis.
     */
    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
