/*
 * Detects whether a report request asks for fake or sample data, builds the system prompts for
 * generating a whole sample-data report or a single analysis item, and normalizes table data into
 * string grids. Table data from JSON goes through parseTable into buildTable, which caps sizes,
 * cleans text through sanitizeCell and maps each kept column back to its source index.
 * removeTotalRows, hasDuplicateRowKeys and toPlainText then work on the resulting Table2. Every
 * member is static and no mutable state is shared. The two prompts splice in the same fragments,
 * so the rule numbers written around ANALYSIS_RULES_PROMPT and TABLE_FORMAT_PROMPT must stay in
 * step with the numbering inside them.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.common.Chat2biSqlFilterUtil;

/**
 * 示例数据报表 工具集（无状态）：需求关键词识别、提示词拼接与表格数据处理。
 */
public final class ReportUtil {
    /** 分析项 dataMode 字段取此值表示使用示例数据 */
    public static final String STATIC_MODE = "static";
    /** 示例数据表格：最大行数 */
    public static final int MAX_ROWS = 50;
    /** 示例数据表格：最大列数 */
    public static final int MAX_COLUMNS = 20;
    /** 单元格：最大字符数 */
    private static final int MAX_CELL_LENGTH = 200;
    /** 列名：最大字符数 */
    private static final int MAX_COLUMN_NAME_LENGTH = 30;

    /** 需求文本中要求使用假数据 / 示例数据的关键词 */
    private static final Pattern FAKE_DATA_PATTERN =
            Pattern.compile("假数据|模拟数据|虚拟数据|mock ?数据|(造|编)(一些|一份|点|些)?数据");
    /**
     * Matches a verb plus a sample-data word before 数据, such as 用一些示例数据 or 改用测试数据.
     */
    private static final Pattern USE_SAMPLE_DATA_PATTERN = Pattern
            .compile("(用|使用|先用|采用|改用|拿)(一些|一份|点|些)?(示例|静态|演示|样例|测试)的?数据");
    /**
     * Matches the reverse word order, with 数据 first, such as 数据先用模拟.
     */
    private static final Pattern DATA_USE_SAMPLE_PATTERN = Pattern.compile(
            "数据(先|可以|就|都|暂时)?(用|使用|采用)(示例|静态|演示|样例|测试|假|模拟|虚拟)");
    /** 否定词：命中则视作不要示例数据 */
    private static final Pattern NEGATED_SAMPLE_PATTERN = Pattern
            .compile("(不要|不用|别|不使用|无需|不需要|不能|禁止)(用|使用|采用)?(假|示例|模拟|静态|演示|虚拟|样例|测试|mock)");

    /** 清洗 HTML 标签 */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]*>");
    /** 行号列的列名（小写），规范化时去掉 */
    private static final Set<String> HEADER_INDEX_NAMES = Set.of("#", "序号", "行号", "no", "no.");
    /** 清洗控制字符（保留 tab） */
    private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile("[\\p{Cntrl}&&[^\\t]]");

    /** 提示词片段：表格版式（分组表 / 交叉表 / 分栏、列样式、行标色） */
    private static final String TABLE_FORMAT_PROMPT =
            "表格版式（只对 kind=table）：需求或参考图是分组报表（按某列分组、带小计）或交叉报表（行列交叉、透视）时加 \"layout\"，系统按它自动算小计、合计、占比：\n"
                    + "   - 分组表 {\"type\":\"group\",\"dims\":1}：前 dims 列（1~2）逐级分组，其余列为明细；\n"
                    + "   - 交叉表 {\"type\":\"cross\",\"dims\":1,\"colDims\":1,\"pct\":\"none|col|row\",\"heat\":false}：前 dims 列（1~2）为行维度，接着 colDims 列（1~2）为列维度，其余列为数值；pct 为占比（col 占该列总计、row 占该行合计），heat 为颜色深浅；\n"
                    + "   - 分栏 {\"type\":\"columns\",\"cols\":3,\"dir\":\"v\",\"rows\":0}：列少、行多的清单（物料清单、名单）分成 cols 栏（2~4）并排，dir 为 v 先列后行或 h 先行后列，rows 为每栏行数（0 为平均分，排满一排往下另起一排）；不要输出序号列；\n"
                    + "   - 需求说「分组」「按 XX 分组」「带小计」时必须给 layout（分组表），rows 里**不要放小计、合计、总计行**（系统会自动算）；\n"
                    + "   - 用了分组 / 交叉时 rows 必须是平铺的明细：每行依次是各维度取值、再是数值（如 [\"家用电器\",\"冰箱\",\"华北\",\"186.2\"]），不要自己算小计、合计、占比，也不要把列维度展开成多列；rows 可到 50 行，交叉表的列维度取值不超过 8 个；\n"
                    + "   - 列样式 \"colStyle\":{\"列名\":\"trend|bar\"}：trend 用于同比、环比等有正负的列（数值写成带正负号的数字），bar 用于占比、完成率等列；\n"
                    + "   - 行标色 \"warn\":{\"col\":\"列名\",\"op\":\"lt|le|gt|ge\",\"val\":数字,\"label\":\"低\"}：需求或参考图里要标出低于 / 高于某值的行时给出（如库存低于安全库存）。\n";

    /** 提示词片段：第 3~8 条数据规则（整份报表与单个分析项共用） */
    private static final String ANALYSIS_RULES_PROMPT =
            "3. 数据要像真实业务且互相自洽：比率 = 分子 ÷ 分母，合计 = 明细之和，同一指标在不同分析项里取值一致；时间按最近的日期编；人名、单号、编号用明显的示例值（如「张*」「BZ-B01」），不要出现身份证号、手机号、银行卡号等真实个人信息。\n"
                    + "4. kind=kpi：columns 只有 1 列（列名就是指标名，单位写在列名里，如「完成率(%)」「计划量(行)」），rows 只有 1 行 1 个纯数字（不带单位、不带千分位）；size=s。\n"
                    + "5. kind=chart：第 1 列是维度（类别、时间、省份），后面是数值列，数值不带单位；rows 3~12 行；chart 从下面的图表类型里选。\n"
                    + "6. kind=table：不超过 12 列，rows 5~20 行；百分比写成数字、列名标「(%)」；size=l；不要输出「#」「序号」这类行号列（表格自带行号）。\n"
                    + "7. 每个分析项 rows 不超过 50 行，单元格一律写成字符串，每个单元格不超过 50 个字。\n"
                    + "8. title 不超过 16 个字，报表标题不超过 20 个字。\n";

    private ReportUtil() {
    }

    // ==================== 需求识别 ====================

    /**
     * 判断需求文本是否要求使用假数据 / 示例数据；含否定说法（如「不要用假数据」）时返回 false。
     */
    public static boolean isFakeDataRequest(String question) {
        // Null or whitespace-only text never counts as a request.
        if (question == null || question.isBlank()) {
            return false;
        }
        // Lowercasing lets "Mock 数据" match the lowercase mock alternatives in the patterns.
        String q = question.toLowerCase();
        // Negation is checked first and wins. In 不要用假数据, FAKE_DATA_PATTERN would hit 假数据, but
        // 不要+用+假 matches here, so the result is false.
        if (NEGATED_SAMPLE_PATTERN.matcher(q).find()) {
            return false;
        }
        return FAKE_DATA_PATTERN.matcher(q).find()
                || USE_SAMPLE_DATA_PATTERN.matcher(q).find()
                || DATA_USE_SAMPLE_PATTERN.matcher(q).find();
    }

    /** 该分析项是否使用示例数据（dataMode 为 static） */
    public static boolean isStaticDataItem(Map<String, Object> item) {
        // Calling equals on the constant tolerates a missing or null dataMode, and only the exact
        // string "static" qualifies.
        return item != null && STATIC_MODE.equals(item.get("dataMode"));
    }

    // ==================== 提示词拼接 ====================

    /** 示例数据报表 整份生成的系统提示词（JSON 结构、12 条要求与图表类型说明） */
    public static String buildSystemPrompt() {
        // Rules 3 to 8 come from ANALYSIS_RULES_PROMPT, and rule 11 is TABLE_FORMAT_PROMPT, which
        // item 1's layout field refers to.
        return "你是数据可视化设计师，负责按用户需求（和参考图）设计一份使用「示例数据」的报表：每个分析项直接给出完整数据，不连接数据库、不写 SQL。\n"
                + "严格要求：\n"
                + "1. 只输出一行 JSON，不要 markdown、不要解释：\n"
                + "   {\"title\":\"报表标题\",\"style\":\"screen|dashboard|monthly|print\",\"screenTheme\":\"tech|aurora|neon|purple|gold|red\",\"items\":[{\"title\":\"分析项标题\",\"kind\":\"kpi|chart|table\",\"size\":\"s|m|l\",\"chart\":\"图表类型\",\"columns\":[\"列名\"],\"rows\":[[\"单元格\"]],\"layout\":{可选，见第 11 条}}],\"skipped\":[\"做不到的部分及原因\"]}\n"
                + "2. 业务方向、指标名称、表格列名按用户需求和参考图来：参考图里有哪些面板就出哪些，个数和先后顺序与参考图一致（总数 1~12 个）；参考图上看得清的数字可以照用，看不清的编合理的示例值。\n"
                + ANALYSIS_RULES_PROMPT
                + "9. style 为参考图或需求最像的报表风格（screen 大屏 / dashboard 仪表盘 / monthly 月报 / print 打印）；screenTheme 为参考图配色（tech 蓝色科技 / aurora 青绿 / neon 青色加粉色霓虹 / purple 紫色 / gold 黑金 / red 红色），看不出用 tech。\n"
                + "10. 需求违法违规、或与数据展示无关时输出 {\"blocked\":true,\"reason\":\"原因\"}。\n"
                + "11. " + TABLE_FORMAT_PROMPT
                + "12. 自定义 HTML 组件（可选字段 html）：只有用户明确要求「HTML 组件 / 自定义组件 / Three.js / 3D 场景（如 3D 楼宇、3D 地球、3D 园区、粒子、飞线、科技感动效）」，\n"
                + "   或要求的展示效果内置图表类型做不到时，才给该分析项加 \"html\":\"组件效果描述（不超过 100 字，写清视觉形式、数据怎么映射到画面，如：Three.js 3D 楼宇，每层一个类别，楼层高度表示销售额，可旋转缩放）\"；\n"
                + "   这类分析项照常给出数据（question，或示例数据的 columns / rows），html 只负责展示，kind 用 chart，size 用 l 或 m；一份报表最多 3 个。其余分析项不要输出 html 字段。图表类型（chart 取值）：\n"
                + Chat2biChartType.promptChartDesc();
    }

    /** 示例数据报表 修改或新增单个分析项的系统提示词 */
    public static String buildItemPrompt() {
        // Here TABLE_FORMAT_PROMPT becomes rule 9, because this prompt has no style, blocking or
        // html rules.
        return "你负责修改或新增「示例数据」报表里的一个分析项：数据直接给出，不连接数据库、不写 SQL。给你报表标题、原始需求、已有分析项、当前分析项的数据（修改时）和用户的要求。\n"
                + "严格要求：\n"
                + "1. 只输出一行 JSON，不要 markdown、不要解释：{\"title\":\"分析项标题\",\"kind\":\"kpi|chart|table\",\"size\":\"s|m|l\",\"chart\":\"图表类型\",\"columns\":[\"列名\"],\"rows\":[[\"单元格\"]],\"layout\":{可选}}\n"
                + "2. 修改时只改用户要求改的部分，其余的列、行和数值保持不变；新增时业务方向与报表一致，数值与已有分析项不矛盾。\n"
                + ANALYSIS_RULES_PROMPT
                + "9. " + TABLE_FORMAT_PROMPT
                + "   原分析项带着 layout、colStyle、warn 时，用户没要求改就原样输出；要求改回普通明细表时不输出 layout。\n"
                + "图表类型（chart 取值）：\n"
                + Chat2biChartType.promptChartDesc();
    }

    // ==================== 表格数据 ====================

    /** 示例数据表格：列名与字符串单元格 */
    public static final class Table2 {
        /**
         * The constructor assigns the lists without copying them, and removeTotalRows hands the
         * same columns list to its new instance.
         */
        public final List<String> columns;
        public final List<List<String>> rows;

        /**
         * The constructor is package-private, so outside callers obtain instances only through
         * parseTable, buildTable or removeTotalRows.
         */
        Table2(List<String> columns, List<List<String>> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    /** 从 JSON 节点读取 columns / rows，再交给 {@link #buildTable} 规范化 */
    public static Table2 parseTable(JsonNode node) {
        // Both fields must be arrays. A missing field or an object-valued field yields null rather
        // than an empty table.
        if (node == null || !node.path("columns").isArray() || !node.path("rows").isArray()) {
            return null;
        }
        List<String> cols = new ArrayList<>();
        // JSON nulls become empty strings, and numbers or booleans become their text, so later
        // steps see only strings.
        node.path("columns").forEach(c -> cols.add(c.isNull() ? "" : c.asText("")));
        List<List<String>> rows = new ArrayList<>();
        for (JsonNode r : node.path("rows")) {
            // Non-array rows are dropped here, and buildTable would skip them anyway.
            if (!r.isArray()) continue;
            List<String> row = new ArrayList<>();
            r.forEach(v -> row.add(v.isNull() ? "" : v.asText("")));
            rows.add(row);
        }
        return buildTable(cols, rows);
    }

    /**
     * 表格数据规范化：限制行列数与文本长度、清洗 HTML 标签和控制字符、补齐缺失单元格、
     * 去掉按列名识别的行号列（只有一列时保留）、为空列名编号并去重。无可用列或行时返回 null。
     */
    public static Table2 buildTable(List<?> columns, List<?> rows) {
        if (columns == null || rows == null) {
            return null;
        }
        List<String> cols = new ArrayList<>();
        // src keeps the original index of each column that was kept, so cells still line up after
        // the row-number columns are removed.
        List<Integer> src = new ArrayList<>();  // 每列对应 columns 原索引
        // The cap counts kept columns. Once 20 are kept, the remaining columns and their cells are
        // ignored.
        for (int i = 0; i < columns.size() && cols.size() < MAX_COLUMNS; i++) {
            String name = sanitizeCell(columns.get(i) == null ? "" : String.valueOf(columns.get(i)), MAX_COLUMN_NAME_LENGTH);
            // The name is compared after cleaning and lowercasing, so "No." is removed. A table
            // whose only column is "#" keeps it.
            if (columns.size() > 1 && HEADER_INDEX_NAMES.contains(name.toLowerCase())) {
                continue;  // 行号列：表格自带行号
            }
            if (name.isEmpty()) {
                // Numbering uses the output position. For ["#", ""], the blank becomes 列1 because
                // # was skipped.
                name = "列" + (cols.size() + 1);
            }
            while (cols.contains(name)) {
                // Suffixes are appended until the name is unique. For [销售额, 销售额, 销售额] the result
                // is 销售额, 销售额_, 销售额__.
                name = name + "_";  // 列名去重
            }
            cols.add(name);
            src.add(i);
        }
        if (cols.isEmpty()) {
            return null;
        }
        List<List<String>> out = new ArrayList<>();
        for (Object r : rows) {
            // The limit counts rows that were produced, so skipped non-list entries do not use up
            // the 50.
            if (out.size() >= MAX_ROWS) break;
            if (!(r instanceof List<?> raw)) continue;
            List<String> row = new ArrayList<>(cols.size());
            for (int i : src) {
                // Short rows are padded with empty cells, and extra cells beyond the source
                // columns are dropped. With src [1,2], the row ["1","华北"] becomes ["华北",""].
                Object v = i < raw.size() ? raw.get(i) : null;
                row.add(v == null ? "" : sanitizeCell(String.valueOf(v), MAX_CELL_LENGTH));
            }
            out.add(row);
        }
        // If every row was skipped or rows was empty, the whole table is rejected even when it has
        // columns.
        return out.isEmpty() ? null : new Table2(cols, out);
    }

    /** 汇总行标识：以小计、合计、总计、总和、汇总结尾，或等于全部 / total / subtotal / grand total（忽略大小写） */
    private static final Pattern TOTAL_ROW_PATTERN =
            Pattern.compile("^.{0,20}?\\s*(小计|合计|总计|总和|汇总)$|^(全部|total|subtotal|grand total)$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * 去掉汇总行：第一个数值列之前的各列中出现小计、合计、总计等字样的行视为汇总行。
     * 有行被去掉时返回新 Table2；没有变化或全部被去掉时返回 null。
     */
    public static Table2 removeTotalRows(Table2 t) {
        // A single-column table has no numeric column to separate labels from values, so it is
        // never filtered.
        if (t == null || t.columns.size() < 2) {
            return null;
        }
        // If no column is numeric, lead ends at the column count and every column is checked for
        // total wording.
        int lead = 0;  // 第一个数值列前的列都是维度/标识
        while (lead < t.columns.size() && !isNumericColumn(t, lead)) {
            lead++;
        }
        List<List<String>> kept = new ArrayList<>();
        for (List<String> r : t.rows) {
            boolean total = false;
            for (int i = 0; i < lead && i < r.size(); i++) {
                // Cells are trimmed first. In [区域, 产品, 销售额] with the row ["华北","小计","300"], lead
                // is 2, 小计 matches, and the row is dropped. "华北合计" also matches, because up to 20
                // leading characters are allowed.
                if (TOTAL_ROW_PATTERN.matcher(r.get(i).trim()).find()) {
                    total = true;
                    break;
                }
            }
            if (!total) kept.add(r);
        }
        // A null result means "keep the original". Callers should not read it as an empty table,
        // since removing every row also returns null.
        return kept.size() == t.rows.size() || kept.isEmpty() ? null : new Table2(t.columns, kept);
    }

    /** 首列是否有重复取值 */
    public static boolean hasDuplicateRowKeys(Table2 t) {
        // t must be non-null. Rows with no cells are ignored, and the first repeated value in the
        // first column returns true at once.
        Set<String> seen = new HashSet<>();
        for (List<String> r : t.rows) {
            if (!r.isEmpty() && !seen.add(r.get(0))) {
                return true;
            }
        }
        return false;
    }

    /** 数值列判定：非空取值中半数以上能解析成数字（忽略千分位逗号与结尾 %） */
    private static boolean isNumericColumn(Table2 t, int col) {
        int hit = 0, tot = 0;
        for (List<String> r : t.rows) {
            // Thousands commas are removed before trimming, so "1,200" is tested as "1200". A
            // trailing % is stripped just below.
            String v = col < r.size() ? r.get(col).replace(",", "").trim() : "";
            if (v.isEmpty()) continue;
            tot++;
            if (Chat2biSqlFilterUtil.isNumber(v.endsWith("%") ? v.substring(0, v.length() - 1) : v)) {
                hit++;
            }
        }
        // A strict majority is required: 2 numeric values out of 4 non-empty cells fail, 3 out of
        // 4 pass. An all-empty column is never numeric.
        return tot > 0 && hit * 2 > tot;
    }

    /** 表格拼成纯文本：列名与各行单元格以空格连接 */
    public static String toPlainText(Table2 t) {
        // Column names come first, then every row, all separated by single spaces with no line
        // breaks. Spaces inside cells are therefore not marked off.
        StringBuilder sb = new StringBuilder(String.join(" ", t.columns));
        for (List<String> row : t.rows) {
            sb.append(' ').append(String.join(" ", row));
        }
        return sb.toString();
    }

    // ==================== 公用清洗 ====================

    /** 单元格文本清洗：去 HTML 标签与控制字符（保留 tab），超长时截断并加省略号 */
    private static String sanitizeCell(String s, int max) {
        // Tags are removed before control characters, and trimming happens last, so the length
        // check sees the cleaned text.
        String t = CONTROL_CHAR_PATTERN.matcher(HTML_TAG_PATTERN.matcher(s == null ? "" : s).replaceAll("")).replaceAll("").trim();
        // The ellipsis is added after the cut, so the result can be one character over max. A
        // 35-character column name becomes 30 characters plus …, 31 in all.
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }
}
