/*
 * Describes the supported chart types, each with a lookup key, a Chinese display label and a
 * prompt description. Static helpers turn the set into a JSON array for the front end, a
 * slash-separated key list and a one-line-per-type description block for prompt text. ofKey maps a
 * key back to its constant, and isChart separates TABLE from the rest. Every helper walks
 * values(), so the declaration order below sets the order of each output.
 */
package org.jeecg.modules.chat2bi.common;

import lombok.Getter;

/**
 * 图表类型枚举
 */
@Getter
public enum Chat2biChartType {

    /**
     * Constants are declared in display order; reordering them changes the order of promptKeys,
     * promptChartDesc and toJsonForFrontend output.
     */
    BAR("bar", "柱状图", "排名、对比、TOP N、分类汇总（默认选择）；多指标对比时可 SELECT 多列数值，自动渲染为分组柱状图"),
    BAR_H("barH", "条形图", "横向排名对比，适合分类名称较长的场景（如部门名、产品名）"),
    BAR_LINE("barLine", "折柱图", "需要同时展示量级差异大的指标（如销售额+增长率），SQL 中将折线指标放在 SELECT 最后一列，前面的列渲染为柱状（左Y轴），最后一列渲染为折线（右Y轴）；至少3列"),
    LINE("line", "折线图", "时间趋势、按月/年/日变化；多指标时可 SELECT 多列数值，自动渲染为多系列折线"),
    AREA("area", "面积图", "多指标时间趋势对比、堆叠面积强调累计总量"),
    PIE("pie", "饼图", "占比、分布、构成分析（分组≤8时优先）"),
    SCATTER("scatter", "散点图", "两个数值列的相关性分析、离散分布"),
    RADAR("radar", "雷达图", "多维度综合评分/能力对比（3~8个维度，如各科成绩、各项指标）"),
    FUNNEL("funnel", "漏斗图", "转化率、阶段递减分析、流程漏斗"),
    NUMBER("number", "数字卡", "数字卡（总数/计数/金额等单一汇总值，结果仅1行时优先使用）"),
    GAUGE("gauge", "仪表盘", "达成率/完成度/百分比类KPI（结果仅1行，且值为0~100的比率时使用）"),
    HEATMAP("heatmap", "热力图", "两个维度的交叉分析（如时段×星期、地区×产品，需三列：维度A、维度B、数值）"),
    /**
     * TABLE is the only constant for which isChart returns false, so toJsonForFrontend leaves it
     * out while both prompt helpers still list it.
     */
    TABLE("table", "表格", "明细查询、多列非聚合数据、无法用图表展示时");

    private final String key;
    private final String label;
    private final String promptDesc;

    Chat2biChartType(String key, String label, String promptDesc) {
        this.key = key;
        this.label = label;
        this.promptDesc = promptDesc;
    }

    /** 按 key 查找枚举 (忽略大小写) */
    public static Chat2biChartType ofKey(String key) {
        // A null key returns null instead of throwing, and so does a key that matches nothing, so
        // callers must check for null; input is trimmed and compared case-insensitively, so " BARH
        // " resolves to BAR_H.
        if (key == null) return null;
        String k = key.trim();
        for (Chat2biChartType ct : values()) {
            if (ct.key.equalsIgnoreCase(k)) return ct;
        }
        return null;
    }

    /** 是否为图表类型(非 table) */
    public boolean isChart() {
        return this != TABLE;
    }

    /** 生成前端使用的图表类型 JSON (不含 table) */
    public static String toJsonForFrontend() {
        // The JSON is built by hand with no escaping, so it stays valid only while keys and labels
        // contain no quote or backslash; the result has twelve entries such as
        // {"key":"bar","label":"柱状图"}.
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Chat2biChartType ct : values()) {
            if (!ct.isChart()) continue;
            // The first flag puts a comma between entries only, never before the first one or
            // after the last.
            if (!first) sb.append(",");
            sb.append("{\"key\":\"").append(ct.key).append("\",")
              .append("\"label\":\"").append(ct.label).append("\"}");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /** 生成 Prompt 中的图表类型 key 列表，以 / 分隔 */
    public static String promptKeys() {
        StringBuilder sb = new StringBuilder();
        for (Chat2biChartType ct : values()) {
            // A separator goes in only once the builder holds text, giving
            // "bar/barH/barLine/.../table" with all thirteen keys.
            if (!sb.isEmpty()) sb.append("/");
            sb.append(ct.key);
        }
        return sb.toString();
    }

    /** 生成 Prompt 中各图表类型的说明，每行一项 */
    public static String promptChartDesc() {
        StringBuilder sb = new StringBuilder();
        for (Chat2biChartType ct : values()) {
            // Each entry becomes its own line, for example "   - pie（饼图）：" followed by its
            // description and a newline; TABLE is included.
            sb.append("   - ").append(ct.key)
              .append("（").append(ct.label).append("）：")
              .append(ct.promptDesc).append("\n");
        }
        return sb.toString();
    }
}
