package org.jeecg.modules.chat2bi.report.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.PrintTemplates;
import org.jeecg.modules.chat2bi.report.analysis.ReportStyles;
import org.jeecg.modules.chat2bi.report.analysis.ReportText;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.report.vo.Chat2biReportActionResult;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 智能报表服务实现：列表、刷新、保存修改与对话修改分析项。
 */
@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> columns;
        Set<String> columnSet;
    }

    private static final String STATUS_OK = "ok";
    private static final String TEXT_KIND = "text";

    /** 分析项可选大小。 */
    private static final Set<String> SIZES = Set.of("s", "m", "l");
    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    /** 报告风格可选项。 */
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    /**
     * Also used as the cap on summary lines.
     */
    private static final int MAX_ACTION_ITEMS = 8;
    private static final int DEFAULT_TITLE_LIMIT = 12;
    private static final int MAX_ROWS = 500;
    private static final int MAX_CELLS = 1000;
    private static final int MAX_CELLS2 = 1_000_000;
    private static final int[] ROW_LIMITS = {200, 100, 50};
    private static final int MAX_ATTEMPTS = 2;
    private static final int CHART_ROW_CAP = 500;
    /** 大屏主题可选项。 */
    private static final Set<String> SCREEN_THEMES = ReportStyles.THEMES;

    /** 执行后会触发布局重置的操作种类。 */
    private static final Set<String> LAYOUT_OPS = Set.of("move", "size", "add", "remove");

    /** 入参中可写入分析项的布局字段名。 */
    private static final String[] LAYOUT_KEYS = {"layout", "screenLayout"};

    @Autowired
    private Chat2biReportDao reportDao;

    @Autowired
    private Chat2biSaasContext saasContext;

    /** 把一次修改应用到最新版本的报告分析项上，可重复执行。 */
    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class ItemEntry {
        Map<String, Object> item;
        String label;
    }

    /** 事件推送与取消检查共用一把锁，保证串行访问。 */
    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        /**
         * Both wrappers synchronise on the same private lock, so an event push and a cancel check
         * never run at the same time. A null emitter or supplier stays null instead of being
         * wrapped.
         */
        EventChannel(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            Object lock = new Object();
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) {
                    emitter.accept(event, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                boolean asBoolean;
                synchronized (lock) {
                    asBoolean = cancelled.getAsBoolean();
                }
                return asBoolean;
            };
        }
    }

    @Override
    public List<Chat2biReport> listByUser(String username, Integer tenantId) {
        if (isBlank(username)) {
            return Collections.emptyList();
        }
        return reportDao.listByUser(username, saasContext.getSaasMode(), tenantId);
    }

    @Override
    public Chat2biReport detail(String id, String username, Set<String> roles, Integer tenantId) {
        Chat2biReport report = getOwnedReport(id, username, tenantId);
        getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        return report;
    }

    @Override
    public Chat2biReport refresh(String id, boolean withSummary, String username, Set<String> roles, Integer tenantId) {
        Chat2biReport report = getOwnedReport(id, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        if (withSummary) {
            requireAiConfigured();
        }
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        // 报告需求原文命中敏感词时整体停止刷新
        if (hasSensitiveWord(report.getQuestion(), domains)) {
            // A sensitive word in the report's original question stops the whole refresh before
            // any item runs.
            throw new RuntimeException("报告需求命中了安全策略中的敏感内容，已停止刷新");
        }
        Map<String, Object> spec = parseSpec(report);
        List<Map<String, Object>> items = itemsOf(spec);
        Date now = nowSeconds();
        boolean anyRefreshed = false;

        // 逐项重跑保存的 SQL；单项失败只标记该项，不影响其他项
        for (Map<String, Object> item : items) {
            // Hidden items and items that never had data are left untouched and keep any old
            // refreshError.
            if (isHidden(item) || !hasData(item)) {
                continue;
            }
            // 静态示例项不参与刷新
            if (ReportUtil.isStaticDataItem(item)) {
                continue;
            }
            String aiSql = stringOf(item.get("aiSql"));
            String domainId = stringOf(item.get("domainId"));
            // Items without saved SQL or domain get an error mark but keep their previous data.
            if (isBlank(aiSql) || isBlank(domainId)) {
                item.put("refreshError", "该分析项没有可重跑的 SQL，请用对话修改重新生成");
                continue;
            }
            if (hasSensitiveWord(stringOf(item.get("question")), domains)) {
                item.put("refreshError", "该分析项的问题命中了安全策略中的敏感内容，已停止刷新");
                continue;
            }
            // One item's failure marks only that item. The stored message is capped at 500
            // characters, and a blank message falls back to a generic one.
            try {
                // 手工编辑过的 SQL 先复核
                if (Boolean.TRUE.equals(item.get("sqlEdited"))) {
                    verifySql(domainId, aiSql, username, roles);
                }
                Map<String, Object> out = runItemSql(item, domainId, aiSql, username, roles);
                applyRefreshResult(item, out, aiSql, now);
                anyRefreshed = true;
            } catch (Exception e) {
                log.warn("[chat2bi] 智能报表[{}]分析项[{}]刷新失败：{}", id, item.get("key"), e.getMessage());
                item.put("refreshError", limitText(isBlank(e.getMessage()) ? "刷新失败" : e.getMessage(), 500));
            }
        }

        // 仅显式要求时才用本次取数重写摘要
        if (withSummary) {
            boolean usable = false;
            for (Map<String, Object> item : items) {
                usable = usable || isRefreshFailed(item);
            }
            if (usable) {
                spec.put("summary", buildSummary(report.getQuestion(), items));
                spec.put("summaryTime", formatDateTime(now));
            }
        }

        // dataTime advances only when at least one item refreshed. The spec is saved either way,
        // so error marks are persisted.
        if (anyRefreshed) {
            report.setDataTime(now);
        }
        saveReportSpec(report, spec, username, null);
        return report;
    }

    /** 把一次刷新的取数结果写回分析项。 */
    private static void applyRefreshResult(Map<String, Object> item, Map<String, Object> out,
                                           String aiSql, Date now) {
        @SuppressWarnings("unchecked")
        List<String> columns = (List<String>) out.get("columns");
        @SuppressWarnings("unchecked")
        List<List<String>> rows = (List<List<String>>) out.get("data");
        boolean detail = Boolean.TRUE.equals(item.get("detail"));
        // 汇总列只保留在新列中仍存在的
        List<String> sumCols = intersectColumns(toStringList(item.get("sumCols")), columns);
        List<List<String>> merged = collapseKpiRows(
                stringOf(item.get("kind")), columns, rows, sumCols, aiSql, detail);
        item.put("columns", columns);
        item.put("sumCols", sumCols);
        // The limit-hit flag is kept only when no rows were folded. This relies on collapseKpiRows
        // returning the same list instance when it folds nothing, so `merged == rows` means
        // "unchanged".
        putLimit(item, out.get("queryLimit"), Boolean.TRUE.equals(out.get("limitHit")) && merged == rows);
        if (merged != rows) { // 发生折叠时记录原始行数
            item.put("collapsedFrom", rows.size());
        } else {
            item.remove("collapsedFrom");
        }
        putInsightAndData(item, columns, merged, detail);
        // prefChartType keeps what the user asked for, while chartType is resolved against the new
        // columns and rows. The two can differ when the new data no longer fits the preferred
        // type.
        String pref = isBlank(stringOf(item.get("prefChartType"))) ? stringOf(item.get("chartType"))
                : stringOf(item.get("prefChartType")); // 没有偏好时沿用当前图表类型
        item.put("prefChartType", pref);
        item.put("chartType", resolveChartType(pref, columns, merged));
        item.put("dataTime", formatDateTime(now));
        item.remove("refreshError");
    }

    @Override
    public Chat2biReport update(String id, String title, String style, String screenTheme,
                                List<Map<String, Object>> items, List<String> summary, Map<String, Object> printTpl,
                                Integer version, String username, Set<String> roles, Integer tenantId) {
        Chat2biReport report = getOwnedReport(id, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        // A null version skips the optimistic check, so the save can overwrite changes made
        // elsewhere.
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        if (!isBlank(style) && !REPORT_STYLES.contains(style)) {
            throw new RuntimeException("不支持的报告风格：" + style);
        }
        String theme = isBlank(screenTheme) ? null : screenTheme.trim();
        if (theme != null && !SCREEN_THEMES.contains(theme)) {
            throw new RuntimeException("不支持的大屏主题：" + limitText(theme, 20));
        }
        Map<String, Object> spec = parseSpec(report);
        if (theme != null) {
            spec.put("screenTheme", theme);
        }

        // 收集用户可见的全部输入文本，统一做敏感词检测。
        List<String> changedTitles = new ArrayList<>();
        if (items != null) {
            Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
            for (Map<String, Object> it : itemsOf(spec)) {
                byKey.put(stringOf(it.get("key")), it);
            }
            List<Map<String, Object>> next = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Map<String, Object> in : items) {
                String key = stringOf(in.get("key"));
                Map<String, Object> it = byKey.get(key);
                if (it == null || !seen.add(key)) {
                    continue;
                }
                // Hidden items are text items. Only their body can change, and their title is
                // forced to empty so it is never overwritten.
                if (isHidden(it) && in.containsKey("text")) {
                    // 说明项可编辑正文
                    String newText = ReportText.sanitizeText(stringOf(it.get("textKind")), in.get("text"));
                    it.put("text", newText);
                    changedTitles.add(newText);
                }
                // An empty or unchanged title keeps the stored one. New titles are capped at 30
                // characters and flagged as edited.
                String t = isHidden(it) ? "" : limitText(stringOf(in.get("title")).trim(), 30);
                if (!t.isEmpty() && !t.equals(stringOf(it.get("title")))) {
                    it.put("title", t);
                    it.put("titleEdited", true);
                    changedTitles.add(t);
                }
                String size = stringOf(in.get("size"));
                if (SIZES.contains(size)) {
                    it.put("size", size);
                }
                Chat2biChartType ct = Chat2biChartType.ofKey(stringOf(in.get("chartType")));
                // 只对有数据的非说明项改图类型，且新类型须支持当前数据
                if (ct != null && !isHidden(it) && hasData(it) && !ct.getKey().equals(it.get("chartType"))
                        && (readRows(it).isEmpty()
                        || isChartSupported(ct.getKey(), readColumns(it), readRows(it)))) {
                    it.put("prefChartType", ct.getKey());
                    it.put("chartType", resolveChartType(ct.getKey(), readColumns(it), readRows(it)));
                    it.put("chartEdited", true);
                    clearHtml(it);
                }
                for (String field : LAYOUT_KEYS) {
                    if (in.containsKey(field)) {
                        putPosition(it, field, in.get(field));
                    }
                }
                if (in.containsKey("display")) {
                    changedTitles.addAll(applyDisplay(it, in.get("display")));
                }
                next.add(it);
            }
            if (next.isEmpty()) {
                throw new RuntimeException("报告至少要保留一个分析项");
            }
            spec.put("items", next);
        }
        // The report title is capped at 50 characters; a blank title keeps the current one.
        String newTitle = isBlank(title) ? null : limitText(title.trim(), 50);
        if (newTitle != null && !newTitle.equals(report.getTitle())) {
            changedTitles.add(newTitle);
        }
        if (summary != null) {
            // 摘要入库前归一：控制字符换成空格，限制条数与每条长度
            List<String> lines = new ArrayList<>();
            for (String s : summary) {
                // Null and blank lines are skipped, at most 8 lines are kept (MAX_ACTION_ITEMS),
                // and each is cut to 200 characters. An empty list clears the summary and still
                // marks it as edited.
                String v = s == null ? ""
                        : s.replaceAll("[\\p{Cntrl}]", " ").trim();
                if (v.isEmpty() || lines.size() >= MAX_ACTION_ITEMS) {
                    continue;
                }
                lines.add(truncateText(v, 200));
            }
            changedTitles.addAll(lines);
            spec.put("summary", lines);
            spec.put("summaryEdited", true);
        }
        if (printTpl != null) {
            // When the normalised template is null, any stored print template is removed.
            Map<String, Object> cleanTpl = PrintTemplates.normalizePrintConfig(printTpl, itemsOf(spec));
            if (cleanTpl == null) {
                spec.remove("printTpl");
            } else {
                spec.put("printTpl", cleanTpl);
                // 打印模板中手填的文字也是用户可见文本
                changedTitles.addAll(PrintTemplates.collectHandFields(cleanTpl));
            }
        }
        // All collected user-visible text is checked before the title or style is written to the
        // report entity. A rejection therefore leaves both fields unchanged.
        if (!changedTitles.isEmpty()) {
            List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
            for (String t : changedTitles) {
                rejectSensitive(t, domains, "标题或说明包含敏感内容，已被安全策略拦截。");
            }
        }
        if (newTitle != null) {
            report.setTitle(newTitle);
        }
        if (!isBlank(style)) {
            report.setStyle(style);
        }
        saveReportSpec(report, spec, username, nowSeconds());
        return report;
    }

    @Override
    public Chat2biReportActionResult askItem(String id, String key, String instruction, List<String> images,
                                             String username, Set<String> roles, Integer tenantId,
                                             BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
        Chat2biReport report = getOwnedReport(id, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        requireAiConfigured();
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        // Editing needs at least one accessible domain, because new SQL must run against one.
        if (domains.isEmpty()) {
            throw new RuntimeException("助理没有可访问的数据域");
        }
        List<String> pics = images == null ? List.of() : images;
        String text = instruction == null ? "" : instruction.trim();
        if (!text.isEmpty()) {
            rejectSensitive(text, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        }
        List<Map<String, Object>> items = itemsOf(parseSpec(report));
        String selected = isBlank(key) ? null : key.trim();
        // The lookup returns the item's position, or a negative value when the key is absent, as
        // its use with get and `idx < 0` shows. A missing item with an instruction falls back to
        // an edit with no selection.
        if (selected != null && countNonEmpty(items, selected) < 0) {
            // 选中的项已不存在：有指令仍按指令修改，否则提示刷新
            if (text.isEmpty()) {
                throw new RuntimeException("分析项不存在，请刷新页面后重试");
            }
            selected = null;
        }
        EventChannel channel = new EventChannel(emitter, cancelled);
        BiConsumer<String, Object> out = channel.emitter;
        BooleanSupplier stop = channel.cancelled;
        StepRecorder overall = new StepRecorder(step -> emitSafely(out, "step", step));
        Chat2biReportActionResult result = new Chat2biReportActionResult();
        result.setReport(report);

        ItemApplier edit;
        if (!text.isEmpty()) {
            overall.startStep("理解修改要求");
            Route route;
            try {
                route = planEdit(report, items, selected, text, pics);
            } catch (RuntimeException e) {
                overall.fail(e.getMessage());
                throw e;
            }
            overall.succeed(isBlank(route.title) ? null : limitText(route.title, 80));
            emitSafely(out, "route", filterColumns(route, items));
            for (final String t: route.notes) {
                if (!hasSensitiveWord(t, domains)) { result.getNext().add(t); }
            }
            // A regenerate op with a question ends the call at once. Nothing is saved, and the
            // front end restarts generation from the new question.
            for (final ItemDraft op: route.items) {
                if ("regenerate".equals(op.title) && !isBlank(op.question)) {
                    // 涉及整份报告：交给前端按新问题重新生成
                    result.setIntent("regenerate");
                    result.setQuestion(limitText(op.question.trim(), 2000));
                    result.setReply(isBlank(route.title) ? "这次修改涉及整份报告，建议按新需求重新生成" : route.title);
                    return result;
                }
            }
            // Regenerate ops without a question are discarded. If nothing else remains, the reply
            // says no change was recognised and nothing is saved.
            route.items.removeIf(op -> "regenerate".equals(op.title));
            if (route.items.isEmpty()) {
                result.setIntent("none");
                result.setReply(isBlank(route.title) ? "没有识别出可以执行的修改，请换个说法再试" : route.title);
                return result;
            }
            final List<ItemDraft> ops = route.items;
            // 有修改或新增时补充表信息，只做一次
            for (final ItemDraft op: ops) {
                if ("modify".equals(op.title) || "add".equals(op.title)) {
                    supplementTables(domains, text, username, roles, tenantId, overall);
                    break;
                }
            }
            applyOps(report, items, ops, domains, username, roles, out, stop, overall);
            // The applier may run twice, on the original report and then on a reloaded one. It
            // first clears result keys and restores kept, resultKey and error from planError so
            // the second run doesn't inherit marks from the first.
            edit = (r, its) -> { // 可能在最新版本上重放，每次都先重置状态
                result.getKeys().clear();
                for (final ItemDraft op: ops) { op.resultKey = null; op.kept = true; op.error = op.planError; if (op.error == null) { applyDraftChange(r, its, op, domains); } }
                boolean layoutReset = false;
                // At most one layout reset happens per save. It is triggered only by a move, size,
                // add or remove op that produced a result key and was kept.
                for (final ItemDraft op: ops) { if (op.resultKey != null && op.kept && LAYOUT_OPS.contains(op.title)) { layoutReset = removeGlobalFields(its); break; } }
                buildReply(ops, its, layoutReset, result);
            };
        } else {
            // 无指令：按原问题重新取数
            if (selected == null) { throw new RuntimeException("请输入修改要求"); }
            edit = planRetry(report, items, selected, domains, username, roles, out, overall, result);
        }

        // Cancellation is checked before the save starts and again after each apply inside the
        // retry loop. A cancelled request therefore never writes.
        throwIfCancelled(stop);
        overall.startStep("保存");
        try {
            report = saveWithRetry(report, username, tenantId, stop, edit);
        } catch (RuntimeException e) {
            overall.fail(e.getMessage());
            throw e;
        }
        overall.succeed(null);
        result.setReport(report);
        return result;
    }

    /** 保存修改；遇到并发修改冲突时在最新版本上重放一次。 */
    private Chat2biReport saveWithRetry(Chat2biReport report, String username, Integer tenantId,
                                        BooleanSupplier stop, ItemApplier edit) {
        // Each pass re-parses the spec of the report it holds and applies the edit to it. After a
        // conflict this is the freshly loaded version, so the edit is replayed on the latest data
        // rather than on a stale copy.
        for (int attempt = 0; ; attempt++) {
            Map<String, Object> spec = parseSpec(report);
            List<Map<String, Object>> items = itemsOf(spec);
            edit.apply(report, items);
            throwIfCancelled(stop);
            spec.put("items", items);
            try {
                saveReportSpec(report, spec, username, nowSeconds());
                return report;
            } catch (RuntimeException e) {
                // Only the first failure is retried, and only when the message equals the
                // version-conflict text word for word. Any change to that wording must be made in
                // both places, or conflicts stop being replayed.
                if (attempt > 0 || !"报告已被修改（可能在其他窗口），请刷新页面后重试".equals(e.getMessage())) {
                    throw e;
                }
                log.info("[chat2bi] 智能报表[{}]对话修改期间已在别处修改，在最新版本上重放一次", report.getId());
                report = getOwnedReport(report.getId(), username, tenantId);
            }
        }
    }

    /** 按分析项原问题重新取数。 */
    private ItemApplier planRetry(Chat2biReport report, List<Map<String, Object>> items, String key,
                                  List<Chat2biDomain> domains, String username, Set<String> roles,
                                  BiConsumer<String, Object> out, StepRecorder overall,
                                  Chat2biReportActionResult result) {
        // The caller has already checked that the key exists, so this index is non-negative.
        Map<String, Object> old = items.get(countNonEmpty(items, key));
        if (isHidden(old)) {
            throw new RuntimeException("文字说明不需要取数");
        }
        if (ReportUtil.isStaticDataItem(old)) {
            throw new RuntimeException("示例数据没有数据来源，不需要重新取数；要改数据请直接说怎么改");
        }
        String title = stringOf(old.get("title"));
        overall.startStep("重新取数：" + title);
        Map<String, Object> item = analyzeItem(report.getAssistantId(), buildPlanItem(key, title,
                stringOf(old.get("question")), stringOf(old.get("kind")), stringOf(old.get("size")),
                resolveDomainId(stringOf(old.get("domainId")), domains)), username, roles, out);
        // A failed re-fetch throws only when the old item had data. An item that never had data is
        // replaced by the failed result, so its error is stored and shown in the reply.
        if (hasData(item)) {
            overall.succeed("返回 " + readRows(item).size() + " 行");
        } else {
            // 原项有数据时不用失败结果覆盖
            overall.fail(stringOf(item.get("error")));
            if (hasData(old)) {
                throw new RuntimeException("重新取数失败：" + stringOf(item.get("error")));
            }
        }
        if (hasData(item)) {
            ItemDraft retry = new ItemDraft();
            retry.title = "modify"; retry.key = key;
            applyRetryDraft(retry, items, item, report.getStyle(),
                    stringOf(parseSpec(report).get("screenTheme")), domains, out, new AtomicInteger());
        }
        result.setIntent("retry");
        result.setReply(hasData(item) ? "已按原问题重新取数「" + title + "」" : "重新取数仍然失败：" + stringOf(item.get("error")));
        result.getKeys().add(key);
        // The applier looks the item up again by key in the list it is given, because on a replay
        // the item may have moved or been deleted. It then carries earlier edits and global fields
        // onto the new item before swapping it in.
        return (r, its) -> { // 按 key 在最新的 items 中定位
            int idx = countNonEmpty(its, key);
            if (idx < 0) { throw new RuntimeException("分析项已被删除，请刷新页面后重试"); }
            final Map<String, Object> latest = its.get(idx);
            carryOverEdits(latest, item);
            copyGlobalFields(latest, item);
            its.set(idx, item); // 原地替换为新取数的分析项
        };
    }

    /**
     * 修改计划：要执行的操作、给用户的回复与后续建议。
     */
    private static class Route {
        List<ItemDraft> items = new ArrayList<>();
        String title;
        List<String> notes = new ArrayList<>();
    }

    /** 修改计划中的一项操作。 */
    private static class ItemDraft {
        String title, key, style, domainId, chartType, domainId2, chart, request, aiSql, question;
        Map<String, Object> data;
        String text;
        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> spec, extra;
        String hint, message, planError, error, resultKey;
        boolean kept = true;
    }

    private static class Candidate {
        String name, title, question; boolean edited; Map<String, Object> data;
    }
}
