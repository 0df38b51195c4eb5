/*
 * Defines every chart type the chat-to-BI module knows, each with a key, a Chinese label, a
 * description for the model and a flag for automatic recommendation. ofKey turns a key string back
 * into a constant, toJsonForFrontend lists the chart types for the front-end, and promptKeys and
 * promptChartDesc build the text given to the model. Every listing walks values(), so the
 * declaration order below is the order of the front-end options, of the key list and of each
 * prompt group.
 */
package org.jeecg.modules.chat2bi.common;

import lombok.Getter;

/**
 * 图表类型枚举。
 * <p>
 * 集中管理形态键 key / 中文标签 label / 给模型的描述 promptDesc（数据要求）。
 * <p>aiSelectable 为 {@code false} 的类型 AI 不会自动推荐，只在用户问题里明确点名时才选用；
 * promptKeys() 输出全部类型键，promptChartDesc() 把类型分为「自动推荐」与「只在用户点名时使用」两组拼给模型。
 */
@Getter
public enum Chat2biChartType {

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
     * Types built with false land in the named-only prompt group, where askDesc supplies their
     * description.
     */
    STACK_BAR("stackBar", "堆叠柱状图", "多个数值指标按分类堆叠，强调总量与构成（至少 2 个数值列）", false),
    ROSE("rose", "玫瑰图", "南丁格尔玫瑰图，占比、分布对比（维度 + 1 个数值列，分组 3~12 个）", false),
    TREEMAP("treemap", "矩形树图", "构成占比，分组较多时用面积表示大小（维度 + 1 个数值列）", false),
    SANKEY("sankey", "桑基图", "流向、转化关系（需三列：来源、去向、数值）", false),
    RANK("rank", "排行榜", "TOP N 名次排行（维度 + 1 个数值列，按数值降序）", false),
    SHARE_BAR("shareBar", "占比条", "一根 100% 分段横条看构成占比，下方两列列出各部分名称、数值与占比（维度 + 1 个数值列，大于 0 的部分超过 6 个时其余合并为「其他」）", false),
    /**
     * MAP uses the three-argument constructor, so aiSelectable is true, yet askAuto still moves it
     * into the named-only group.
     */
    MAP("map", "地图", "中国地图（两列：地名、数值，地名可以是省份、大区（华东 / 华南…）或主要城市，如各省销售额、各大区保费；国家、门店等维度不要选；大屏风格优先推荐）"),
    BAR3D("bar3d", "3D柱状图", "三维立体柱状图（类别 + 数值，或两个维度 + 数值），只在大屏风格里点名要求 3D 时使用", false),
    MAP3D("map3d", "3D地图", "中国省份三维立体地图，按数值挤出高度（两列：省份名称、数值），只在大屏风格里点名要求 3D 地图时使用", false),
    PIE3D("pie3d", "3D环形图", "三维立体环形图看构成占比（维度 + 1 个数值列，分组 2~8 个），只在大屏风格里或用户点名 3D 环形图 / 3D 饼图时使用", false),
    TABLE("table", "表格", "明细查询、多列非聚合数据、无法用图表展示时");

    private final String key;
    private final String label;
    /** 给模型的描述（适用场景与数据要求） */
    private final String promptDesc;
    /** 是否允许 AI 自动推荐；false = 只在用户问题点名时才用 */
    private final boolean aiSelectable;

    /**
     * A constant built without the flag can be recommended automatically.
     */
    Chat2biChartType(String key, String label, String promptDesc) {
        this(key, label, promptDesc, true);
    }

    Chat2biChartType(String key, String label, String promptDesc, boolean aiSelectable) {
        this.key = key;
        this.label = label;
        this.promptDesc = promptDesc;
        this.aiSelectable = aiSelectable;
    }

    /**
     * The key is trimmed and compared case-insensitively, so " BARH " resolves to BAR_H; null or
     * an unknown key gives null, not an exception.
     */
    public static Chat2biChartType ofKey(String key) {
        if (key == null) return null;
        String k = key.trim();
        for (Chat2biChartType t : values()) {
            if (t.key.equalsIgnoreCase(k)) return t;
        }
        return null;
    }

    /** 是否为实际图表型（TABLE 不是图表，前端按表格渲染） */
    public boolean isChart() {
        return this != TABLE;
    }

    /** 图表型 JSON 数组（key + label，按枚举顺序，不含 table），供前端图表类型选项用 */
    public static String toJsonForFrontend() {
        // Keys and labels are appended without escaping, so a new key or label must not contain
        // quotes or backslashes, or the output stops being valid JSON.
        StringBuilder sb = new StringBuilder("[");
        // The comma goes before every entry except the first, so skipping TABLE (the last
        // constant) leaves no trailing comma:
        // [{"key":"bar","label":"柱状图"},…,{"key":"pie3d","label":"3D环形图"}].
        boolean first = true;
        for (Chat2biChartType t : values()) {
            if (!t.isChart()) continue;
            if (!first) sb.append(",");
            sb.append("{\"key\":\"").append(t.key).append("\",\"label\":\"").append(t.label).append("\"}");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /** AI 可自动推荐的类型；MAP 不自动推荐，只在用户问题明确点名「地图」时才用 —— 不能因为返回了两列数据（地名 + 数值）就当成地图 */
    private static boolean askAuto(Chat2biChartType t) {
        return t.aiSelectable && t != MAP;
    }

    /** 用户点名场景下的提示描述 —— MAP 在这里点出两列数据 + 地名（省份 / 大区 / 城市）的口径；MAP3D、BAR3D、PIE3D 同理点出自己的数据形态 */
    private static String askDesc(Chat2biChartType t) {
        // These texts keep each type's data shape but leave out the "only use when named" or
        // "prefer for dashboards" wording of promptDesc, since this section already covers types
        // the user asked for.
        if (t == BAR3D) return "三维立体柱状图（类别 + 数值，或两个维度 + 数值）";
        if (t == MAP3D) return "中国省份三维立体地图，按数值挤出高度（两列：省份名称、数值）";
        if (t == MAP) return "中国地图（两列：地名、数值，地名可以是省份、大区或主要城市，如各省销售额）";
        if (t == PIE3D) return "三维立体环形图看构成占比（维度 + 1 个数值列，分组 2~8 个）";
        return t.promptDesc;
    }

    /** 全量图表型键，以「/」分隔（含 AI 不可自动选但用户可点名的型） */
    public static String promptKeys() {
        StringBuilder sb = new StringBuilder();
        for (Chat2biChartType t : values()) {
            // A slash goes before every key after the first, giving "bar/barH/barLine/…/table"
            // with no leading or trailing separator.
            if (sb.length() > 0) sb.append("/");
            sb.append(t.key);
        }
        return sb.toString();
    }

    /** 提示词里给模型的选型说明：用户点名规则 + 自动推荐 + 仅点名可用 三段 */
    public static String promptChartDesc() {
        StringBuilder sb = new StringBuilder();
        // Each entry line has the form "   - key（label）：description" and a newline. The two loops
        // split values() by askAuto, so each type appears exactly once, in one of the two groups.
        sb.append("   **用户在问题里点名了某种图表（如「用饼图」「画成玫瑰图」「用地图看」「做成桑基图」）时，chart 必须用对应类型，并按该图表的数据要求组织 SQL 的列；用户没点名时，只在下面「自动推荐」的类型里选最合适的。**\n");
        sb.append("   自动推荐：\n");
        for (Chat2biChartType t : values()) {
            if (askAuto(t)) {
                sb.append("   - ").append(t.key).append("（").append(t.label).append("）：").append(t.promptDesc).append("\n");
            }
        }
        sb.append("   只在用户点名时使用：\n");
        for (Chat2biChartType t : values()) {
            if (!askAuto(t)) {
                sb.append("   - ").append(t.key).append("（").append(t.label).append("）：").append(askDesc(t)).append("\n");
            }
        }
        return sb.toString();
    }
}
