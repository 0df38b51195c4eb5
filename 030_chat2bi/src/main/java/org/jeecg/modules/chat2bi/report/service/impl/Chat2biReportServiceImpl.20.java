package org.jeecg.modules.chat2bi.report.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 智能报表服务实现：按数据域生成报表需求样例，并维护以 JSON 保存的报表定义。
 */
@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    /**
     * One mapper is shared by all calls. ObjectMapper is thread-safe for reading and writing once
     * configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String STATUS_OK = "ok";
    private static final String TEXT_KIND = "text";
    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    /** 报表风格允许值。 */
    private static final Set<String> REPORT_STYLES =
            Set.of("dashboard", "monthly", "screen", "print");
    private static final int MAX_ACTION_ITEMS = 8;

    private static final int MAX_ROWS = 500;
    private static final int MAX_CELLS = 1000;
    private static final int MAX_CELLS2 = 1_000_000;
    private static final int[] ROW_LIMITS = {200, 100, 50};
    private static final int MAX_ATTEMPTS = 2;

    private static final int CELL_TEXT_LIMIT = 50;

    private static final int MAX_OPTIONS = 30;

    private static final int CHART_ROW_CAP = 500;

    private static final TimeZone CHINA_TIME_ZONE = TimeZone.getTimeZone("GMT+8");

    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private IChat2biTermService termService;
    @Lazy
    @Autowired(required = false)
    private IJimuAiAssistantService jimuAiAssistantService;

    /** 把区块列表应用到报表上的回调。 */
    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    /** 区块操作参数。 */
    private static class ItemDraft {
        String action;
        String itemId;
        String title;
        String chartType;
        String question;
        String kind;
        String style;
        String targetId;
        String position;
        String text;
        Map<String, Object> spec;
        String sql;
        Map<String, Object> options;
        boolean detail;
        Map<String, Object> layout;
        Map<String, Object> params;
        String mapName;
        String regionField;
        String metricField;
        String note;
        String summary;
        /**
         * Blocks are visible unless this is set to false.
         */
        boolean visible = true;
    }

    /** 区块结果：区块数据与提示消息。 */
    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    /** 候选区块值对象。 */
    private static class Candidate {
        String title;
        String question;
        String chartType;
        boolean detail;
        Map<String, Object> spec;
    }

    /** 线程安全的事件通道：发送与取消检查共用同一把锁。 */
    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final java.util.function.BooleanSupplier cancelled;

        EventChannel(BiConsumer<String, Object> emitter, java.util.function.BooleanSupplier cancelled) {
            // Both wrappers lock the same object, so a send and a cancel check never run at the
            // same time. A null emitter or cancel supplier stays null rather than being wrapped.
            final Object lock = new Object();
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) { emitter.accept(event, data); }
            };
            this.cancelled = cancelled == null ? null : () -> {
                synchronized (lock) { return cancelled.getAsBoolean(); }
            };
        }
    }

    // ============== 报表样例生成 ==============

    /**
     * 由 LLM 根据数据域结构生成报表需求样例（标题/需求/风格）。
     *
     * @param domains 数据域清单，其结构描述作为提示词的数据范围
     * @return 标题/需求/风格三元组列表（上限 6 条）；无合法结果返回空列表
     */
    private List<Map<String, Object>> generateAiItems(List<Chat2biDomain> domains) {
        String systemPrompt = "你是资深数据分析师。根据给出的数据范围，为业务人员写 6 条「一句话生成报表」"
                + "的需求示例，每条都要能生成一份内容丰满、图表好看的分析报表。\n"
                + "严格要求：\n"
                + "1. 只输出一行 JSON，不要 markdown、不要解释：{\"list\":[{\"title\":\"场景名（不超过 10 个字）\","
                + "\"question\":\"报表需求（40~70 字）\",\"style\":\"dashboard|monthly|screen|print\"}]}\n"
                + "2. 每条是一个真实的业务场景（如经营概览、渠道分析、客户分析、产品结构、经营月报、管理驾驶舱大屏），"
                + "像业务人员说的话，写清：核心指标 2~4 个、分析维度 2~3 个、时间粒度（如按月看趋势）、排名范围（如前 10 名）。\n"
                + "3. 只能使用数据范围里有的指标、维度和业务术语，不得臆造；不要写死具体的日期或年份。\n"
                + "4. 6 条之间场景不重复；style 搭配：至少 1 条 monthly（月报）、1 条 screen（大屏），其余用 dashboard（仪表盘），可以有 1 条 print（打印）。\n";
        String user = "数据范围：\n" + describeDomains2(domains);
        String raw = jimuAiAssistantService.callAi(systemPrompt, user);
        JsonNode obj = extractJsonObject(raw);
        List<Map<String, Object>> result = new ArrayList<>();
        if (obj == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        for (JsonNode node : obj.path("list")) {
            String question = limitText(node.path("question").asText("").trim(), 200);
            // Questions are compared after the 200-character cut. A repeated, empty or rejected
            // question does not count toward the limit of 6.
            if (question.isEmpty() || !seen.add(question) || hasSensitiveWord(question, domains)) {
                continue;
            }
            String title = limitText(node.path("title").asText("").trim(), 12);
            if (isBlank(title)) {
                // A blank title falls back to the first 10 characters of the question.
                title = limitText(question, 10);
            }
            String style = node.path("style").asText("").trim();
            if (!REPORT_STYLES.contains(style)) {
                style = "dashboard";
            }
            result.add(buildSpecMap(title, question, style));
            if (result.size() >= 6) {
                break;
            }
        }
        return result;
    }

    /** 把各数据域的可用指标、维度与术语整理成纯文本，喂给 LLM。 */
    private String describeDomains2(List<Chat2biDomain> domains) {
        StringBuilder sb = new StringBuilder();
        for (Chat2biDomain domain : domains) {
            sb.append("数据域「").append(stringOf(domain.getName())).append("」");
            if (!isBlank(domain.getDescription())) {
                sb.append("：").append(limitText(domain.getDescription().trim(), 100));
            }
            sb.append('\n');
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            // A null table list is treated as a domain with no tables.
            for (Chat2biTable table : tables == null ? new ArrayList<Chat2biTable>() : tables) {
                List<String> metrics = new ArrayList<>();
                List<String> dimensions = new ArrayList<>();
                for (Map<String, Object> column : parseItemMaps(table.getColumnsJson())) {
                    // Only an explicit false disables a column; a missing "enabled" counts as
                    // enabled. Primary-key columns never reach the prompt.
                    if (Boolean.FALSE.equals(column.get("enabled")) || "pk".equals(stringOf(column.get("type")))) {
                        continue;
                    }
                    String name = isBlank(stringOf(column.get("alias"))) ? stringOf(column.get("col")) : stringOf(column.get("alias"));
                    // Any type other than "metric", including a missing type, is listed as a
                    // dimension.
                    List<String> target = "metric".equals(stringOf(column.get("type"))) ? metrics : dimensions;
                    // At most 8 metrics and 8 dimensions are listed per table.
                    if (!isBlank(name) && target.size() < 8) {
                        target.add(name);
                    }
                }
                sb.append("  - ").append(isBlank(table.getLabel()) ? table.getName() : table.getLabel())
                  .append("：指标 ").append(metrics.isEmpty() ? "无" : String.join("、", metrics))
                  .append("；维度 ").append(dimensions.isEmpty() ? "无" : String.join("、", dimensions))
                  .append('\n');
            }
            // 附上业务术语名称，最多 10 个
            List<Chat2biTerm> terms = termService.listByDomain(domain.getId());
            if (terms != null && !terms.isEmpty()) {
                List<String> termNames = new ArrayList<>();
                for (Chat2biTerm t : terms) {
                    // Blank term names are skipped, and at most 10 are listed per domain.
                    if (!isBlank(t.getName()) && termNames.size() < 10) {
                        termNames.add(t.getName());
                    }
                }
                sb.append("  - 业务术语：").append(String.join("、", termNames)).append('\n');
            }
            // The length is only checked after a whole domain is appended, so the builder can pass
            // 3000. The final substring cuts it to exactly 3000 characters.
            if (sb.length() > 3000) {
                break;
            }
        }
        // Cuts the text to exactly 3000 characters even when the last domain is only partly
        // included.
        return sb.length() > 3000 ? sb.substring(0, 3000) : sb.toString();
    }

    /**
     * 按模板拼报表需求样例。
     * <ol>
     *   <li>助手问法不少于 2 条时，用前 4 条拼「综合分析」。</li>
     *   <li>助手问法不少于 5 条时，用第 5~8 条拼「专题月报」。</li>
     *   <li>每个数据域各拼一条「概览」和一条「大屏」。</li>
     * </ol>
     *
     * @param assistant 提供问法列表的助手
     * @param domains   数据域清单
     * @return 样例条目列表（上限 6 条）
     */
    private static List<Map<String, Object>> buildTemplateItems(Chat2biAssistant assistant,
                                                                List<Chat2biDomain> domains) {
        List<Map<String, Object>> result = new ArrayList<>();

        List<String> qs = parseQuestions(assistant.getQuestionsJson());

        if (qs.size() >= 2) {
            List<String> combine = qs.subList(0, Math.min(4, qs.size()));
            result.add(buildSpecMap(
                    "综合分析",
                    "做一份综合分析报告：" + String.join("、", combine) + "，顶部放核心指标卡，再配趋势、占比和排名图表",
                    "dashboard"));
        }
        if (qs.size() >= 5) {
            // Example: with 6 questions, the overview uses indexes 0–3 and the monthly uses 4–5.
            // With 2–4 questions, only the overview is built.
            List<String> mq = qs.subList(4, Math.min(8, qs.size()));
            result.add(buildSpecMap(
                    "专题月报",
                    "生成一份月报：" + String.join("、", mq) + "，按月看变化并总结主要结论",
                    "monthly"));
        }

        for (Chat2biDomain domain : domains) {
            String name = stringOf(domain.getName()).trim();
            // Domains with a blank name give no sample items.
            if (name.isEmpty()) continue;
            String shortName = limitText(name, 8);
            result.add(buildSpecMap(
                    shortName + "概览",
                    "做一份「" + name + "」经营概览：核心指标汇总、按月趋势、主要维度的构成占比和前 10 名排名，"
                    + "最后附重点明细",
                    "dashboard"));
            result.add(buildSpecMap(
                    shortName + "大屏",
                    "做一个「" + name + "」数据大屏：4 个核心指标，配按月趋势、构成占比和前 10 名排名",
                    "screen"));
        }
        // Order is kept: assistant items first, then two per domain in list order. With both
        // assistant items present, only the first two domains fit (2 + 2×2 = 6).
        List<Map<String, Object>> out = result.size() > 6 ? new ArrayList<>(result.subList(0, 6)) : result;
        return out;
    }

    // ============== 序列化与 JSON 工具 ==============

    /** 从问法 JSON 数组里解析去重后的问题文本：元素可为对象（取 question/text/q/title）或字符串；解析失败返回已得结果。 */
    private static List<String> parseQuestions(String questionsJson) {
        List<String> out = new ArrayList<>();
        if (isBlank(questionsJson)) return out;
        try {
            // Malformed or non-array JSON fails here, before any element is read, so the result is
            // empty.
            List<Object> raw = mapper.readValue(questionsJson, new TypeReference<List<Object>>() {});
            for (Object o : raw == null ? new ArrayList<Object>() : raw) {
                String text = null;
                if (o instanceof Map<?, ?>) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    // The first non-blank key wins, in this order: question, text, q, title.
                    for (String key : new String[]{"question", "text", "q", "title"}) {
                        if (!isBlank(stringOf(m.get(key)))) {
                            text = stringOf(m.get(key)); break;
                        }
                    }
                } else if (o != null) {
                    text = String.valueOf(o);
                }
                // Texts are trimmed before the duplicate check, so " A" and "A" count as one
                // question.
                if (!isBlank(text) && !out.contains(text.trim())) out.add(text.trim());
            }
            return out;
        } catch (Exception ignored) {
        }
        return out;
    }

    /** 按 title / question / style 的固定键顺序组装样例条目。 */
    private static Map<String, Object> buildSpecMap(String title, String question, String style) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put("question", question);
        item.put("style", style);
        return item;
    }

    /** 时间的毫秒值文本；为 null 时返回 "0"。 */
    private static String timestampOf(Date d) {
        // A null date gives "0" instead of throwing, so a missing time still gives a numeric
        // string.
        return d == null ? "0" : String.valueOf(d.getTime());
    }

    /** 按 names 的顺序保留在 columns 中存在的列名，并去重。 */
    private static List<String> filterColumns(List<String> names, List<String> columns) {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            if (columns.contains(name) && !out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** 查询结果摘要；结果命中条数上限时追加提示。 */
    private static String summarizeWithLimit(List<String> columns, List<List<String>> rows, boolean detail,
                                             Integer limitHitAt) {
        String base = summarize(columns, rows, detail);
        return limitHitAt == null ? base
                : base + "（结果达到条数上限 " + limitHitAt + " 行，可能不完整）";
    }

    /** 查询结果的一句话摘要：单行给出指标值，多行给出指标最高与最低的分组。 */
    private static String summarize(List<String> columns, List<List<String>> rows, boolean detail) {
        if (rows == null || rows.isEmpty()) {
            return "未查询到数据。";
        }
        if (detail) {
            return "共查询到 " + rows.size() + " 条记录。";
        }
        if (columns.isEmpty()) {
            return "共返回 " + rows.size() + " 行数据。";
        }
        // 最后一列作为指标列
        int valueIndex = columns.size() - 1;
        String metric = columns.get(valueIndex);
        if (rows.size() == 1) {
            List<String> row = rows.get(0);
            if (row.size() <= valueIndex) {
                return "共返回 1 行数据。";
            }
            return columns.size() >= 2
                    ? "「" + dimensionLabel(columns, row) + "」的" + metric + "为 " + row.get(valueIndex) + "。"
                    : metric + "为 " + row.get(valueIndex) + "。";
        }
        if (columns.size() < 2) {
            return "共返回 " + rows.size() + " 行数据。";
        }
        int maxIndex = -1;
        int minIndex = -1;
        BigDecimal max = null;
        BigDecimal min = null;
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            // Rows too short to hold the metric column, or whose value is not numeric, are left
            // out of the max/min search.
            BigDecimal value = row.size() > valueIndex ? parseDecimal(row.get(valueIndex)) : null;
            if (value == null) {
                continue;
            }
            // The strict comparisons keep the first row on ties. Example: values 5, 9, 9, 2 give
            // max at index 1 and min at index 3.
            if (max == null || value.compareTo(max) > 0) {
                max = value;
                maxIndex = i;
            }
            if (min == null || value.compareTo(min) < 0) {
                min = value;
                minIndex = i;
            }
        }
        // No row held a numeric metric, so only the row count is given.
        if (maxIndex < 0) {
            return "共返回 " + rows.size() + " 行数据。";
        }
        StringBuilder sb = new StringBuilder("「").append(dimensionLabel(columns, rows.get(maxIndex))).append("」的")
                .append(metric).append("最高（").append(rows.get(maxIndex).get(valueIndex)).append("）");
        // When every parsable value is equal, or only one row parses, min and max are the same row
        // and only the maximum is reported.
        if (minIndex >= 0 && minIndex != maxIndex) {
            sb.append("，「").append(dimensionLabel(columns, rows.get(minIndex))).append("」最低（")
                    .append(rows.get(minIndex).get(valueIndex)).append("）");
        }
        return sb.append("，共 ").append(rows.size()).append(" 组数据。").toString();
    }

    private Map<String, Object> parseSpec(Chat2biReport report) {
        // A blank spec starts an empty, mutable definition. Malformed JSON is logged with the
        // report id and thrown, so no caller works on a partial spec.
        if (isBlank(report.getSpecJson())) return new LinkedHashMap<>();
        try {
            return mapper.readValue(report.getSpecJson(), new TypeReference<LinkedHashMap<String, Object>>() {});
        } catch (Exception ex) {
            log.error("[chat2bi] 智能报表[{}]定义解析失败：{}", report.getId(), ex.getMessage());
            throw new RuntimeException("报告定义已损坏，无法读取");
        }
    }

    private static List<Map<String, Object>> itemsOf(Map<String, Object> spec) {
        List<Map<String, Object>> items = new ArrayList<>();
        Object raw = spec.get("items");
        if (raw instanceof List) {
            for (Object item : (List<?>) raw) {
                if (item instanceof Map) {
                    items.add((Map<String, Object>) item);
                }
            }
        }
        // Entries that are not maps are dropped, and "items" is replaced by this new list. Adding
        // or removing on the returned list therefore changes the spec that is serialized later.
        spec.put("items", items);
        return items;
    }

    private static String toJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception ex) {
            throw new RuntimeException("报告定义序列化失败：" + ex.getMessage());
        }
    }

    /** 从 LLM 响应中取首个 { 到末个 } 之间的文本解析为 JSON 对象；失败返回 null。 */
    private static JsonNode extractJsonObject(String content) {
        if (content == null) return null;
        // Text before the first brace and after the last one is ignored, so prose or code fences
        // around the JSON still parse. A top-level array, or text with no closing brace after the
        // opening one, returns null.
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        try {
            JsonNode node = mapper.readTree(content.substring(start, end + 1));
            return node != null && node.isObject() ? node : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static List<Map<String, Object>> parseItemMaps(String json) {
        if (isBlank(json)) return new ArrayList<>();
        try {
            // Null, blank or malformed JSON all give an empty, mutable list.
            List<Map<String, Object>> list = mapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
            return list == null ? new ArrayList<>() : list;
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    private static List<String> parseStringList(String json) {
        List<String> out = new ArrayList<>();
        if (isBlank(json)) return out;
        try {
            List<Object> list = mapper.readValue(json, new TypeReference<List<Object>>() {});
            if (list != null) {
                for (Object o : list) {
                    // Null elements are dropped. Other values, such as numbers, become their
                    // string form.
                    if (o != null) out.add(String.valueOf(o));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static List<String> toStringList(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o != null) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    private static BigDecimal parseDecimal(String s) {
        if (s == null) return null;
        // Thousands separators are removed first, so "1,234.5" parses as 1234.5. Percent strings
        // return null and never count as numbers.
        String t = s.replace(",", "").trim();
        if (t.isEmpty() || t.endsWith("%")) return null;
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String formatDecimal(BigDecimal v) {
        // Only values with more than 2 decimals are rounded. Examples: 3.14159 → "3.14", 2.50 →
        // "2.5", 100.00 → "100"; toPlainString keeps "100" from turning into "1E+2".
        BigDecimal scaled = v.scale() > 2 ? v.setScale(2, RoundingMode.HALF_UP) : v;
        return scaled.stripTrailingZeros().toPlainString();
    }

    /**
     * 生成图表类型候选描述。
     * aiOnly 为 true 时仅列出可被 AI 选择的图表类型。
     */
    private static String describeChartTypes(boolean aiOnly) {
        List<String> parts = new ArrayList<>();
        for (Chat2biChartType ct : Chat2biChartType.values()) {
            // Output format is "key（label）", joined with " / ".
            if (aiOnly && !ct.isAiSelectable()) continue;
            parts.add(ct.getKey() + "（" + ct.getLabel() + "）");
        }
        return String.join(" / ", parts);
    }

    /** 返回不可被 AI 选择的图表类型描述。 */
    private static String describeNonAiChartTypes() {
        List<String> parts = new ArrayList<>();
        for (Chat2biChartType ct : Chat2biChartType.values()) {
            if (!ct.isAiSelectable()) {
                parts.add(ct.getKey() + "（" + ct.getLabel() + "）");
            }
        }
        return String.join(" / ", parts);
    }

    private static String normalizeStyle(String style) {
        // A null or unknown style falls back to "dashboard", the same default used for model
        // output.
        return style != null && REPORT_STYLES.contains(style) ? style : "dashboard";
    }

    /** 返回按整秒截断的当前时间。 */
    private static Date nowSeconds() {
        long ms = System.currentTimeMillis();
        // Drops the milliseconds. Example: 1234567 ms becomes 1234000 ms.
        return new Date(ms - ms % 1000);
    }

    private static String formatDateTime(Date d) {
        if (d == null) return null;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // fixed GMT+8 zone makes output independent of the server time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(CHINA_TIME_ZONE);
        return fmt.format(d);
    }

    /** 文本截断：null 返回空串。 */
    private static String limitText(String s, int max) {
        // Null becomes an empty string, so callers can chain trim() and isEmpty() without a null
        // check.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String newId() {
        // Gives a 32-character hex id with the dashes removed.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    private static String stringOf(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        // trim() strips only characters up to U+0020, so full-width spaces count as content.
        return s == null || s.trim().isEmpty();
    }
}
