package org.jeecg.modules.chat2bi.report.service.impl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.analysis.TableDisplayConfig;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final int MAX_ROWS = 500;
    private static final int MAX_CELLS = 1000;
    private static final int MAX_TOTAL_CELLS = 1000000;

    private static final int[] ROW_LIMITS = {200, 100, 50};

    /** 逐项生成的尝试次数：初次 + 一次修正重试。 */
    private static final int MAX_ATTEMPTS = 2;

    private static final int MAX_TEXT_LENGTH = 500;

    private static final String STATUS_OK = "ok";
    /** 地图类图形。 */
    private static final java.util.Set<String> MAP_CHART_TYPES =
            java.util.Set.of("map", "map3d", "bar3d");

    /** 文本项的 kind 取值。 */
    private static final String TEXT_KIND = "text";
    /** 报表风格取值。 */
    private static final java.util.Set<String> REPORT_STYLES =
            java.util.Set.of("dashboard", "monthly", "screen", "print");

    @Autowired
    private IChat2biAskService askService;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biTableService tableService;
    @Lazy
    @Autowired(required = false)
    private IChat2biQuickScopeService quickScopeService;
    @Autowired
    private IChat2biTermService termService;
    @Autowired
    private PermissionHelper permHelper;
    @Autowired
    private Chat2biSaasContext saasContext;

    @FunctionalInterface
    private interface ItemsUpdater {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    /** 对单个分析项的一次操作。 */
    private static class ItemDraft {
        String action;
        String key;
        String title;
        String question;
        String kind;
        String size;
        String domainId;
        String request;
        String chartType;
        String style;
        Map<String, Object> data;
        String afterKey;
        Map<String, Object> display;
        boolean insert;
        Map<String, Object> foxSpec;
        Map<String, Object> patch;
        String html;
        String htmlIdea;
        String sql;
        String message;
        String reason;
        boolean visible = true;
    }

    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    private static class ItemChange {
        String key;
        String title;
        String question;
        boolean removed;
        Map<String, Object> item;
    }

    private Map<String, Object> buildPrompt(Chat2biReport report, List<Map<String, Object>> customItems,
                                            ItemDraft op, List<Chat2biDomain> domains) {
        StringBuilder sb = new StringBuilder();
        sb.append("报表标题：").append(stringOf(report.getTitle())).append('\n');
        sb.append("报表原始需求：").append(limitText(stringOf(report.getQuestion()), 300)).append('\n');
        sb.append("已有分析项：");
        for (Map<String, Object> item : customItems) {
            // Hidden items are not listed to the model.
            if (!isHidden(item)) sb.append("「").append(stringOf(item.get("title"))).append("」");
        }
        Map<String, Object> target = op.foxSpec;
        if (target != null) {
            Map<String, Object> compact = new LinkedHashMap<>();
            compact.put("title", target.get("title"));
            compact.put("kind", target.get("kind"));
            compact.put("size", target.get("size"));
            compact.put("chart", target.get("chartType"));
            compact.put("columns", readColumns(target));
            List<List<String>> rows = readRows(target);
            // Only the first 50 rows go into the prompt to bound its size. For example, 120 rows
            // send rows 0 to 49.
            compact.put("rows", rows.size() > 50 ? rows.subList(0, 50) : rows);
            // Display settings with null values are left out, so the compact JSON carries only
            // options that are set.
            for (Map.Entry<String, Object> d : TableDisplayConfig.pickDisplay(target).entrySet()) {
                if (d.getValue() != null) compact.put(d.getKey(), d.getValue());
            }
            try {
                sb.append("\n当前分析项（要修改的就是它）：").append(mapper.writeValueAsString(compact));
            } catch (Exception e) {
                sb.append("\n当前分析项：「").append(stringOf(target.get("title"))).append("」");
            }
        } else if (!isBlank(stringOf(op.data.get("kind")))) {
            sb.append("\n要求的类型：").append(displayKind(stringOf(op.data.get("kind"))));
        }
        sb.append("\n\n用户要求：").append(op.request);
        // This is null for a new item, so buildItem then gets no title to fall back on.
        String fallbackTitle = target == null ? null : stringOf(target.get("title"));
        // 第二次调用带上上次的输出与问题，请模型修正
        String lastOut = null;
        // The first pass sends the plain prompt. The second repeats it with the previous raw
        // output and a fixed problem text so the model can correct itself. With MAX_ATTEMPTS = 2
        // there is exactly one retry.
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            String userText = i == 0 ? sb.toString() : appendProblem(sb.toString(), lastOut, "输出不是合法的 JSON，或缺少 columns / rows");
            lastOut = foxai(ReportUtil.buildItemPrompt(), userText, List.of());
            Map<String, Object> item = buildItem(extractJsonObject(lastOut), op.key, fallbackTitle, domains);
            if (item != null) return item;
        }
        // When no attempt yields a usable item, the plan fields are kept and the item is marked
        // failed instead of throwing, so the report keeps a slot for it.
        Map<String, Object> copy = copyPlanFields(op.data);
        markFailed(copy, "没能生成示例数据，请换个说法再试");
        return copy;
    }

    /** 把"上一次输出 + 问题"追加到用户内容，供再次调用修正用。 */
    private static String appendProblem(String userText, String lastOut, String problem) {
        return userText + "\n\n---\n你上一次的输出：\n" + lastOut + "\n问题：" + problem + "\n请修正后重新输出 JSON。";
    }

    /** 收集 skipped 里的非空条目：每条截断到 100 字，最多 5 条。 */
    private static void collectSkipped(JsonNode root, List<String> sink) {
        for (JsonNode s : root.path("skipped")) {
            String title = s.asText("").trim();
            // Iteration continues past five entries, but nothing more is added. Blank entries do
            // not count toward the five.
            if (!title.isEmpty() && sink.size() < 5) sink.add(limitText(title, 100));
        }
    }

    private static String sizeCode(String kind) {
        // kpi maps to s and table maps to l. Anything else, including null, maps to m.
        return "kpi".equals(kind) ? "s" : "table".equals(kind) ? "l" : "m";
    }

    private static String findDomainId(String name, List<Chat2biDomain> domains) {
        // With exactly one domain, that domain is returned whatever the name is, even blank or
        // unmatched.
        if (domains.size() == 1) return domains.get(0).getId();
        // A null or blank name never matches, so with several domains it yields null.
        String target = name == null ? "" : name.trim();
        for (Chat2biDomain domain : domains) {
            if (!target.isEmpty() && target.equals(stringOf(domain.getName()).trim())) {
                return domain.getId();
            }
        }
        return null;
    }

    private static Map<String, Object> buildPlanItem(String key, String title, String question,
                                                     String kind, String size, String domainId) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", key);
        out.put("title", title);
        out.put("question", question);
        out.put("kind", kind);
        out.put("size", size);
        // A blank domainId is left out entirely rather than stored empty.
        if (!isBlank(domainId)) out.put("domainId", domainId);
        return out;
    }

    /** 按需补表：失败仅记日志并提示，不影响生成。 */
    private void supplementTables(List<Chat2biDomain> domains, String needs, String username,
                                  Set<String> roles, Integer tenantId, StepRecorder rec) {
        // The service is optional and lazily injected, so it may be null. Blank needs also skip
        // the whole pass.
        if (quickScopeService == null || isBlank(needs)) return;
        for (Chat2biDomain domain : domains) {
            // A one-element array lets the callback set the flag from inside the lambda. It stays
            // false when the service never calls back, so no step is opened for that domain.
            boolean[] started = {false};
            try {
                Map<String, Object> result = quickScopeService.supplementTables(
                        domain, needs, username, tenantId, roles, names -> {
                            rec.start("补充数据表：" + String.join("、", names));
                            started[0] = true;
                        });
                // Without an opened step there is nothing to close on the recorder, so the result
                // is ignored for this domain.
                if (!started[0]) continue;
                Object added = result == null ? null : result.get("added");
                int count = added instanceof List ? ((List<?>) added).size() : 0;
                if (count > 0) {
                    rec.done("已纳入 " + count + " 张表");
                } else {
                    rec.fail("这些表暂时无法纳入，将按现有数据范围继续");
                }
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 智能报表按需补表失败（忽略）：{}", e.getMessage());
                if (started[0]) rec.fail("补充数据表失败，将按现有数据范围继续");
            }
        }
    }

    private List<Chat2biDomain> resolveDomains(Chat2biAssistant assistant,
                                               String username, Set<String> roles, Integer tenantId) {
        List<String> raw = new ArrayList<>();
        // Ids from the list come first, then the single domainId, each kept once and in order.
        // Blank ids are dropped.
        for (String id : parseStringList(assistant.getDomainIds())) {
            if (!isBlank(id) && !raw.contains(id)) raw.add(id);
        }
        if (!isBlank(assistant.getDomainId()) && !raw.contains(assistant.getDomainId())) {
            raw.add(assistant.getDomainId());
        }
        List<Chat2biDomain> domains = new ArrayList<>();
        for (String id : raw) {
            Chat2biDomain domain = domainService.getById(id);
            // Missing or disabled domains, domains of another tenant in tenant mode, and domains
            // the user lacks permission on are left out, so the result may be empty.
            if (domain == null || "disabled".equals(domain.getStatus())) continue;
            if (saasContext.isTenantMode() && !java.util.Objects.equals(domain.getTenantId(), tenantId)) continue;
            if (!permHelper.hasPermission(domain.getPermJson(), username, roles)) continue;
            domains.add(domain);
        }
        return domains;
    }

    /** 用户输入命中任一数据域的敏感词时抛出异常。 */
    private void checkSensitive(String text, List<Chat2biDomain> domains, String message) {
        if (hitsSensitive(text, domains)) {
            throw new RuntimeException(message);
        }
    }

    private boolean hitsSensitive(String text, List<Chat2biDomain> domains) {
        if (isBlank(text)) {
            return false;
        }
        // Stops at the first domain whose sensitive words are hit. A blank text never hits.
        for (Chat2biDomain domain : domains) {
            if (askService.hitSensitive(text, domain.getPermJson())) {
                log.info("[chat2bi] 智能报表的用户输入命中数据域[{}]敏感词，已拦截", domain.getId());
                return true;
            }
        }
        return false;
    }

    /** 描述各数据域的行数上限、表、字段与业务术语，超过 12000 字截断。 */
    private String describeDomains(List<Chat2biDomain> domains) {
        StringBuilder sb = new StringBuilder();
        for (Chat2biDomain domain : domains) {
            sb.append("数据域「").append(stringOf(domain.getName())).append("」");
            if (!isBlank(domain.getDescription())) {
                sb.append("：").append(domain.getDescription().trim());
            }
            sb.append("\n  - 单个分析项最多返回：聚合统计 ")
                    .append(queryLimit(domain.getAggregateQueryLimit())).append(" 行，明细 ")
                    .append(queryLimit(domain.getDetailQueryLimit())).append(" 行\n");
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            if (tables != null) {
                for (Chat2biTable table : tables) {
                    sb.append("  - 表 ")
                            .append(isBlank(table.getLabel()) ? table.getName() : table.getLabel() + "（" + table.getName() + "）")
                            .append("：");
                    List<String> cols = new ArrayList<>();
                    for (Map<String, Object> column : parseItemMaps(table.getColumnsJson())) {
                        // Only an explicit false disables a column. A missing flag keeps it.
                        if (Boolean.FALSE.equals(column.get("enabled"))) {
                            continue;
                        }
                        // The alias is preferred over the raw column name. Columns with neither
                        // are skipped.
                        String name = isBlank(stringOf(column.get("alias"))) ? stringOf(column.get("col")) : stringOf(column.get("alias"));
                        if (isBlank(name)) {
                            continue;
                        }
                        String type = stringOf(column.get("type"));
                        cols.add(name + ("metric".equals(type) ? "[指标]"
                                : "pk".equals(type) ? "[主键]" : "[维度]"));
                    }
                    sb.append(String.join("、", cols)).append("\n");
                }
            }
            List<Chat2biTerm> terms = termService.listByDomain(domain.getId());
            if (terms != null && !terms.isEmpty()) {
                List<String> termTexts = new ArrayList<>();
                for (Chat2biTerm term : terms) {
                    if (isBlank(term.getName())) {
                        continue;
                    }
                    termTexts.add(term.getName() + (isBlank(term.getDescription()) ? "" : "：" + term.getDescription().trim()));
                }
                if (!termTexts.isEmpty()) {
                    sb.append("  - 业务术语：").append(String.join("；", termTexts)).append("\n");
                }
            }
            // The check runs only after a whole domain is appended, so the text can overshoot
            // 12000 and is cut below.
            if (sb.length() > 12000) {
                break;
            }
        }
        // For example, 12500 characters keep the first 12000 plus the truncation note.
        return sb.length() > 12000
                ? sb.substring(0, 12000) + "\n…（数据范围过长，已截断）\n" : sb.toString();
    }

    /** 数据域配置的行数上限，不在 1~1000 内时取 50。 */
    private static int queryLimit(Integer configured) {
        // Missing or out-of-range values fall back to 50. For example, 0 and 2000 both give 50.
        if (configured != null && configured >= 1 && configured <= 1000) {
            return configured;
        }
        return 50;
    }

    /** 报表风格要求；带参考图且风格未固定时，让模型按参考图选一种风格。 */
    private static String styleInstructions(String style, boolean drived, boolean hasImage) {
        if (!hasImage) {
            return "报表风格：" + styleDescription(style);
        }
        String note = "\n（带参考图：下面风格要求里的个数与搭配只在参考图看不出时参考，分析项个数、有没有表格和地图都按参考图来）";
        // When drived is true, the given style's description is used, followed by the image note.
        if (drived) {
            return "报表风格：" + styleDescription(style) + note;
        }
        StringBuilder sb = new StringBuilder("报表风格：按参考图选一种，判断不出时用「")
                .append(styleName(style)).append("」。各风格的要求：");
        // Without a fixed style, all four styles are spelled out so the model can pick one from
        // the image. The passed style is only the fallback.
        for (String name : List.of("screen", "dashboard", "monthly", "print")) {
            sb.append("\n- ").append(name).append("：").append(styleDescription(name));
        }
        return sb.append(note).toString();
    }

    private static String styleDescription(String style) {
        if ("monthly".equals(style)) {
            return "月报（分节阅读：3 个指标卡，再加 3~5 个图表或表格小节，总数 6~8 个）";
        }
        if ("screen".equals(style)) {
            return "大屏（远距离观看：4 个指标卡，再加 4 个图表，不要明细表，总数 8 个。地图是大屏的主角：数据范围里有省份、大区（华东 / 华南…）或城市字段时，其中 1 个图表做「按省份（或大区 / 城市）统计某指标」，question 末尾写明「用地图展示」，size=l，作为大屏的视觉中心；没有任何地理字段时，改为 1 个两个维度交叉的统计（如「各月份各产品类别的销售额」），question 末尾写明「用3D柱状图展示」，size=l，作为视觉中心，找不到合适的两个维度时用时间趋势当视觉中心。构成占比类的图表最多 1 个在 question 末尾写明「用3D环形图展示」。3D地图只在用户明确要求时才用）";
        }
        if ("print".equals(style)) {
            return "打印（A4 纸质阅读：2~3 个指标卡，再加 3~4 个汇总表格或图表小节，可以有 1 个明细表，总数 6~8 个）";
        }
        return "仪表盘（栅格卡片：3~4 个指标卡，再加 3~4 个图表，最多 1 个明细表，总数 6~8 个）";
    }

    private static String styleName(String style) {
        if ("monthly".equals(style)) return "月报";
        if ("screen".equals(style)) return "大屏";
        if ("print".equals(style)) return "打印";
        return "仪表盘";
    }

    /** 从计划项复制身份字段（key/title/question/kind/size，以及有值时的 domainId/display/htmlIdea）到新的分析项。 */
    private static Map<String, Object> copyPlanFields(Map<String, Object> planItem) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", planItem.get("key"));
        out.put("title", planItem.get("title"));
        out.put("question", planItem.get("question"));
        out.put("kind", planItem.get("kind"));
        out.put("size", planItem.get("size"));
        if (planItem.get("domainId") != null) out.put("domainId", planItem.get("domainId"));
        if (planItem.get("display") != null) out.put("display", planItem.get("display"));
        // htmlIdea is copied only when HtmlComponents reports one.
        if (HtmlComponents.hasHtmlIdea(planItem)) out.put("htmlIdea", planItem.get("htmlIdea"));
        return out;
    }

    /** 把清洗后的 htmlIdea 写入计划项：表格项不写，兄弟项中已有 3 个 htmlIdea 时也不写。 */
    private static void attachHtmlIdea(Map<String, Object> item, String rawIdea, List<Map<String, Object>> itemPlans) {
        String clean = HtmlComponents.toPlainText(rawIdea);
        // A null cleaned idea or a table item gets no htmlIdea.
        if (clean == null || "table".equals(item.get("kind"))) return;
        // The cap counts ideas already present among the plans passed in. For example, with three
        // present, a fourth is dropped.
        if (itemPlans.stream().filter(HtmlComponents::hasHtmlIdea).count() >= 3) return;
        item.put("htmlIdea", clean);
    }

}
