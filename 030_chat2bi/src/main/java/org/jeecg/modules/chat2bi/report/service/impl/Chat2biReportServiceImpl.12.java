package org.jeecg.modules.chat2bi.report.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.TableDisplayConfig;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.report.vo.Chat2biReportActionResult;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.springframework.stereotype.Service;

@Service("chat2biReportServiceImpl")
@Slf4j
public class Chat2biReportServiceImpl implements IChat2biReportService {

    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    /** 一轮解析出的操作列表及附带的文字 */
    private static class OpPlan {
        List<ItemDraft> ops = new ArrayList<>();
        String reply;
        List<String> notes = new ArrayList<>();
    }

    /** 一条分析项操作：输入参数与执行结果 */
    private static class ItemDraft {

        String title;
        String style;

        String domainId;
        String chartType;

        String domainId2;

        String chart;
        String key;
        String request;
        boolean visible = true;

        String aiSql;
        String question;
        Map<String, Object> data;

        String chartType2;

        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> spec;

        Map<String, Object> extra;

        String html, htmlIdea, rejectReason, error;

        String message;
    }

    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    private static class Candidate {
        String name;
        String title;
        String question;
        boolean edited;
        Map<String, Object> data;
    }

    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> schema;
        Set<String> tableNames;
    }

    /** 把事件推送与取消查询包成在同一把锁下执行的回调 */
    private static final class SyncedCallbacks {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        SyncedCallbacks(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            // Both wrappers share this one lock, so an event push and a cancellation check never
            // run at the same time. A null callback stays null rather than being wrapped.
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

    private static final String STATUS_OK = "ok";

    private static final String TEXT_KIND = "text";
    /** 允许的组件尺寸 */
    private static final Set<String> SIZES = Set.of("s", "m", "l");
    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    /** 支持的报告风格 */
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    private static final int MAX_ACTION_ITEMS = 8;
    private static final int DEFAULT_TITLE_LIMIT = 12;
    private static final int MAX_ROWS = 500;
    /**
     * This is 500 × 2000 = 1,000,000 cells.
     */
    private static final int MAX_CELLS2 = MAX_ROWS * 2000;
    private static final int[] ROW_LIMITS = {200, 100, 50};
    private static final int MAX_ATTEMPTS = 2;

    private static final int CHART_ROW_CAP = 500;

    /** 校验一个自定义组件操作，返回给用户的拒绝原因，null 表示放行 */
    private static String checkOp(ItemDraft op, Map<String, Object> old, List<ItemDraft> ops, int ready) {

        // 同一项还有改数据的操作时不能同时改组件
        if (ops.stream().anyMatch(o -> o != op && "modify".equals(o.title) && Objects.equals(op.key, o.key) && o.rejectReason == null)) {
            return "同一项既要改数据又要改组件，请先改数据，再让 AI 改组件";
        }
        // This runs after the conflict check, so a conflicting op is reported as a conflict even
        // when the limit is already reached. The value of ready counts ops already accepted, so
        // the 4th one is rejected.
        if (ready >= 3) {
            return "一次最多处理 3 个自定义组件，其余请分开说";
        }
        if (old == null) {
            return "分析项不存在";
        }
        if (isHidden(old)) {
            return "文字说明不能做成自定义组件";
        }
        if (!hasData(old)) {
            return "「" + itemTitle(old) + "」还没有数据，请先重试取数";
        }
        return isBlank(op.request) ? "没有说明要做成什么效果" : null;
    }

    /** 操作执行后处理该项的自定义 HTML 组件：新增时按想法生成，改数据后列变了则按新列重写 */
    private void applyItemOp(ItemDraft op, List<Map<String, Object>> items, Map<String, Object> item, String style,
            String screenTheme, List<Chat2biDomain> domains, BiConsumer<String, Object> out, AtomicInteger htmlBudget) {

        if ("add".equals(op.title)) {

            // 把操作数据里的组件想法带到新项上
            if (op.data != null && HtmlComponents.hasHtmlIdea(op.data)
                    && !HtmlComponents.hasHtmlIdea(item)) {
                item.put("htmlIdea", op.data.get("htmlIdea"));
            }
            // 名额用光后，其余项去掉组件想法，改用图表展示
            if (HtmlComponents.hasHtmlIdea(item) && !HtmlComponents.hasHtml(item)) {
                // Every item with an idea consumes one unit of the budget, even if generation
                // later fails. With a budget of 2, the first two items generate HTML. After that
                // the counter is 0 or below, so the rest lose their idea and show as charts.
                if (htmlBudget.getAndDecrement() > 0) {
                    generateCustomHtml(item, style, screenTheme, domains, out);
                } else {
                    item.remove("htmlIdea");
                }
            }
            return;
        }

        Map old = "modify".equals(op.title) && !isBlank(op.key) ? findItem(items, op.key) : null;

        // 旧组件按旧列写成，列变了就让 AI 按新列重写
        if (old != null && HtmlComponents.hasHtml(old) && !readColumns(old).equals(readColumns(item))) {
            item.put("htmlIdea", old.get("htmlIdea"));
            try {
                item.put("html", generateHtml(item, style, screenTheme, null,
                        "数据列变成了 " + String.join("、", readColumns(item)) + "，按新的列名重写取数与映射部分，展示效果保持不变",
                        stringOf(old.get("html")), domains));
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 智能报表分析项[{}]按新列重写自定义组件失败：{}", stringOf(item.get("title")), e.getMessage());
                // On failure, the html is blanked rather than keeping the old one, which was
                // written for the old columns. The reason shown to the user is capped at 500
                // characters.
                item.put("html", "");
                item.put("htmlError", limitText("数据列变了，自定义组件没有重写成功，暂用图表展示：" + e.getMessage(), 500));
            }
            return;
        }
    }

    /** 把新的要求接到旧的组件想法后面，只保留末尾 300 字 */
    private static String mergeIdea(String oldIdea, String request) {

        // The new request goes at the end so that trimming keeps it. For example, a 290-character
        // idea plus "；" plus a 20-character request makes 311 characters, and the first 11 are
        // dropped.
        String merged = isBlank(oldIdea) ? stringOf(request) : oldIdea + "；" + stringOf(request);
        String cleaned = HtmlComponents.toPlainText(merged.length() > 300
                ? merged.substring(merged.length() - 300) : merged);
        // If the merged text cleans to null, only the request is used.
        return cleaned == null ? HtmlComponents.toPlainText(request) : cleaned;
    }

    /** 有自定义组件且数据列变了：记一条提示，不自动重写 */
    private static void flagStaleHtml(Map<String, Object> item, List<String> before) {

        if (HtmlComponents.hasHtml(item) && !readColumns(item).equals(before)) {
            item.put("htmlError", "数据列变了（" + String.join("、", readColumns(item))
                    + "），组件可能显示不全，可在「编辑 HTML 组件」里让 AI 按新列重写");
        }
    }

    /** 去掉该项的自定义组件，回到图表展示 */
    private static void clearHtml(Map<String, Object> item) {

        item.remove("html");
        item.remove("htmlIdea");
        item.remove("htmlError");
    }

    /** 执行一个分析项操作，失败时把原因记在操作上，不影响其它操作 */
    private void applyOp(Chat2biReport report, List<Map<String, Object>> items, ItemDraft op, List<Chat2biDomain> domains) {
        try {
            switch (op.title) {

                case "move": {
                    int from = findIndex(items, op.key);
                    String pos = op.style == null ? "" : op.style.trim();
                    // A position of "before:<key>" or "after:<key>" that names the moving item
                    // itself cannot be resolved once the item is removed. It is reported as
                    // unchanged instead.
                    if (pos.endsWith(":" + op.key)) {
                        op.visible = false;
                        op.message = "「" + itemTitle(items.get(from)) + "」已经在这个位置";
                        break;
                    }
                    // The item is removed first so the target index is computed on the list
                    // without it.
                    Map it = items.remove(from);
                    int to = resolvePosition(items, op.style, stringOf(it.get("kind")), false);
                    if (to < 0) {
                        // Put the item back at its old index so a failed move leaves the order
                        // unchanged.
                        items.add(from, it);
                        throw new IllegalStateException("没能识别要把「" + itemTitle(it) + "」移到哪里");
                    }
                    items.add(to, it);
                    op.visible = to != from;
                    op.message = op.visible
                            ? "已把「" + itemTitle(it) + "」移到" + describePosition(items, to)
                            : "「" + itemTitle(it) + "」已经在这个位置";
                    break;
                }

                case "size": {
                    Map it = items.get(findIndex(items, op.key));
                    // Size ops carry the size code in domainId. Only s, m or l are accepted.
                    if (op.domainId == null || !SIZES.contains(op.domainId)) {
                        throw new IllegalStateException("没能识别要把「" + itemTitle(it) + "」调整成多大");
                    }
                    op.visible = !op.domainId.equals(it.get("size"));
                    it.put("size", op.domainId);
                    op.message = op.visible ? "已把「" + itemTitle(it) + "」调整为" + sizeLabel(op.domainId)
                            : "「" + itemTitle(it) + "」已经是" + sizeLabel(op.domainId);
                    break;
                }

                case "style": {
                    if (op.chartType == null || !REPORT_STYLES.contains(op.chartType)) {
                        throw new IllegalStateException("不支持的报告风格");
                    }
                    report.setStyle(op.chartType);
                    op.message = "已切换为「" + styleName(op.chartType) + "」风格";
                    break;
                }

                case "reportTitle": {
                    // The new text comes from domainId2. The report title is cut to 50 characters
                    // and an item title to 30. The empty check runs after the cut.
                    String t = limitText(op.domainId2, 50);
                    if (t.isEmpty()) {
                        throw new IllegalStateException("没有给出新的报告标题");
                    }
                    if (hasSensitiveWord(t, domains)) {
                        throw new IllegalStateException("标题或说明包含敏感内容，已被安全策略拦截。");
                    }
                    report.setTitle(t);
                    op.message = "已把报告标题改为「" + t + "」";
                    break;
                }

                case "title": {
                    Map it = items.get(findIndex(items, op.key));
                    if (isHidden(it)) {
                        throw new IllegalStateException("文字说明没有标题，请直接修改文字内容");
                    }
                    String t = limitText(op.domainId2, 30);
                    if (t.isEmpty()) {
                        throw new IllegalStateException("没有给出新的标题");
                    }
                    if (hasSensitiveWord(t, domains)) {
                        throw new IllegalStateException("标题或说明包含敏感内容，已被安全策略拦截。");
                    }
                    String old = itemTitle(it);
                    it.put("title", t);
                    it.put("titleEdited", true);
                    op.message = "已把「" + old + "」改名为「" + t + "」";
                    break;
                }

                case "chart": {
                    Map it = items.get(findIndex(items, op.key));
                    if (isHidden(it)) {
                        throw new IllegalStateException("文字说明不能换图表");
                    }
                    Chat2biChartType ct = findChartType(op.chart);
                    if (ct == null) {
                        throw new IllegalStateException("没能识别要换成哪种图表，请说出图表名称，例如：柱状图、折线图、饼图");
                    }
                    if (!hasData(it)) {
                        throw new IllegalStateException("「" + itemTitle(it) + "」还没有数据，请先重试取数");
                    }
                    // An item with data but no rows skips the shape check and takes the chart type
                    // as asked.
                    if (!readRows(it).isEmpty() && !isChartSupported(ct.getKey(), readColumns(it), readRows(it))) {
                        throw new IllegalStateException("「" + itemTitle(it) + "」的数据形状不适合用" + ct.getLabel() + "展示");
                    }
                    it.put("prefChartType", ct.getKey());
                    it.put("chartType", resolveChartType(ct.getKey(), readColumns(it), readRows(it)));
                    it.put("chartEdited", true);
                    clearHtml(it);
                    op.message = "已把「" + itemTitle(it) + "」换成" + ct.getLabel();
                    break;
                }

                case "layout": {
                    Map it = items.get(findIndex(items, op.key));
                    if (!hasData(it)) {
                        throw new IllegalStateException("「" + itemTitle(it) + "」还没有数据，请先重试取数");
                    }
                    applyPatch(it, op.extra);
                    op.message = "已把「" + itemTitle(it) + "」" + TableDisplayConfig.describePatch(op.extra);
                    break;
                }

                case "modify": {
                    int idx = findIndex(items, op.key);
                    Map old = items.get(idx);
                    if (isHidden(old)) {
                        throw new IllegalStateException("文字说明不是数据，不能按数据修改");
                    }

                    Map item = op.meta;
                    // The display part of the new meta is taken before the old item's edits are
                    // carried onto it.
                    Map staticPatch = op.detail ? TableDisplayConfig.pickDisplay(item) : null;

                    carryOverEdits(old, item);
                    if (op.chartType2 != null) {
                        setChartType(item, op.chartType2);
                        item.put("chartEdited", true);
                    }
                    // An explicit patch wins. The detail flag only re-applies the meta's own
                    // display settings.
                    if (op.extra != null) {
                        applyPatch(item, op.extra);
                    } else if (op.detail) {
                        applyPatch(item, staticPatch);
                    }
                    // The new map replaces the old one at the same index, so position is kept.
                    copyGlobalFields(old, item);

                    items.set(idx, item);
                    op.message = "已按要求修改「" + stringOf(item.get("title")) + "」";
                    break;
                }

                // 写入已生成的自定义组件代码
                case "html": {
                    Map it = items.get(findIndex(items, op.key));
                    if (isHidden(it)) {
                        throw new IllegalStateException("文字说明不能做成自定义组件");
                    }
                    if (isBlank(op.html)) {
                        throw new IllegalStateException("没有生成组件代码");
                    }
                    boolean had = HtmlComponents.hasHtml(it);
                    it.put("html", op.html);
                    it.put("htmlIdea", op.htmlIdea);
                    it.remove("htmlError");
                    op.message = had ? "已按要求修改「" + itemTitle(it) + "」的自定义组件"
                            : "已把「" + itemTitle(it) + "」做成自定义 HTML 组件";
                    break;
                }

                case "add": {
                    Map item = op.meta;
                    setChartType(item, op.chartType2);
                    items.add(resolvePosition(items, op.style, stringOf(item.get("kind")), true), item);
                    op.message = "已新增「" + stringOf(item.get("title")) + "」";
                    break;
                }

                case "remove": {
                    int idx = findIndex(items, op.key);
                    // This check runs after findIndex, so a missing key is reported before the
                    // last-item rule.
                    if (items.size() <= 1) {
                        throw new IllegalStateException("报告至少要保留一个分析项");
                    }
                    Map it = items.remove(idx);
                    op.message = "已删除「" + itemTitle(it) + "」";
                    break;
                }

                default:
                    throw new IllegalStateException("不支持的操作：" + op.title);
            }
        } catch (RuntimeException e) {

            // Clearing the message makes buildReply count this op as failed. Ops before it in the
            // list stay applied.
            op.message = null;
            op.error = e.getMessage();
        }
    }

    /** 汇总各操作的结果，写入回复、涉及的分析项与意图；全部失败时抛出 */
    private static void buildReply(List<ItemDraft> ops, List<Map<String, Object>> items, boolean layoutReset,
            Chat2biReportActionResult result) {

        List done = new ArrayList<>();
        List failed = new ArrayList<>();
        Set types = new LinkedHashSet<>();

        for (ItemDraft op : ops) {
            if (op.message != null) {
                done.add(op.message);
                types.add(op.title);
                // A key is listed only if it is still in the items. Removed keys are never listed,
                // and a key is not added twice.
                if (!isBlank(op.key) && !"remove".equals(op.title)
                        && countNonEmpty(items, op.key) >= 0
                        && !result.getKeys().contains(op.key)) {
                    result.getKeys().add(op.key);
                }
            } else if (op.error != null) {
                failed.add(describeFailure(op, items));
            }
        }
        // If nothing succeeded, the whole action fails with the joined failure reasons.
        if (done.isEmpty()) {
            throw new RuntimeException(failed.isEmpty() ? "没有可以执行的修改，请换个说法再试"
                    : String.join("；", failed));
        }

        StringBuilder reply = new StringBuilder(String.join("；", done));
        if (layoutReset) {
           reply.append("（版面已按新顺序自动排列）");
        }
        if (!failed.isEmpty()) {
           reply.append("。未完成：").append(String.join("；", failed));
        }
        result.setReply(reply.toString());
        // The intent is the single op type when all successful ops share it, otherwise "mixed".
        result.setIntent(types.size() == 1 ? (String) types.iterator().next() : "mixed");
    }

    /** 失败说明：新增与修改带上分析项标题 */
    private static String describeFailure(ItemDraft op, List<Map<String, Object>> items) {
        if ("add".equals(op.title)) {
            String title = op.data != null ? stringOf(op.data.get("title"))
                    : limitText(stringOf(op.request), 16);
            return "新增「" + title + "」失败：" + op.error;
        }
        if ("modify".equals(op.title)) {
            Map it = isBlank(op.key) ? null : findItem(items, op.key);
            return "修改" + (it == null ? "" : "「" + stringOf(it.get("title")) + "」") + "失败：" + op.error;
        }
        return op.error;
    }

    /** 按当前顺序定位插入点，非新增且解不出时返回 -1 */
    private static int resolvePosition(List<Map<String, Object>> items, String position, String kind, boolean isAdd) {

        String p = position == null ? "" : position.trim();
        // Only the leading run of kpi items counts. A kpi further down does not move the top
        // boundary.
        int kpiEnd = countKpis(items);

        if ("first".equals(p)) {
            return 0;
        }
        if ("last".equals(p) || "bottom".equals(p)) {
            return items.size();
        }
        if ("top".equals(p)) {
            return kpiEnd; // 开头的指标之后
        }

        // before:<key> / after:<key>
        int colon = p.indexOf(':');
        if (colon > 0) {
            String where = p.substring(0, colon).trim();
            // A negative ref means the key was not found, so the request falls through to the
            // defaults below.
            int ref = countNonEmpty(items, p.substring(colon + 1).trim());
            if (ref >= 0 && "before".equals(where)) {
                return ref;
            }
            if (ref >= 0 && "after".equals(where)) {
                return ref + 1;
            }
        }
        // Move treats -1 as "could not resolve" and restores the item.
        if (!isAdd) {
            return -1;
        }

        // 新增没给位置：指标接在指标区后，表格放最后，其余放在第一个表格前
        if ("kpi".equals(kind)) {
            return kpiEnd;
        }
        if ("table".equals(kind)) {
            return items.size();
        }
        // For example, with [kpi, kpi, chart, table], a new chart with no position goes to index
        // 3, before the table. With no table it goes to the end.
        for (int i = kpiEnd; i < items.size(); i++) {
            if ("table".equals(items.get(i).get("kind"))) {
                return i;
            }
        }
        return items.size();
    }

    private static int countKpis(List<Map<String, Object>> items) {
        int n = 0;
        while (n < items.size() && "kpi".equals(items.get(n).get("kind"))) {
            n++;
        }
        return n;
    }

    private static String describePosition(List<Map<String, Object>> items, int idx) {
        if (idx == 0) {
            return "最前面";
        }
        // The index is taken after insertion, so the last slot is size - 1.
        if (idx == items.size() - 1) {
            return "最后";
        }
        // In the middle, the position is named by the title of the item just before it.
        return "「" + itemTitle(items.get(idx - 1)) + "」后面";
    }

    private static int findIndex(List<Map<String, Object>> items, String key) {
        // A blank or unknown key throws. The message names the key only when one was given.
        int idx = isBlank(key) ? -1 : countNonEmpty(items, key);
        if (idx < 0) {
            throw new IllegalStateException("分析项" + (isBlank(key) ? "" : "「" + key + "」") + "不存在");
        }
        return idx;
    }
}
