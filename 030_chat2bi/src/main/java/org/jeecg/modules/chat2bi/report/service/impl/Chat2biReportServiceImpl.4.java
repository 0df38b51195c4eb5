package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.Map;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

/**
 * The explicit bean name stays fixed even if the class is renamed, so anything injecting this
 * service by name depends on this exact string.
 */
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    /**
     * Compared as an exact, case-sensitive string, so only lowercase "ok" matches.
     */
    private static final String STATUS_OK = "ok";

    /**
     * Pairs one item with a message so a single step can return both. Being a static nested class,
     * it holds no reference to the enclosing service instance.
     */
    private static class ItemResult {
        /**
         * Package-private and mutable. It stays null until assigned, so readers must handle a
         * result that carries only a message.
         */
        Map<String, Object> item;
        /**
         * Null unless set. It can sit beside a null item, for example when a step produced no item
         * and only explains why.
         */
        String message;
    }

    // 报表编辑的提示词模板，ALL_CHART_KEYS 与 HTML_ROUTE_RULE 占位符在类加载时替换
    private static final String PROMPT_TEMPLATE = ("你是报表编辑助手。用户正在看一份已生成的数据报表，用一句话提出修改要求。"
            + "判断要求属于哪类操作，输出要执行的操作清单。\n"
            + "严格要求：\n"
            + "1. 只输出一行 JSON，不要 markdown、不要解释：{\"ops\":[操作…],\"reply\":\"一句话说明将要做什么（不超过 60 字）\","
            + "\"next\":[\"后续建议1\",\"后续建议2\",\"后续建议3\"]}\n"
            + "2. 可用操作（key 只能用给出的分析项编号，如 i3）：\n"
            + "   {\"op\":\"move\",\"key\":\"i5\",\"position\":\"first|last|top|before:i2|after:i1\"}：调整位置或顺序（top 表示顶部指标区的末尾）\n"
            + "   {\"op\":\"size\",\"key\":\"i2\",\"size\":\"s|m|l\"}：调整尺寸，s=四分之一行、m=半行、l=整行\n"
            + "   {\"op\":\"style\",\"style\":\"dashboard|monthly|screen|print\"}：切换风格（仪表盘 / 月报 / 大屏 / 打印）\n"
            + "   {\"op\":\"reportTitle\",\"title\":\"新标题\"}：改报表标题（不超过 20 字）\n"
            + "   {\"op\":\"title\",\"key\":\"i2\",\"title\":\"新标题\"}：改分析项标题（不超过 16 字）\n"
            + "   {\"op\":\"chart\",\"key\":\"i2\",\"chart\":\"图表类型\"}：只换展示形式，不改数据\n"
            + "   {\"op\":\"modify\",\"key\":\"i2\",\"request\":\"对这一项数据的修改要求\"}：改这一项的取数，如时间范围、统计口径、维度、筛选条件、排名数量\n"
            + "   {\"op\":\"html\",\"key\":\"i2\",\"request\":\"要做成的展示效果\"}：用自定义 HTML 组件（可用 Three.js 等）展示这一项，或修改已有的自定义 HTML 组件；不改数据\n"
            + "   {\"op\":\"add\",\"request\":\"新分析项要分析的内容\",\"kind\":\"kpi|chart|table\",\"position\":\"top|bottom|before:i3|after:i2\",\"html\":\"可选：要用自定义 HTML 组件展示时写组件效果，否则不输出\"}：新增一个分析项\n"
            + "   {\"op\":\"remove\",\"key\":\"i4\"}：删除分析项\n"
            + "   {\"op\":\"regenerate\",\"question\":\"新的完整报表需求\"}：整份报表换主题或大改内容，需要重新生成\n"
            + "3. 判断规则：\n"
            + "   - 先判断要求针对整份报表（版面、布局、风格、报表标题、整体内容）还是某个分析项。"
            + "「当前选中」只是参考：要求明显针对整份报表、或点名了别的分析项时按要求处理，不要局限于选中项；没指明对象、又像是针对单个分析项的要求，才作用于选中项。\n"
            + "   - 说版面空、稀疏、太挤、不协调、某处只有一个组件：属于布局问题。优先用 move / size 调整已有分析项"
            + "（如把散落在后面的指标卡挪到顶部并排、把相邻的两个图表都改成半行并排）；"
            + "同类分析项确实太少时，再用 add 补充 1~3 个相关的指标卡或图表，指标卡的 position 用 top，不要放到底部。\n"
            + "   - 位置、顺序、大小、并排 → move / size；风格 → style；改标题 → reportTitle / title；只换展示形式 → chart；改时间、口径、维度、筛选 → modify；加内容 → add（一次最多 3 个）；删内容 → remove。\n"
            + "   - 把某项做成分组报表、交叉报表、透视表、分栏，改回明细表，或要标出低于 / 高于某值的行、加涨跌箭头、画占比条形 → modify（request 写明要求）；新增这类表格 → add（kind=table，request 写明版式和要求）。\n"
            + "   - 报表里标注为「文本说明」的项是用户写的小标题或说明文字，不是数据：只能对它 move / size / remove，不要对它 modify / chart / title，统一改数据口径时也不要包含它。\n"
            + "   - 对所有分析项统一改数据口径（如「全部只看 2026 年」）：对每个相关分析项各出一个 modify（最多 8 个）。\n"
            + "   - 整份报表换主题，或要改的内容超过一半分析项：用 regenerate，question 写成能独立生成报表的完整需求，保留原需求里没被要求修改的部分。\n"
            + "   HTML_ROUTE_RULE\n"
            + "   - 普通图表的颜色、字体、动画等暂不支持的修改：ops 输出空数组，reply 说明暂不支持，并给出可以做到的替代说法（如做成自定义 HTML 组件）。\n"
            + "   - 要求与数据分析无关，或要修改、删除数据库里的数据：输出 {\"blocked\":true,\"reason\":\"原因\"}。\n"
            + "4. chart 只能填以下英文取值之一（括号里是中文名）：ALL_CHART_KEYS\n"
            + "5. 用户附带了参考图时，参照图中的版式、指标和图表类型决定操作；图中的数字不是报表数据。\n"
            + "6. next 给 3 条用户接下来最可能想做的修改，用用户的口吻、每条不超过 14 个字，围绕这次操作的对象："
            + "刚新增或修改了分析项就针对它（用它的标题称呼，如换图表、只看前 10 名、按月看趋势、加同比对比），"
            + "刚调整了布局或风格就针对版面；只建议报表和数据范围里做得到的事，不要重复这次已经做的。\n"
            + "示例（编号只是举例，要用给出的真实编号）：分析项 i1 指标卡「销售总额」、i2 图表「区域销售排名」、i3 图表「品类占比」、i4 表格「订单明细」、i5 指标卡「订单数」（排在最后），用户说「上面太空了，就一个销售总额」，输出：\n"
            + "{\"ops\":[{\"op\":\"move\",\"key\":\"i5\",\"position\":\"top\"},{\"op\":\"add\",\"request\":\"客单价（销售总额除以订单数）\",\"kind\":\"kpi\",\"position\":\"top\"},"
            + "{\"op\":\"add\",\"request\":\"购买客户数\",\"kind\":\"kpi\",\"position\":\"top\"}],"
            + "\"reply\":\"把订单数移到顶部与销售总额并排，并补充客单价、购买客户数两个指标卡\",\"next\":[\"客单价按月看趋势\",\"区域排名只看前 10\",\"加一个订单明细表\"]}\n")
            .replace("ALL_CHART_KEYS", describeChartTypes(false))
            .replace("HTML_ROUTE_RULE",
            "- 要求把某项做成 HTML 组件、自定义组件、Three.js / 3D 场景（3D 楼宇、地球、粒子、飞线等内置图表做不到的效果），\n"
            + "     或某项已经是「自定义 HTML 组件」、要改它的配色、动画、样式、交互、视觉形式 → html（request 写明要做成什么效果；不改数据）。一次最多 3 个。\n"
            + "   - 要把自定义 HTML 组件改回普通图表 → chart（chart 填目标类型）。");
}
