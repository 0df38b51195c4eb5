/*
 * Normalizes a table's display settings (layout, colStyle, warn) from loose maps or Jackson JSON
 * into small ordered maps, with values clamped or whitelisted, or null when invalid. extractPatch
 * and extractLayout pass JSON through jsonToMap into the normalize methods. mergePatchInto does
 * the same from an already-parsed map and also checks column names against a list.
 * applyDisplayPatch merges such a patch into an item's "display" map, where a key present with a
 * null value means delete, and describePatch turns a patch into a short Chinese summary. Only
 * static constants are shared; there is no mutable state.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表格展示配置（display.layout / colStyle / warn）的纯工具：归一化规则、补丁抽取与合并。
 */
public final class TableDisplayConfig {

    /**
     * Layout type names accepted by normalizeLayout; any other "type" value makes the whole layout
     * invalid.
     */
    public static final String GROUP_TYPE = "group";
    public static final String CROSS_TYPE = "cross";
    public static final String COLUMNS_TYPE = "columns";

    /** display 配置支持的补丁字段（applyDisplayPatch 按它合并） */
    public static final String[] PATCH_KEYS = {"layout", "colStyle", "warn"};

    /**
     * Whitelists and caps: MAX_STYLE_COLS limits how many colStyle entries are kept, and MAX_ROWS
     * is the upper bound for the per-column "rows" of a columns layout.
     */
    private static final Set<String> COL_STYLES = Set.of("trend", "bar");
    private static final Set<String> WARN_OPS = Set.of("lt", "le", "gt", "ge");
    private static final int MAX_STYLE_COLS = 20;
    private static final int MAX_ROWS = 60;
    /**
     * In JSON this string marks a request to go back to a plain detail table; normalizeLayout does
     * not accept it as a type, so isDetailLayout checks for it separately.
     */
    public static final String DETAIL_LAYOUT = "detail";
    private static final Set<String> PCT_MODES = Set.of("none", "col", "row");

    /** 表格版式说明（提示词文本） */
    public static final String PROMPT_TEXT = "表格版式（只对 kind=table）：需求或参考图要的是分组报表（按某列分组、带小计）或交叉报表（行列交叉、透视、二维汇总表）时，该分析项加 \"layout\"：\n"
            + "   - 分组表 {\"type\":\"group\",\"dims\":1}：前 dims 列（1~2）逐级分组，其余列为明细，自动给出每组小计和总计；\n"
            + "   - 交叉表 {\"type\":\"cross\",\"dims\":1,\"colDims\":1,\"pct\":\"none|col|row\",\"heat\":false}：前 dims 列（1~2）为行维度，接着 colDims 列（1~2）为列维度（展开成表头），其余列为数值，自动给出行合计、列合计；需要占比时 pct 填 col（占该列总计）或 row（占该行合计），需要颜色深浅表示大小时 heat=true；\n"
            + "   - 用了 layout 时，question 必须写明输出列的先后顺序（如「按品类、子类、大区汇总销售额，输出列依次为：品类、子类、大区、销售额」），只按维度分组汇总，不要在 SQL 里算小计、合计行（系统会自动算），不要限定前 N 条；\n"
            + "   - 结果行数 = 各维度取值个数相乘，不能超过该数据域单个分析项的行数上限：维度取值多时选取值少的维度，或在问题里限定范围（如「订单金额前 10 的省份」「最近 4 个季度」）；交叉表的列维度取值不要超过 12 个；\n"
            + "   - 分栏 {\"type\":\"columns\",\"cols\":3,\"dir\":\"v\",\"rows\":0}：列少（2~5 列）、行多的清单（物料清单、人员名单、库存清单）分成 cols 栏（2~4）并排打印，dir 为 v 先列后行或 h 先行后列；rows 为每栏行数（0 为平均分到各栏），需求说每栏 N 行、排满往下排时填 N；\n"
            + "   - 普通明细表不加 layout。\n"
            + "   - 列样式（只对 kind=table，可与 layout 同时用）：\"colStyle\":{\"列名\":\"trend|bar\"}，trend 用于同比、环比、增长率等有正负的列（正数 ▲、负数 ▼），bar 用于占比、完成率等适合画条形的列；\n"
            + "   - 行标色（只对 kind=table）：\"warn\":{\"col\":\"列名\",\"op\":\"lt|le|gt|ge\",\"val\":数字,\"label\":\"低\"}，需求要标出低于 / 高于某个值的行（如「库存低于安全库存 10 的标出来」）时给出，label 为单元格前的标签（2 字内）；\n"
            + "   - colStyle、warn 里的列名必须与 question 要求输出的列名一致；标色、箭头、条形、分栏都由系统按这些设置展示，不要为此在 question 里加「标记」「是否低于」之类的输出列或判断。";

    private TableDisplayConfig() {
    }

    /**
     * 归一化版式配置：非法返回 null。columns 保留 cols / dir / rows。
     */
    public static Map<String, Object> normalizeLayout(Object val) {
        if (!(val instanceof Map)) {
            return null;
        }
        Map<?, ?> m = (Map<?, ?>) val;
        // A missing type becomes the string "null", which fails the check below, so the method
        // returns null.
        String type = String.valueOf(m.get("type"));
        if (!GROUP_TYPE.equals(type) && !CROSS_TYPE.equals(type) && !COLUMNS_TYPE.equals(type)) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type);
        if (COLUMNS_TYPE.equals(type)) {
            // A missing cols value defaults to 3 before clamping to 2..4, so 7 becomes 4 and an
            // unparsable value falls back to 2.
            out.put("cols", clampInt(m.get("cols") == null ? 3 : m.get("cols"), 2, 4));
            // dir = v：先列后行；h：先行后列
            out.put("dir", "h".equals(String.valueOf(m.get("dir"))) ? "h" : "v");
            // A missing rows value means 0. Any other value is clamped to 0..MAX_ROWS.
            int rows = m.get("rows") == null ? 0 : clampInt(m.get("rows"), 0, MAX_ROWS);
            // A non-zero row count is raised to at least 3, so rows=1 is stored as 3, while 0
            // stays 0 (spread evenly over the columns).
            out.put("rows", rows == 0 ? 0 : Math.max(3, rows));
            return out;
        }
        // dims is clamped to 1..2. A missing or unparsable value gives 1.
        out.put("dims", clampInt(m.get("dims"), 1, 2));
        if (CROSS_TYPE.equals(type)) {
            out.put("colDims", clampInt(m.get("colDims"), 1, 2));
            String pct = String.valueOf(m.get("pct"));
            // A missing or unknown pct (String.valueOf(null) is "null") falls back to "none".
            out.put("pct", PCT_MODES.contains(pct) ? pct : "none");
            out.put("heat", toBoolean(m.get("heat"), false));
        }
        // sub defaults to true and is set for group and cross layouts only, because the columns
        // branch has already returned.
        out.put("sub", toBoolean(m.get("sub"), true));
        return out;
    }

    /**
     * 归一化列样式：{列名:style}，列名须为合法列名（给了 allowedCols 时须在其内），style 须为 trend/bar。
     */
    public static Map<String, Object> normalizeColStyle(Object val, List<String> allowedCols) {
        if (!(val instanceof Map)) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) val).entrySet()) {
            String col = normalizeColumnName(e.getKey(), allowedCols);
            String style = String.valueOf(e.getValue());
            // A bad entry is skipped without rejecting the whole map. Once 20 names are kept,
            // further new names are dropped. If two keys normalize to the same name, the later one
            // wins.
            if (col == null || !COL_STYLES.contains(style) || out.size() >= MAX_STYLE_COLS) {
                continue;
            }
            out.put(col, style);
        }
        // An empty result is returned as null, so callers treat it as "no colStyle" and do not
        // store an empty map.
        return out.isEmpty() ? null : out;
    }

    /**
     * 归一化行标色规则：{col,op,val,label}，列须为合法列名（给了 allowedCols 时须在其内），op 须为 lt/le/gt/ge，val 须为有限数值。
     */
    public static Map<String, Object> normalizeWarn(Object val, List<String> allowedCols) {
        if (!(val instanceof Map)) {
            return null;
        }
        Map<?, ?> m = (Map<?, ?>) val;
        String col = normalizeColumnName(m.get("col"), allowedCols);
        String op = String.valueOf(m.get("op"));
        double num;
        try {
            // The value is parsed from its string form, so 10, 10.0 and "10" all work. A missing
            // value ("null") throws and gives null. parseDouble accepts "NaN" and "Infinity",
            // which is why the check below is needed.
            num = Double.parseDouble(String.valueOf(m.get("val")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (col == null || !WARN_OPS.contains(op) || Double.isNaN(num) || Double.isInfinite(num)) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("col", col);
        out.put("op", op);
        // 整数值存成 long，避免带 .0
        out.put("val", (num == Math.rint(num) && Math.abs(num) < 1e15) ? (Object) (long) num : (Object) num);
        // Anything between angle brackets and all control characters are stripped before trimming.
        String label = m.get("label") == null ? ""
                : String.valueOf(m.get("label")).replaceAll("<[^>]*>|\\p{Cntrl}", "").trim();
        if (!label.isEmpty()) {
            // The label is cut to 4 characters. An empty label is left out of the result entirely.
            out.put("label", label.length() > 4 ? label.substring(0, 4) : label);
        }
        return out;
    }

    /** 列名校验：去掉控制符后非空、长度 ≤ 60，若给了非空 allowedCols 则必须是其中之一 */
    private static String normalizeColumnName(Object val, List<String> allowedCols) {
        if (val == null) {
            return null;
        }
        // Control characters are removed before the trim, and the 60-character limit is checked on
        // the cleaned name.
        String col = String.valueOf(val).replaceAll("\\p{Cntrl}", "").trim();
        if (col.isEmpty() || col.length() > 60) {
            return null;
        }
        // A null or empty allowedCols accepts any name. extractPatch passes null, so names in JSON
        // patches are not checked against result columns there.
        return (allowedCols == null || allowedCols.isEmpty() || allowedCols.contains(col)) ? col : null;
    }

    /**
     * 从语义改查的 JSON 回传里抽出 display 补丁。layout 为合法对象时写入归一化结果，
     * 为字符串 "detail" 时写入 null（改回明细）。
     */
    public static Map<String, Object> extractPatch(JsonNode updInfo) {
        if (updInfo == null) {
            return null;
        }
        Map<String, Object> patch = new LinkedHashMap<>();
        // This is null when the JSON layout is missing, invalid, or the text "detail". In the
        // "detail" case the key is still written below with a null value.
        Map<String, Object> layout = extractLayout(updInfo);
        // layout 是 "detail" 字符串时以 null 放进 patch，合并时删除 layout
        if (layout != null || isDetailLayout(updInfo)) {
            patch.put("layout", layout);
        }
        // path() gives a missing node for an absent field. jsonToMap then returns null, the
        // normalize call returns null, and the key is left out.
        Map<String, Object> colStyle = normalizeColStyle(jsonToMap(updInfo.path("colStyle")), null);
        if (colStyle != null) {
            patch.put("colStyle", colStyle);
        }
        Map<String, Object> warn = normalizeWarn(jsonToMap(updInfo.path("warn")), null);
        if (warn != null) {
            patch.put("warn", warn);
        }
        // null means the JSON held no usable display change.
        return patch.isEmpty() ? null : patch;
    }

    /** 从 item 里取出 display 中可改的三个字段（未设置的为 null） */
    public static Map<String, Object> pickDisplay(Map<String, Object> item) {
        // All three keys are always present, with null for anything unset. Passing this snapshot
        // to applyDisplayPatch therefore restores exactly that state, and removes keys that were
        // null.
        Object d = item == null ? null : item.get("display");
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : PATCH_KEYS) {
            out.put(key, d instanceof Map ? ((Map<?, ?>) d).get(key) : null);
        }
        return out;
    }

    /**
     * 把补丁合并进 item 的 display。补丁里非 null 属性覆盖；patch 里有键且值为 null → 删除该属性；
     * patch 里没有的键保持不动（部分更新）。最后若 display 空了就删掉整个 display 并返回 null。
     */
    public static Map<String, Object> applyDisplayPatch(Map<String, Object> item, Map<String, Object> patch) {
        // The existing display is copied into a new map, so the map already stored on the item is
        // not modified. A non-Map display is discarded. item must be non-null.
        Map<String, Object> display = item.get("display") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) item.get("display")) : new LinkedHashMap<>();
        if (patch != null) {
            // Only the three PATCH_KEYS are applied. Other patch keys are ignored, and other
            // display keys are kept as they are.
            for (String key : PATCH_KEYS) {
                if (patch.containsKey(key)) {
                    if (patch.get(key) == null) {
                        display.remove(key);
                    } else {
                        display.put(key, patch.get(key));
                    }
                }
            }
        }
        // Removing the last setting deletes "display" from the item instead of leaving an empty
        // map.
        if (display.isEmpty()) {
            item.remove("display");
            return null;
        }
        item.put("display", display);
        return display;
    }

    /** 根据补丁里是否有 layout/colStyle/warn 生成一段说人话的描述 */
    public static String describePatch(Map<String, Object> patch) {
        StringBuilder sb = new StringBuilder();
        // The key is present with a null value only for a "detail" request, which gives "revert to
        // detail". Any map type other than cross or columns, including group, is described as a
        // grouped table. patch must be non-null.
        if (patch.containsKey("layout")) {
            Object lt = patch.get("layout");
            String type = lt instanceof Map ? String.valueOf(((Map<?, ?>) lt).get("type")) : "";
            sb.append(lt == null ? "改回明细表" : CROSS_TYPE.equals(type) ? "做成交叉表"
                    : COLUMNS_TYPE.equals(type) ? "做成分栏表" : "做成分组表");
        }
        // Uses get() != null, so a colStyle key with a null value is not mentioned.
        if (patch.get("colStyle") != null) {
            sb.append(sb.length() > 0 ? "，" : "").append("设置了列样式");
        }
        if (patch.get("warn") != null) {
            sb.append(sb.length() > 0 ? "，" : "").append("加上了行标色");
        }
        return sb.length() > 0 ? sb.toString() : "调整了表格展示";
    }

    /**
     * JsonNode 对象 → Map 的简化转换：只取一层，布尔取布尔、数字转 double、其余取文本；非对象返回 null。
     */
    private static Map<String, Object> jsonToMap(com.fasterxml.jackson.databind.JsonNode n) {
        if (n == null || !n.isObject()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // Only the top level is converted. Numbers become doubles, so "cols":3 arrives as 3.0,
        // which clampInt parses. Booleans stay Boolean for toBoolean.
        n.fields().forEachRemaining(entry -> {
            com.fasterxml.jackson.databind.JsonNode v = entry.getValue();
            result.put(entry.getKey(),
                    v.isBoolean() ? v.asBoolean() : v.isNumber() ? v.asDouble() : v.asText(""));
        });
        return result;
    }

    /**
     * 把 source 里的 layout / colStyle / warn 归一化后写入 target，只写非 null 的结果。
     */
    public static void mergePatchInto(Map<String, Object> target, Map<?, ?> source, List<String> cols) {
        // Invalid or absent values leave any existing entry in target untouched. Unlike
        // applyDisplayPatch, this method can only add or overwrite, never delete.
        Map<String, Object> layout = normalizeLayout(source.get("layout"));
        if (layout != null) {
            target.put("layout", layout);
        }
        Map<String, Object> colStyle = normalizeColStyle(source.get("colStyle"), cols);
        if (colStyle != null) {
            target.put("colStyle", colStyle);
        }
        Map<String, Object> warn = normalizeWarn(source.get("warn"), cols);
        if (warn != null) {
            target.put("warn", warn);
        }
    }

    /**
     * 从 JSON 节点的 layout 字段抽出版式配置。
     */
    public static Map<String, Object> extractLayout(com.fasterxml.jackson.databind.JsonNode node) {
        // A textual layout such as "detail" is not an object, so jsonToMap gives null and so does
        // this method.
        return node == null ? null : normalizeLayout(jsonToMap(node.path("layout")));
    }

    /**
     * 语义改查是否要求"改回明细表"：layout 是字符串 "detail"。
     */
    public static boolean isDetailLayout(com.fasterxml.jackson.databind.JsonNode node) {
        com.fasterxml.jackson.databind.JsonNode lt = node == null ? null : node.path("layout");
        // path() never returns null for a non-null node, so the null check only covers a null
        // argument.
        return lt != null && lt.isTextual() && DETAIL_LAYOUT.equals(lt.asText());
    }

    private static int clampInt(Object val, int min, int max) {
        int v;
        try {
            // The value is rounded through its string form, so 2.5 becomes 3 and "1.4" becomes 1.
            // null or unparsable text gives min.
            v = val == null ? min : (int) Math.round(Double.parseDouble(String.valueOf(val)));
        } catch (NumberFormatException e) {
            v = min;
        }
        return Math.max(min, Math.min(max, v));
    }

    /**
     * 宽容的布尔解析：接受 Boolean 或字符串 "true"/"false"，其余取 fallback。
     */
    private static boolean toBoolean(Object v, boolean fallback) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v);
        // Matching is exact and case-sensitive, so "TRUE" or "yes" gives the fallback.
        return "true".equals(s) ? true : "false".equals(s) ? false : fallback;
    }
}
