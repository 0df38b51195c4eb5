/*
 * Validates and normalizes the filter conditions of one report analysis item against that item's
 * result columns. buildFilters first decides which columns are numeric or date-like. It takes
 * these types from the preview rows through detectColumns and from the type flags carried on a
 * previous filter list. It then checks each incoming condition's column, column permission,
 * operator and values, throwing SqlGuard.GuardException at the first invalid one. Valid conditions
 * come out as new ordered maps with cleaned values and num/dt flags, and conditions with no usable
 * value are dropped; collectFilterValues flattens that output back into a plain value list.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.common.Chat2biSqlFilterUtil;

/**
 * 战报分析项的筛选条件构造。
 *
 * 1. 根据预览 rows 判定每个列是否全为数字 / 日期。
 * 2. 数字字段不支持"包含/不包含"——字符串包含语义只适用于文本列。
 * 3. 字段、运算符、值按白名单校验，非法条件抛出异常。
 */
public final class FilterBuilder {

    /** 单个分析项最多允许的筛选条件数。 */
    public static final int MAX_FILTERS = 10;
    /** 单个筛选值的最大保留长度。 */
    public static final int MAX_VALUE_LENGTH = 200;
    /** 单个 in 集合的最大元素数。 */
    public static final int MAX_IN_VALUES = 100;

    // 匹配常见的日期/时间字符串：yyyy-MM-dd / yyyy/M/d，可带 HH:mm(:ss)(.SSS)，日期与时间之间为空格或 T。
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "^\\d{4}[-/]\\d{1,2}([-/]\\d{1,2})?([ T]\\d{1,2}:\\d{2}(:\\d{2})?(\\.\\d+)?)?$");
    // 带前导 0 的编号类（"007"）不应被当作数字字段，否则按数值比较会丢失前导 0。
    private static final Pattern LEADING_ZERO_PATTERN = Pattern.compile("^[+-]?0\\d");

    private FilterBuilder() {
    }

    private static String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Each control character becomes a space, the text is trimmed, then at most the first 200
     * characters are kept; null becomes the empty string, which callers treat as "no value".
     */
    private static String cleanValue(Object value) {
        String s = toText(value).replaceAll("[\\p{Cntrl}]", " ").trim();
        return s.length() > MAX_VALUE_LENGTH ? s.substring(0, MAX_VALUE_LENGTH) : s;
    }

    /**
     * 返回"全部非空值可解析为数字且无前导 0"的列名集合。
     *
     * @param columns 结果集列名（与 rows 下标对齐）
     * @param rows    预览行
     * @return 全数字的列名集合（保留原 columns 顺序）
     */
    public static Set<String> detectNumericColumns(List<String> columns, List<List<String>> rows) {
        return detectColumns(columns, rows, true);
    }

    /**
     * 返回"全部值可解析为日期/时间字符串"的列名集合。
     *
     * @param columns 结果集列名（与 rows 下标对齐）
     * @param rows    预览行
     * @return 全日期的列名集合（保留原 columns 顺序）
     */
    public static Set<String> detectDateColumns(List<String> columns, List<List<String>> rows) {
        return detectColumns(columns, rows, false);
    }

    // 按"列内所有非空值"判定一类字段；列内无非空值时不计入，columns 或 rows 为 null 时返回空集合。
    private static Set<String> detectColumns(List<String> columns, List<List<String>> rows, boolean numeric) {
        Set<String> out = new LinkedHashSet<>();
        if (columns == null || rows == null) {
            return out;
        }
        for (int i = 0; i < columns.size(); i++) {
            boolean all = true;
            boolean any = false;
            for (List<String> r : rows) {
                // Null rows, rows shorter than the column list and null cells all count as empty
                // and are skipped, so ragged rows are judged only on the cells they have.
                String v = r == null || r.size() <= i || r.get(i) == null ? "" : r.get(i).trim();
                if (v.isEmpty()) {
                    continue;
                }
                any = true;
                boolean hit;
                if (numeric) {
                    // The leading-zero pattern needs a digit right after the 0, so "-0.5" is not
                    // rejected by it while "007" or "+01" are, and one such cell makes the whole
                    // column non-numeric.
                    hit = Chat2biSqlFilterUtil.isNumber(v) && !LEADING_ZERO_PATTERN.matcher(v).find();
                } else {
                    // matches() requires the whole trimmed value to fit the pattern, so a date
                    // followed by a zone suffix or extra text fails.
                    hit = DATE_PATTERN.matcher(v).matches();
                }
                if (!hit) {
                    all = false;
                    break;
                }
            }
            // A column needs at least one non-empty cell and no failing cell, so an all-empty
            // column lands in neither set.
            if (all && any) {
                out.add(columns.get(i));
            }
        }
        return out;
    }

    // 把 filters 原始值展开成 Map 列表（null 当空；已提供却不是数组视为格式错误，非 Map 元素跳过）。
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toFilterMaps(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        // A non-list value is rejected while null is accepted; inside a list, elements that are
        // not Maps are skipped, so later counts exclude them.
        if (!(raw instanceof List)) {
            throw new SqlGuard.GuardException("筛选条件格式不正确");
        }
        for (Object o : (List<Object>) raw) {
            if (o instanceof Map) {
                out.add((Map<String, Object>) o);
            }
        }
        return out;
    }

    // 收集 prev 中带 num/dt 类型标记的列名。
    private static Set<String> collectFlaggedColumns(Object prev, String flag) {
        Set<String> out = new LinkedHashSet<>();
        // toFilterMaps throws on a non-list prev, and that case yields an empty set instead of
        // failing the caller.
        try {
            for (Map<String, Object> f : toFilterMaps(prev)) {
                // Only the exact Boolean TRUE counts; a string "true" or a missing key leaves the
                // column unflagged.
                if (Boolean.TRUE.equals(f.get(flag)) && !toText(f.get("col")).isEmpty()) {
                    out.add(toText(f.get("col")));
                }
            }
        } catch (RuntimeException ignored) {
            // prev 格式错误时降级为空集合
        }
        return out;
    }

    // 运算符中文标签（供数值字段使用"包含/不包含"时给出可读提示）。
    private static String opLabel(String op) {
        // buildFilters calls this only for like and notlike, so only the first branch is reached
        // from there.
        switch (op) {
            case "like":
            case "notlike":
                return "包含";
            case "gt":
            case "ge":
            case "lt":
            case "le":
            case "between":
                return "大小比较";
            default:
                return "该运算符";
        }
    }

    /**
     * 归一化前端 / LLM 给的 filters 原始结构。
     *
     * @param raw       原始 filters（List&lt;Map&gt;，键 col/op/val/val2/vals），可为 null
     * @param columns   结果集列名
     * @param rows      预览行（用于判定数字/日期列，可为空）
     * @param prev      前一份 filters，用于沿用其 num/dt 类型标记，可为 null
     * @param restricted 受列权限保护的列名集合，命中的列禁止用作筛选。可为 null
     * @return 归一化后的 filters 列表；非法条件抛出 GuardException
     */
    public static List<Map<String, Object>> buildFilters(Object raw, List<String> columns, List<List<String>> rows,
                                                         Object prev, Set<String> restricted) {
        List<Map<String, Object>> in = toFilterMaps(raw);
        // The limit counts the Map elements of raw before empty conditions are dropped, so eleven
        // conditions fail even if some would later be discarded.
        if (in.size() > MAX_FILTERS) {
            throw new SqlGuard.GuardException("一个分析项最多 " + MAX_FILTERS + " 个筛选条件");
        }
        Set<String> nums = detectNumericColumns(columns, rows);
        Set<String> dts = detectDateColumns(columns, rows);
        // 有预览数据时，prev 中出现的列以 prev 的类型标记为准；
        // 无预览数据时把 prev 的类型标记并入两个类型集合。
        if (rows != null && !rows.isEmpty()) {
            // With preview rows, every column named in prev has its detected type replaced by
            // prev's flags. For example, if detection marks "amount" numeric but prev lists
            // "amount" without num=true, it ends up non-numeric. Columns not named in prev keep
            // the detected type.
            Set<String> prevCols = new LinkedHashSet<>();
            try {
                for (Map<String, Object> pf : toFilterMaps(prev)) {
                    prevCols.add(toText(pf.get("col")));
                }
            } catch (RuntimeException ignored) {
                // prev 格式错误时忽略
            }
            Set<String> pn = collectFlaggedColumns(prev, "num");
            Set<String> pd = collectFlaggedColumns(prev, "dt");
            for (String pc : prevCols) {
                nums.remove(pc);
                dts.remove(pc);
                if (pn.contains(pc)) {
                    nums.add(pc);
                }
                if (pd.contains(pc)) {
                    dts.add(pc);
                }
            }
        } else {
            // Without rows, detection yields two empty sets, so prev's flags are the only type
            // source here.
            nums.addAll(collectFlaggedColumns(prev, "num"));
            dts.addAll(collectFlaggedColumns(prev, "dt"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : in) {
            String col = toText(f.get("col"));
            // The column must equal a result column name exactly, with no trimming; a null columns
            // list rejects every condition.
            if (col.isEmpty() || columns == null || !columns.contains(col)) {
                // The echoed name is cleaned and stripped of 「 and 」 so it cannot break the
                // message's own quote brackets.
                throw new SqlGuard.GuardException("筛选字段「" + cleanValue(col).replace("「", "").replace("」", "")
                        + "」不在该分析项的结果列中");
            }
            if (restricted != null && restricted.contains(col)) {
                throw new SqlGuard.GuardException("字段「" + col + "」受列权限保护，不能用于筛选");
            }
            String op = toText(f.get("op")).trim();
            // The operator is trimmed but its case is left as given before the OPS check.
            if (!Chat2biSqlFilterUtil.OPS.contains(op)) {
                throw new SqlGuard.GuardException("不支持的筛选运算符");
            }
            boolean num = nums.contains(col);
            boolean dt = dts.contains(col);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("col", col);
            m.put("op", op);
            boolean keep;
            // empty/notempty take no value, so they are always kept and any val or vals in the
            // input is discarded.
            if ("empty".equals(op) || "notempty".equals(op)) {
                keep = true;
            } else if ("in".equals(op)) {
                // Values are cleaned, blanks are dropped and duplicates merged in first-seen
                // order; the 100-value limit is checked after merging, so a repeated value counts
                // once.
                Set<String> vals = new LinkedHashSet<>();
                Object vs = f.get("vals");
                if (vs instanceof List) {
                    for (Object o : (List<Object>) vs) {
                        String v = cleanValue(o);
                        if (!v.isEmpty()) {
                            vals.add(v);
                        }
                    }
                }
                if (vals.size() > MAX_IN_VALUES) {
                    throw new SqlGuard.GuardException("「属于」最多选择 " + MAX_IN_VALUES + " 个值");
                }
                // An in-condition whose vals is missing, not a list or all blank is dropped, not
                // rejected.
                keep = !vals.isEmpty();
                if (num) {
                    for (String v : vals) {
                        checkNumeric(col, v);
                    }
                }
                m.put("vals", new ArrayList<>(vals));
            } else {
                String v = cleanValue(f.get("val"));
                // val2 is read only for between; for any other operator a val2 in the input is
                // ignored.
                String v2 = "between".equals(op) ? cleanValue(f.get("val2")) : "";
                // 包含/不包含只适用于文本列。
                if (("like".equals(op) || "notlike".equals(op)) && num) {
                    throw new SqlGuard.GuardException("数值字段「" + col + "」不支持“" + opLabel(op) + "”，请改用等于或范围");
                }
                keep = !v.isEmpty() || !v2.isEmpty();
                // Both bounds are number-checked before between is rewritten, so the single bound
                // left after rewriting is already validated.
                if (num) {
                    if (!v.isEmpty()) {
                        checkNumeric(col, v);
                    }
                    if (!v2.isEmpty()) {
                        checkNumeric(col, v2);
                    }
                }
                // A half-open between becomes a one-sided comparison. val empty with val2 "100"
                // gives op le and val "100"; val "5" with val2 empty gives op ge and val "5". If
                // both are empty, the op stays between with no values, and keep is false.
                if ("between".equals(op)) {
                    if (v.isEmpty() && !v2.isEmpty()) {
                        m.put("op", "le");
                        v = v2;
                        v2 = "";
                    } else if (!v.isEmpty() && v2.isEmpty()) {
                        m.put("op", "ge");
                    }
                }
                if (!v.isEmpty()) {
                    m.put("val", v);
                }
                if (!v2.isEmpty()) {
                    m.put("val2", v2);
                }
            }
            // Dropped conditions have already passed the column, permission and operator checks,
            // so a bad column fails even when its value is empty.
            if (!keep) {
                continue;
            }
            // The flags are written onto each output map, so passing this output back as prev
            // carries the column types forward.
            if (num) {
                m.put("num", true);
            }
            if (dt) {
                m.put("dt", true);
            }
            out.add(m);
        }
        return out;
    }

    private static void checkNumeric(String col, String v) {
        // Only isNumber is applied here; the leading-zero rule from column detection plays no part
        // in value checks.
        if (!Chat2biSqlFilterUtil.isNumber(v)) {
            throw new SqlGuard.GuardException("「" + col + "」是数值字段，筛选值“" + cleanValue(v)
                    + "”不是有效的数字");
        }
    }

    /**
     * 归一化后的 filters 展开成值列表（val / val2 / vals 的所有成员），按出现顺序返回。
     */
    public static List<String> collectFilterValues(List<Map<String, Object>> filters) {
        List<String> out = new ArrayList<>();
        if (filters == null) {
            return out;
        }
        // For each filter, val comes before val2, then the vals members. Empty val and val2 are
        // skipped, while vals members are added as given, with nulls becoming empty strings.
        for (Map<String, Object> f : filters) {
            for (String k : new String[]{"val", "val2"}) {
                if (!toText(f.get(k)).isEmpty()) {
                    out.add(toText(f.get(k)));
                }
            }
            if (f.get("vals") instanceof List) {
                for (Object o : (List) f.get("vals")) {
                    out.add(toText(o));
                }
            }
        }
        return out;
    }
}
