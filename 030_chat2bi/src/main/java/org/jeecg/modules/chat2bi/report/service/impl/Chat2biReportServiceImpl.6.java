package org.jeecg.modules.chat2bi.report.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.ReportStyles;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.analysis.TableDisplayConfig;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

/**
 * AI 报告服务实现。
 */
@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";

    /** 看板分析项的类型：KPI 卡片 / 图表 / 明细表格。 */
    private static final Set<String> ANALYSIS_KINDS = Set.of("kpi", "chart", "table");
    /** 文字说明块的类型。 */
    private static final String TEXT_KIND = "text";
    private static final Set<String> SIZES = Set.of("s", "m", "l");
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");

    private static final int DEFAULT_TITLE_LIMIT = 12;
    private static final int MAX_ROWS = 500;
    private static final int MAX_CELLS2 = 1_000_000;
    private static final int CHART_ROW_CAP = 500;


    /** 一份报表规划编排出来的分析项。 */
    private static class Plan {
        String title;
        List<Map<String, Object>> items = new ArrayList<>();
        /** AI 给出的排版风格。 */
        String style;
        /** AI 给出的配色主题。 */
        String screenTheme;
        /** 完整的分析项（含示例数据）。 */
        List<Map<String, Object>> detailItems;
        /** 规划阶段跳过的说明。 */
        List<String> errors = new ArrayList<>();
    }

    /**
     * 对报告分析项的修改回调。
     */
    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class ItemDraft {
        String key;
        String title;
        String question;
        String kind;
        String size;
        String sql;
        String domainId;
        String tableName;
        String prefChartType;
        String dataTime;
        Map<String, Object> spec;
        String sourceKey;
        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> display;
        Map<String, Object> params;
        String error;
        String html;
        String htmlIdea;
        String chartType;
        String instruction;
        boolean reuseLocal = true;
    }

    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    private static class Candidate {
        String key;
        String question;
        boolean detail;
        Map<String, Object> spec;
        String error;
    }

    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        /**
         * Both wrappers share one lock, so events from concurrent workers are emitted one at a
         * time and a cancellation check never runs in the middle of an emit. A null emitter or
         * check stays null.
         */
        EventChannel(BiConsumer<String, Object> emitter,
                     BooleanSupplier cancelled) {
            final Object lock = new Object();
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) {
                    emitter.accept(event, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                synchronized (lock) {
                    return cancelled.getAsBoolean();
                }
            };
        }

    }

    /**
     * 用 LLM 规划报告（标题 + 每项标题/问题/分析类型）。输出不合规时带上问题重试一次，
     * 仍不合规则按整句需求生成单个分析项。
     *
     * @param images 用户附带的参考图；非空时最多规划 12 项，并采用 AI 给出的风格与主题。
     */
    private Plan planReport(String question, String requestedStyle, boolean requestedStyleTouched, List<Chat2biDomain> domains, List<String> images) {
        String userMsg = "数据范围：\n" + describeDomains(domains) + "\n"
                + styleInstructions(requestedStyle, requestedStyleTouched, !images.isEmpty())
                + (images.isEmpty() ? "" : "\n用户附带了 " + images.size() + " 张参考图") + "\n\n报表需求：" + question;

        String raw = null;
        String lastProblem = null;
        // At most two AI calls. The second call sends the previous raw output and the reason it
        // was rejected. A "blocked" answer, or an empty item list that comes with skip reasons,
        // throws at once and is not retried.
        for (int attempt = 0; attempt < 2; attempt++) {
            String prompt = lastProblem == null ? userMsg : appendProblem(userMsg, raw, lastProblem);
            // 只在第一次调用时携带参考图。
            raw = callAi(REPORT_PROMPT_TEMPLATE, prompt, attempt == 0 ? images : List.of());
            JsonNode root = extractJsonObject(raw);
            if (root == null) {
                lastProblem = "输出不是合法的 JSON";
                continue;
            }
            if (root.path("blocked").asBoolean(false)) {
                String reason = root.path("reason").asText("");
                throw new RuntimeException("无法生成报告：" + (isBlank(reason) ? "需求超出了助理的数据范围" : reason));
            }
            // Up to 8 items, or 12 when reference images are attached.
            Plan plan = buildPlan(root, domains, images.isEmpty() ? 8 : 12);
            if (!plan.items.isEmpty()) {
                // The AI-chosen style and theme are used only when images are attached. Otherwise
                // the caller's requested style stays in force.
                if (!images.isEmpty()) {
                    plan.style = ReportStyles.normalizeStyle(root.path("style").asText(""));
                    plan.screenTheme = ReportStyles.normalizeTheme(root.path("screenTheme").asText(""));
                }
                return plan;
            }
            if (!plan.errors.isEmpty()) {
                throw new RuntimeException("无法生成报告：" + String.join("；", plan.errors));
            }
            lastProblem = "items 为空，或分析项缺少 question";
        }
        log.warn("[chat2bi] 报表规划两次输出都不合规，按整句需求生成单个分析项。AI 最后输出：{}", raw);
        // After two failed attempts the whole request becomes one large chart item. It is bound to
        // a domain only when exactly one domain is in scope.
        Plan fallback = new Plan();
        fallback.title = limitText(question, 20);
        fallback.items.add(buildPlanItem("i1", limitText(question, 16), question, "chart", "l",
                domains.size() == 1 ? domains.get(0).getId() : null));
        return fallback;
    }

    private Plan buildPlan(JsonNode root, List<Chat2biDomain> domains, int maxItems) {
        Plan plan = new Plan();
        plan.title = limitText(root.path("title").asText("").trim(), 50);
        if (!isBlank(plan.title) && hasSensitiveWord(plan.title, domains)) {
            plan.title = "";
        }
        Set<String> seenQuestions = new HashSet<>();
        for (JsonNode it : root.path("items")) {
            // Keys come from the current item count, so skipped entries use no number and keys
            // stay i1, i2, … with no gaps.
            if (plan.items.size() >= maxItems) {
                break;
            }
            String q = limitText(it.path("question").asText("").trim(), 500);
            // Questions are compared after trimming and cutting to 500 chars, so near-identical
            // long questions can count as duplicates.
            if (q.isEmpty() || !seenQuestions.add(q)) {
                continue;
            }
            String kind = it.path("kind").asText("");
            if (!ANALYSIS_KINDS.contains(kind)) {
                kind = "chart";
            }
            String size = it.path("size").asText("");
            if (!SIZES.contains(size)) {
                size = sizeCode(kind);
            }
            String title = it.path("title").asText("").trim();
            String key = "i" + (plan.items.size() + 1);
            Map<String, Object> item = buildPlanItem(key, chartTitle(limitText(isBlank(title) ? q : title, 30),
                    "分析项 " + key.substring(1), domains), q, kind, size, findDomainId(it.path("domain").asText(""), domains));
            if ("table".equals(kind)) {
                TableDisplayConfig.applyDisplayPatch(item, TableDisplayConfig.extractPatch(it));
            }
            attachHtmlIdea(item, it.path("html").asText(""), plan.items);
            plan.items.add(item);
        }
        collectSkipped(root, plan.errors);
        return plan;
    }

    /**
     * 用 LLM 规划示例数据报告：每个分析项都是 LLM 自造的示例数据（dataMode = static）。
     * AI 判定需求无法用示例数据展示时抛出异常。
     */
    private Plan planSample(String question, String requestedStyle, boolean requestedStyleTouched, List<Chat2biDomain> domains, List<String> images) {
        // Domain descriptions are left out here, because every item carries its own AI-made sample
        // data.
        String userMsg = styleInstructions(requestedStyle, requestedStyleTouched, !images.isEmpty())
                + (images.isEmpty() ? "" : "\n用户附带了 " + images.size() + " 张参考图") + "\n\n报表需求：" + question;
        int maxItems = images.isEmpty() ? 8 : 12;

        String raw = null;
        String lastProblem = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            String prompt = lastProblem == null ? userMsg : appendProblem(userMsg, raw, lastProblem);
            raw = callAi(ReportUtil.buildSystemPrompt(), prompt, attempt == 0 ? images : List.of());
            JsonNode root = extractJsonObject(raw);
            if (root == null) {
                lastProblem = "输出不是合法的 JSON";
                continue;
            }
            if (root.path("blocked").asBoolean(false)) {
                String reason = root.path("reason").asText("");
                throw new RuntimeException("无法生成报告：" + (isBlank(reason) ? "需求无法用示例数据展示" : reason));
            }
            Plan plan = new Plan();
            plan.title = limitText(root.path("title").asText("").trim(), 50);
            if (!isBlank(plan.title) && hasSensitiveWord(plan.title, domains)) {
                plan.title = "";
            }
            plan.detailItems = new ArrayList<>();
            for (JsonNode it : root.path("items")) {
                if (plan.items.size() >= maxItems) {
                    break;
                }
                String key = "i" + (plan.items.size() + 1);
                Map<String, Object> full = buildItem(it, key, null, domains);
                // 最多保留 3 个带 htmlIdea 的分析项
                if (full != null && HtmlComponents.hasHtmlIdea(full)
                        && plan.detailItems.stream().filter(HtmlComponents::hasHtmlIdea).count() >= 3) {
                    full.remove("htmlIdea");
                }
                if (full == null) {
                    continue;
                }
                plan.detailItems.add(full);
                // plan.items mirrors detailItems one-for-one and carries no domain, since sample
                // items query nothing.
                plan.items.add(buildPlanItem(stringOf(full.get("key")), stringOf(full.get("title")),
                        stringOf(full.get("question")), stringOf(full.get("kind")), stringOf(full.get("size")), null));
            }
            collectSkipped(root, plan.errors);
            if (!plan.items.isEmpty()) {
                // In sample mode the AI's style and theme are always taken, with or without
                // images.
                plan.style = ReportStyles.normalizeStyle(root.path("style").asText(""));
                plan.screenTheme = ReportStyles.normalizeTheme(root.path("screenTheme").asText(""));
                return plan;
            }
            lastProblem = "items 为空，或分析项缺少 columns / rows";
        }
        log.warn("[chat2bi] 示例数据报表规划两次输出都不合规，AI 最后输出：{}", limitText(raw, 2000));
        // Unlike planReport there is no single-item fallback, because there is no real query to
        // fall back to.
        throw new RuntimeException("没能生成示例数据，请换个说法再试");
    }

    /** 把 LLM 自造的一张表（列 + 示例行）写成静态分析项；表无效或含敏感词时返回 null。 */
    private Map<String, Object> buildItem(JsonNode it, String key, String fallbackTitle, List<Chat2biDomain> domains) {
        ReportUtil.Table2 sample = ReportUtil.parseTable(it);
        if (sample == null) {
            return null;
        }
        // Only the first 20,000 chars of the table's plain text are checked for sensitive words.
        if (hasSensitiveWord(limitText(ReportUtil.toPlainText(sample), 20_000), domains)) {
            return null;
        }
        String kind = it.path("kind").asText("");
        if (!ANALYSIS_KINDS.contains(kind)) {
            // 没给合法的 kind 则按形状兜底：单行单列为 kpi，其余默认 chart
            kind = sample.rows.size() == 1 && sample.columns.size() == 1 ? "kpi" : "chart";
        }
        String size = it.path("size").asText("");
        if (!SIZES.contains(size)) {
            size = sizeCode(kind);
        }
        String rawTitle = limitText(it.path("title").asText("").trim(), 30);
        // With no usable title, the first column name is used. With no fallbackTitle, "分析项 N" is
        // built from the key number.
        String title = chartTitle(isBlank(rawTitle) ? sample.columns.get(0) : rawTitle,
                isBlank(fallbackTitle) ? "分析项 " + key.substring(1) : fallbackTitle, domains);
        // The question is fixed text marking the item as sample data, not the user's wording.
        Map<String, Object> item = toFullItem(buildPlanItem(key, title, "示例数据，非真实业务数据", kind, size, null));
        String prefChartType = it.path("chart").asText("").trim();
        boolean detailTable = "table".equals(kind);
        item.put("dataMode", "static");
        item.put("detail", detailTable);
        Map<String, Object> display = detailTable ? TableDisplayConfig.extractPatch(it) : null;
        ReportUtil.Table2 cleaned = detailTable ? ReportUtil.removeTotalRows(sample) : null;
        if (cleaned != null) {
            sample = cleaned;
            // Rows that repeat a row key get grouped on the first column, but only when the AI
            // gave no layout.
            if ((display == null || display.get("layout") == null) && ReportUtil.hasDuplicateRowKeys(sample)) {
                // The patch is copied before "layout" is added, so the map returned by
                // extractPatch is never written to.
                display = display == null ? new LinkedHashMap<>() : new LinkedHashMap<>(display);
                display.put("layout", TableDisplayConfig.normalizeLayout(Map.of("type", "group", "dims", 1)));
            }
        }
        applyTable(item, sample, choosePrefChartType(kind, prefChartType, prefChartType, true, sample.columns, sample.rows));
        if (detailTable) {
            TableDisplayConfig.applyDisplayPatch(item, display);
        } else {
            // HTML ideas are attached only to non-table items. Tables get display settings
            // instead.
            attachHtmlIdea(item, it.path("html").asText(""), List.of());
        }
        return item;
    }

    /**
     * Replaces the item's data outright. Status, error, filters and refreshError are reset, and
     * sum columns are emptied. prefChartType keeps the intended chart type, while chartType is
     * chosen again for the new columns and rows.
     */
    private static void applyTable(Map<String, Object> item, ReportUtil.Table2 table, String leaderChartType) {
        item.put("status", STATUS_OK);
        item.put("error", null);
        item.put("columns", table.columns);
        item.put("sumCols", new ArrayList<>());
        item.put("prefChartType", leaderChartType);
        item.put("chartType", chooseChartType(leaderChartType, table.columns, table.rows));
        item.remove("filters");
        item.remove("refreshError");
        putInsightAndData(item, table.columns, table.rows, Boolean.TRUE.equals(item.get("detail")));
        item.put("dataTime", formatDateTime(new Date()));
    }

    // 直接编辑示例数据

    /**
     * 直接保存用户编辑的示例数据（列 + 行），覆盖示例数据分析项并保留图表类型意图。仅支持示例数据分析项。
     */
    @Override
    public Chat2biReport saveStaticData(String reportId, String key, List<Object> columns, List<Object> rows,
                                        Integer version, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        // A null version skips the concurrency check. Otherwise the save is rejected if the report
        // has changed since the client loaded it.
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        // The table is built and screened before saving, so rejected input never reaches the retry
        // loop.
        ReportUtil.Table2 table = ReportUtil.buildTable(columns, rows);
        if (table == null) {
            throw new RuntimeException("至少保留一列表头和一行数据");
        }
        rejectSensitive(limitText(ReportUtil.toPlainText(table), 20_000),
                resolveDomains(assistant, username, roles, tenantId), "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        return saveWithRetry(report, username, tenantId, null, (current, items) -> {
            // The item is looked up again in the current items passed to the callback, because the
            // report may have changed since it was first loaded.
            Map<String, Object> item = findItem(items, key);
            if (item == null || isHidden(item)) {
                throw new RuntimeException("该分析项已被删除，请刷新页面后重试");
            }
            if (!ReportUtil.isStaticDataItem(item)) {
                throw new RuntimeException("只有示例数据可以直接编辑，真实数据请用「编辑数据（SQL）」修改");
            }
            String leaderChartType = stringOf(item.get("prefChartType"));
            // The old columns must be read before applyTable overwrites them, so flagStaleHtml can
            // compare the two.
            List<String> beforeColumns = readColumns(item);
            // With no stored preference, the current chartType becomes the intent to keep.
            applyTable(item, table, isBlank(leaderChartType) ? stringOf(item.get("chartType")) : leaderChartType);
            flagStaleHtml(item, beforeColumns);
        });
    }

    /**
     * 保存或清除某个分析项的自定义 HTML：校验版本与项存在后写入 item.html / htmlIdea，html 为空时清除。
     */
    @Override
    public Chat2biReport saveItemHtml(String reportId, String key, String html, String idea,
                                      Integer version, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        // Blank html means "clear". Non-blank html from which no HTML can be extracted is an
        // error, not a clear.
        String cleanHtml = isBlank(html) ? null : HtmlComponents.extractHtml(html);
        if (!isBlank(html) && cleanHtml == null) {
            throw new RuntimeException("不是有效的 HTML 代码");
        }
        String cleanIdea = HtmlComponents.toPlainText(idea);
        // The sensitivity check runs only when HTML is being saved. Clearing skips it.
        if (cleanHtml != null) {
            rejectSensitive(cleanHtml + (cleanIdea == null ? "" : "\n" + cleanIdea),
                    resolveDomains(assistant, username, roles, tenantId), "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        }
        return saveWithRetry(report, username, tenantId, null, (current, items) -> {
            Map<String, Object> item = findItem(items, key);
            if (item == null || isHidden(item)) {
                throw new RuntimeException("该分析项已被删除，请刷新页面后重试");
            }
            if (cleanHtml == null) {
                clearHtml(item);
            } else {
                item.put("html", cleanHtml);
                // A null idea leaves any existing htmlIdea in place.
                if (cleanIdea != null) {
                    item.put("htmlIdea", cleanIdea);
                }
                item.remove("htmlError");
            }
        });
    }

    // 单项生成 HTML

    /**
     * 根据用户的效果描述为单个分析项生成 HTML。
     * 给出 oldHtml 时在其基础上修改，并把描述合并进之前的 htmlIdea。
     * 返回 {html, idea}，不写库。
     */
    @Override
    public Map<String, Object> genItemHtml(String reportId, String key, String request, String oldHtml,
                                           Boolean dark, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) {
            throw new RuntimeException("未登录或登录态失效");
        }
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        // The request is rejected before any AI call when the user's effect description is empty
        // or over 500 characters after trimming.
        requireAiConfigured();
        String userEffect = request == null ? "" : request.trim();
        if (userEffect.isEmpty()) {
            throw new RuntimeException("请描述要做成什么效果");
        }
        if (userEffect.length() > 500) {
            throw new RuntimeException("效果描述不能超过 500 个字");
        }
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        rejectSensitive(userEffect, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");

        // Reads the stored spec without saving anything, so no version check is needed here.
        Map<String, Object> spec = parseSpec(report);
        Map<String, Object> item = findItem(itemsOf(spec), key);
        if (item == null || isHidden(item)) {
            throw new RuntimeException("该分析项已被删除，请刷新页面后重试");
        }
        if (!hasData(item)) {
            throw new RuntimeException("该分析项还没有数据，请先重试取数");
        }

        String cleanOld = isBlank(oldHtml) ? null : HtmlComponents.extractHtml(oldHtml);
        // Works on a copy, so the prompt's htmlIdea never changes the item held in the parsed
        // spec.
        Map<String, Object> itemForPrompt = new LinkedHashMap<>(item);
        // When editing existing HTML, the new description is merged into the stored idea and also
        // sent as the change request. For a fresh build, the description alone becomes the idea.
        String idea = cleanOld == null ? HtmlComponents.toPlainText(userEffect)
                : mergeIdea(stringOf(item.get("htmlIdea")), userEffect);
        itemForPrompt.put("htmlIdea", idea);
        String html = generateHtml(itemForPrompt, report.getStyle(), stringOf(spec.get("screenTheme")), dark,
                cleanOld == null ? null : userEffect, cleanOld, domains);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("html", html);
        result.put("idea", idea);
        return result;
    }
}
