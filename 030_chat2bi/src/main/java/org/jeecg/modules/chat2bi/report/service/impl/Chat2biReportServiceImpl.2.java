package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.Map;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

/**
 * The bean name is set explicitly and equals Spring's default for this class, so renaming the
 * class does not change the name it is registered under. Loading the class builds the prompt
 * templates below. The placeholders are replaced one after another, so placeholder text that
 * appears inside an earlier replacement is also substituted. An exception from the chart-type
 * description methods would make class initialization fail.
 */
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";

    /**
     * 新增分析项的提示模板。LAYOUT_RULE、HTML_RULE、AI_CHART_KEYS、MANUAL_CHART_KEYS 在类加载时替换为对应规则与图表类型说明。
     */
    private static final String NEW_ANALYSIS_PROMPT = ("你负责给一份已有报表新增一个分析项。给你可用的数据范围、报表的原始需求、"
            + "已有分析项和用户的新增要求，输出这个新分析项。\n"
            + "严格要求：\n"
            + "1. 只输出一行 JSON，不要 markdown、不要解释："
            + "{\"title\":\"分析项标题\",\"question\":\"交给取数引擎的完整问题\",\"kind\":\"kpi|chart|table\","
            + "\"size\":\"s|m|l\",\"domain\":\"数据域名称\",\"chart\":\"图表类型或空字符串\",\"layout\":{可选，见第 8 条}}\n"
            + "2. question 必须能脱离上下文独立回答；用户没另外说明时，沿用报表原始需求里的时间范围和筛选条件；"
            + "时间趋势类问题写明「按时间先后排序」，期数不要超过数据域的行数上限。\n"
            + "3. 只能使用给出的数据范围；domain 填所用数据域的名称（与数据范围里的名称完全一致），不要跨数据域。\n"
            + "4. 不要与已有分析项重复。title 不超过 16 个字。kind=kpi 用 size=s，时间趋势和表格用 l，其余用 m。"
            + "给出了「要求的类型」时按该类型出题（kpi 只问一个汇总数值）。\n"
            + "5. chart 可选取值：AI_CHART_KEYS；用户明确点名了 MANUAL_CHART_KEYS 时也可以填它；用户没指定时填空字符串。\n"
            + "6. 要求与数据分析无关、或要求修改删除数据时，输出 {\"blocked\":true,\"reason\":\"原因\"}。\n"
            + "7. 排名类问题写明「前 N 名、按 XX 从高到低」，构成占比类别多时只看前 8 类，保证图表清晰好看。\n"
            + "8. LAYOUT_RULE\n"
            + "9. HTML_RULE\n")
                    .replace("LAYOUT_RULE", "表格版式（只对 kind=table）：需求或参考图要的是分组报表（按某列分组、带小计）"
                            + "或交叉报表（行列交叉、透视、二维汇总表）时，该分析项加 \"layout\"：\n"
                            + "   - 分组表 {\"type\":\"group\",\"dims\":1}：前 dims 列（1~2）逐级分组，其余列为明细，自动给出每组小计和总计；\n"
                            + "   - 交叉表 {\"type\":\"cross\",\"dims\":1,\"colDims\":1,\"pct\":\"none|col|row\",\"heat\":false}：前 dims 列（1~2）为行维度，"
                            + "接着 colDims 列（1~2）为列维度（展开成表头），其余列为数值，自动给出行合计、列合计；需要占比时 pct 填 col（占该列总计）或 row（占该行合计），"
                            + "需要颜色深浅表示大小时 heat=true；\n"
                            + "   - 用了 layout 时，question 必须写明输出列的先后顺序（如「按品类、子类、大区汇总销售额，输出列依次为：品类、子类、大区、销售额」），"
                            + "只按维度分组汇总，不要在 SQL 里算小计、合计行（系统会自动算），不要限定前 N 条；\n"
                            + "   - 结果行数 = 各维度取值个数相乘，不能超过该数据域单个分析项的行数上限："
                            + "维度取值多时选取值少的维度，或在问题里限定范围（如「订单金额前 10 的省份」「最近 4 个季度」）；交叉表的列维度取值不要超过 12 个；\n"
                            + "   - 分栏 {\"type\":\"columns\",\"cols\":3,\"dir\":\"v\",\"rows\":0}：列少（2~5 列）、行多的清单（物料清单、人员名单、库存清单）"
                            + "分成 cols 栏（2~4）并排打印，dir 为 v 先列后行或 h 先行后列；rows 为每栏行数（0 为平均分到各栏），需求说每栏 N 行、排满往下排时填 N；\n"
                            + "   - 普通明细表不加 layout。\n"
                            + "   - 列样式（只对 kind=table，可与 layout 同时用）：\"colStyle\":{\"列名\":\"trend|bar\"}，trend 用于同比、环比、增长率等有正负的列（正数 ▲、负数 ▼），bar 用于占比、完成率等适合画条形的列；\n"
                            + "   - 行标色（只对 kind=table）：\"warn\":{\"col\":\"列名\",\"op\":\"lt|le|gt|ge\",\"val\":数字,\"label\":\"低\"}，"
                            + "需求要标出低于 / 高于某个值的行（如「库存低于安全库存 10 的标出来」）时给出，label 为单元格前的标签（2 字内）；\n"
                            + "   - colStyle、warn 里的列名必须与 question 要求输出的列名一致；标色、箭头、条形、分栏都由系统按这些设置展示，不要为此在 question 里加「标记」「是否低于」之类的输出列或判断。")
                    .replace("HTML_RULE", "自定义 HTML 组件（可选字段 html）：只有用户明确要求「HTML 组件 / 自定义组件 / Three.js / 3D 场景（如 3D 楼宇、3D 地球、3D 园区、粒子、飞线、科技感动效）」，\n"
                            + "   或要求的展示效果内置图表类型做不到时，才给该分析项加 \"html\":\"组件效果描述（不超过 100 字，写清视觉形式、数据怎么映射到画面，如：Three.js 3D 楼宇，每层一个类别，楼层高度表示销售额，可旋转缩放）\"；\n"
                            + "   这类分析项照常给出数据（question，或示例数据的 columns / rows），html 只负责展示，kind 用 chart，size 用 l 或 m；一份报表最多 3 个。其余分析项不要输出 html 字段。")
                    .replace("AI_CHART_KEYS", describeChartTypes(true))
                    .replace("MANUAL_CHART_KEYS", describeNonAiChartTypes());

    /** 写作总结的提示模板：根据报表需求与各分析项的查询结果写 2~4 条结论 */
    private static final String SUMMARY_PROMPT = "你是数据分析师。下面给出一份报表的需求和各分析项的查询结果（数字都由系统从数据库查出；"
            + "标注「系统计算」的最大值、最小值、合计与占比由系统算好）。请写 2~4 条中文结论。\n"
            + "严格要求：\n"
            + "1. 只输出一行 JSON：{\"summary\":[\"结论1\",\"结论2\"]}，不要 markdown、不要解释。\n"
            + "2. 每条不超过 60 个字，先说结论再给数字，突出最大值、最小值、占比、明显的高低差异或变化。\n"
            + "3. 结论里出现的每个数字都必须原样取自给出的数据，不得自行计算、估算、换算单位或编造；拿不准就不写数字；"
            + "数字一律用阿拉伯数字，不要写成「两倍」「一万」。\n"
            + "4. 注意每个分析项的问题与口径（时间范围、筛选条件），不同分析项的数字不要混用；"
            + "只列出了部分行、或标注了「可能不完整」的结果，不要据此下总量或全局结论。\n"
            + "5. 不要复述分析项标题，不要写「根据数据」「综上所述」之类的套话。\n";


    /**
     * Holds the outcome for one analysis item: the item as a map, plus a text message. It has no
     * constructor arguments or accessors, so the fields start as null and are read and written
     * directly.
     */
    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

}
