package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.Map;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

/**
 * The explicit bean name keeps the Spring registration fixed even if the class is renamed.
 */
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    /** 成功状态码 */
    private static final String STATUS_OK = "ok";

    /** 分析项结果的临时载体 */
    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    /**
     * 改写单个分析项取数问题时使用的提示词；占位符 ALL_CHART_KEYS 替换为图表类型说明，LAYOUT_RULE 替换为表格版式规则。
     */
    private static final String REWRITE_PROMPT =
            ("你负责改写报表里一个分析项的取数问题。给你该分析项的原问题、当前图表类型和用户的修改要求，"
            + "输出修改后的结果。\n"
            + "严格要求：\n"
            + "1. 只输出一行 JSON，不要 markdown、不要解释：{\"question\":\"修改后的完整问题\",\"title\":\"新的分析项标题\",\"chart\":\"图表类型或空字符串\",\"chartOnly\":false,\"layout\":null}\n"
            + "2. 用户只是要换展示形式（如「换成饼图」「用表格展示」）时，chartOnly=true，question 原样返回，chart 填目标类型。\n"
            + "3. 否则 chartOnly=false：在原问题基础上应用修改要求，输出能独立回答的完整问题（保留原问题中没被要求修改的指标、维度、时间范围和筛选条件）；用户同时指定了图表类型时填 chart，否则 chart 为空字符串。\n"
            + "4. title 不超过 16 个字。\n"
            + "5. chart 只能填以下英文取值之一（括号里是中文名）或空字符串：ALL_CHART_KEYS\n"
            + "6. 修改要求与数据分析无关、或要求修改删除数据时，输出 {\"blocked\":true,\"reason\":\"原因\"}。\n"
            + "7. 要求做成分组报表 / 交叉报表 / 透视表 / 分栏，或要标出低于 / 高于某值的行、给同比等列加涨跌箭头、给占比列画条形时：chart 填 table，按下面的规则给出 layout / colStyle / warn（只给要改的）。只是改这些展示设置（分栏、栏数、排列方向、标色阈值、箭头、条形）时 question 原样返回、chartOnly=true，不要在 question 里加标记列；只有维度顺序不对或缺列时才改写 question 写明输出列顺序。要求改回普通明细表时 layout 填 \"detail\"。其余情况不输出这三个字段。\n"
            + "   LAYOUT_RULE\n")
            .replace("ALL_CHART_KEYS", describeChartTypes(false))
            .replace("LAYOUT_RULE",
                    "表格版式（只对 kind=table）：需求或参考图要的是分组报表（按某列分组、带小计）或交叉报表（行列交叉、透视、二维汇总表）时，该分析项加 \"layout\"：\n"
                            + "   - 分组表 {\"type\":\"group\",\"dims\":1}：前 dims 列（1~2）逐级分组，其余列为明细，自动给出每组小计和总计；\n"
                            + "   - 交叉表 {\"type\":\"cross\",\"dims\":1,\"colDims\":1,\"pct\":\"none|col|row\",\"heat\":false}：前 dims 列（1~2）为行维度，接着 colDims 列（1~2）为列维度（展开成表头），其余列为数值，自动给出行合计、列合计；需要占比时 pct 填 col（占该列总计）或 row（占该行合计），需要颜色深浅表示大小时 heat=true；\n"
                            + "   - 用了 layout 时，question 必须写明输出列的先后顺序（如「按品类、子类、大区汇总销售额，输出列依次为：品类、子类、大区、销售额」），只按维度分组汇总，不要在 SQL 里算小计、合计行（系统会自动算），不要限定前 N 条；\n"
                            + "   - 结果行数 = 各维度取值个数相乘，不能超过该数据域单个分析项的行数上限：维度取值多时选取值少的维度，或在问题里限定范围（如「订单金额前 10 的省份」「最近 4 个季度」）；交叉表的列维度取值不要超过 12 个；\n"
                            + "   - 分栏 {\"type\":\"columns\",\"cols\":3,\"dir\":\"v\",\"rows\":0}：列少（2~5 列）、行多的清单（物料清单、人员名单、库存清单）分成 cols 栏（2~4）并排打印，dir 为 v 先列后行或 h 先行后列；rows 为每栏行数（0 为平均分到各栏），需求说每栏 N 行、排满往下排时填 N；\n"
                            + "   - 普通明细表不加 layout。\n"
                            + "   - 列样式（只对 kind=table，可与 layout 同时用）：\"colStyle\":{\"列名\":\"trend|bar\"}，trend 用于同比、环比、增长率等有正负的列（正数 ▲、负数 ▼），bar 用于占比、完成率等适合画条形的列；\n"
                            + "   - 行标色（只对 kind=table）：\"warn\":{\"col\":\"列名\",\"op\":\"lt|le|gt|ge\",\"val\":数字,\"label\":\"低\"}，需求要标出低于 / 高于某个值的行（如「库存低于安全库存 10 的标出来」）时给出，label 为单元格前的标签（2 字内）；\n"
                            + "   - colStyle、warn 里的列名必须与 question 要求输出的列名一致；标色、箭头、条形、分栏都由系统按这些设置展示，不要为此在 question 里加「标记」「是否低于」之类的输出列或判断。");


    /**
     * Longer aliases sit ahead of the shorter ones they contain ("3D环形" before "环形", "三维地图" before
     * "地图", "折柱" before "柱"), so a front-to-back scan hits the specific chart type first; keep
     * that order when adding entries. Static fields initialize in textual order, so this array is
     * still null while REWRITE_PROMPT is built above, and nothing that initializer calls can read
     * it.
     */
    private static final String[][] CHART_TYPE_ALIASES = {
            {"3D环形", "pie3d"},{"三维环形", "pie3d"},{"立体环形", "pie3d"},{"3D饼", "pie3d"},{"三维饼", "pie3d"},{"立体饼", "pie3d"},{"3D地图", "map3d"},{"三维地图", "map3d"},{"立体地图", "map3d"},{"3D柱", "bar3d"},{"三维柱", "bar3d"},{"立体柱", "bar3d"},{"地图", "map"},{"堆叠", "stackBar"},
            {"折柱", "barLine"}, {"占比条", "shareBar"}, {"构成条", "shareBar"}, {"条形", "barH"},
            {"排行", "rank"}, {"榜", "rank"},{"柱", "bar"},{"折线", "line"},{"曲线", "line"},{"面积", "area"},{"玫瑰", "rose"},{"饼", "pie"},{"环形", "pie"},
            {"散点", "scatter"},{"雷达", "radar"},{"漏斗", "funnel"},{"矩形树", "treemap"},{"树图", "treemap"},{"桑基", "sankey"},
            {"数字卡", "number"},{"指标卡", "number"},{"仪表", "gauge"},{"热力", "heatmap"},{"表格", "table"},{"明细表", "table"}
    };

    /**
     * The one-character "用" is the broadest verb and comes last, after the multi-character verbs
     * that could otherwise be shadowed by an earlier, looser match.
     */
    private static final String[] CHANGE_VERBS = {"换成", "改成", "改为", "变成", "切换成", "切换为", "换为", "用"};

}
