package org.jeecg.modules.chat2bi.report.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    /**
     * Holds the shared lock for the emitter and the cancel check, so parallel tasks never call
     * either at the same time. A null callback stays null rather than being wrapped.
     */
    private static final String STATUS_OK = "ok";

    private static final Set<String> ANALYSIS_KINDS = Set.of("kpi", "chart", "table");

    private static final String TEXT_KIND = "text";

    private static final Set<String> SIZES = Set.of("s", "m", "l");

    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");

    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");

    private static final int MAX_ACTION_ITEMS = 8;

    private static final int DEFAULT_TITLE_LIMIT = 12;

    private static final int MAX_ROWS = 500;

    private static final int MAX_CELLS = 1000;

    private static final int MAX_CELLS2 = 1000000;

    private static final int MAX_ATTEMPTS = 2;

    private static final int CELL_TEXT_LIMIT = 50;

    private static final int MAX_OPTIONS = 30;

    private static final int MAX_TEXT_LENGTH = 500;

    private static final String[] CHANGE_VERBS = { "换成", "改成", "改为", "变成", "切换成", "切换为", "换为", "用" };

    private static final Set<String> EDIT_OPS = Set.of("move", "size", "style", "reportTitle", "title", "chart", "modify",
            "html", "add", "remove", "regenerate");

    private static final Set<String> PATCH_OPS = Set.of("move", "size", "title", "chart", "modify", "html", "remove");

    private static final Pattern FILLER_PATTERN = Pattern
            .compile("[图表形式样式展示显示一下吧呢的看看来\\s，,。.!！~]");

    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class Route {
        List<ItemDraft> items = new ArrayList<>();
        String title;
        List<String> notes = new ArrayList<>();
    }

    private static class ItemDraft {
        String title;
        String key;
        String style;
        String domainId;
        String chartType;
        String domainId2;
        String chart;
        String request;
        String kind;
        String question;
        Map<String, Object> data;
        String targetChart;
        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> original;
        Map<String, Object> layoutPatch;
        String html;
        String htmlIdea;
        String error;
        String note;
        String summary;
        boolean enabled = true;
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

    /** Routes emitter and cancel checks from parallel tasks through one shared lock. */
    private static final class SynchronizedCallbacks {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        SynchronizedCallbacks(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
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

    /**
     * Turns a chat edit request into a list of ops. The AI is asked at most MAX_ATTEMPTS times; if
     * both answers are unusable, the rule-based fallbackRoute decides.
     */
    private Route planEdit(Chat2biReport report, List<Map<String, Object>> items, String selected,
                           String text, List<String> images) {
        // Shortcut with no AI call: a selected item, no images and a bare command like "换成饼图"
        // becomes a single chart op.
        if (selected != null && images.isEmpty() && containsAnalysisTerm(text)) {
            String ct = chartTypeFromText(text);
            if (ct != null) {
                Route quick = new Route();
                ItemDraft op = new ItemDraft();
                op.title = "chart";
                op.key = selected;
                op.chart = ct;
                quick.items.add(op);
                return quick;
            }
        }
        String user = describeReport(report, items, selected)
                +
                (images.isEmpty() ? "" : "用户附带了 " + images.size() + " 张参考图\n")
                + "\n修改要求：" + text;
        String json = null;
        String problem = null;
        for (int shot = 0; shot < MAX_ATTEMPTS; shot++) {
            // On the retry, the prompt carries the previous output and what was wrong with it.
            // Images are sent only on the first shot.
            String content = problem == null ? user : appendProblem(user, json, problem);
            json = callAi(ACTION_SYSTEM, content, shot == 0 ? images : List.of());
            JsonNode obj = extractJsonObject(json);
            if (obj == null) {
                problem = "输出不是合法的 JSON";
                continue;
            }
            // A "blocked" answer ends the edit with an exception instead of a retry. An empty
            // reason falls back to a generic message.
            if (obj.path("blocked").asBoolean(false)) {
                String reason = obj.path("reason").asText("");
                throw new RuntimeException("无法按此要求修改：" + (isBlank(reason) ? "超出了数据分析范围" : reason));
            }
            if (obj.path("ops").isArray()) {
                return parseRoute(obj, selected);
            }
            problem = "缺少 ops 数组";
        }
        log.warn("[chat2bi] 对话修改的意图识别两次输出都不合规，按旧规则处理。AI 最后输出：{}", json);
        return fallbackRoute(selected, text);
    }
    /**
     * The reply is cut to 200 chars. At most 3 distinct follow-up suggestions of up to 30 chars
     * are kept, and at most 10 ops. Unknown op names are skipped and do not count toward the 10.
     */
    private static Route parseRoute(JsonNode obj, String selected) {
        Route route = new Route();
        route.title = limitText(obj.path("reply").asText("").trim(), 200);
        for (JsonNode node : obj.path("next")) {
            String q = node.asText("").trim();
            if (!q.isEmpty() && q.length() <= 30 && !route.notes.contains(q) && route.notes.size() < 3) {
                route.notes.add(q);
            }
        }
        for (JsonNode node : obj.path("ops")) {
            if (route.items.size() >= 10) {
                break;
            }
            String op = node.path("op").asText("").trim();
            if (!EDIT_OPS.contains(op)) {
                continue;
            }
            ItemDraft item = new ItemDraft();
            item.title = op;
            item.key = node.path("key").asText("").trim();
            // Only ops in PATCH_OPS inherit the selected key when none is given. "add", "style",
            // "reportTitle" and "regenerate" stay keyless.
            if (item.key.isEmpty() && selected != null && PATCH_OPS.contains(op)) {
                item.key = selected;
            }
            // Fields are reused by position: position goes into style, size into domainId, style
            // into chartType and title into domainId2. Readers of these ops must use the same
            // mapping.
            item.style = node.path("position").asText("").trim();
            item.domainId = node.path("size").asText("").trim();
            item.chartType = node.path("style").asText("").trim();
            item.domainId2 = node.path("title").asText("").trim();
            item.chart = node.path("chart").asText("").trim();
            item.request = node.path("request").asText("").trim();
            item.kind = node.path("kind").asText("").trim();
            item.question = node.path("question").asText("").trim();
            item.htmlIdea = HtmlComponents.toPlainText(node.path("html").asText(""));
            route.items.add(item);
        }
        return route;
    }

    /**
     * With no usable AI answer: a short chart command on a selected item changes its chart. Any
     * other text modifies the selected item, or adds a new one when nothing is selected.
     */
    private static Route fallbackRoute(String selected, String text) {
        Route route = new Route();
        ItemDraft item = new ItemDraft();
        String type = selected != null && containsAnalysisTerm(text) ? chartTypeFromText(text) : null;
        if (type != null) {
            item.title = "chart";
            item.key = selected;
            item.chart = type;
        } else if (selected != null) {
            item.title = "modify";
            item.key = selected;
            item.request = text;
        } else {
            item.title = "add";
            item.request = text;
        }
        route.items.add(item);
        return route;
    }

    /** A short command such as "换成饼图": one change verb, chart names and nothing else but filler words. */
    private static boolean containsAnalysisTerm(String text){
        // Texts over 12 chars after trimming are never treated as a quick command. Only the first
        // matching verb is stripped, so the order of CHANGE_VERBS decides which one wins.
        if (isBlank(text)||text.trim().length() > 12) {return false;}
        String rest = text.trim();
        boolean op = false;
        for (String word : CHANGE_VERBS) {
            if (rest.startsWith(word)) {
                rest = rest.substring(word.length());
                op = true;
                break;
            }
        }
        boolean type = false;
        for (String[] alias : CHART_TYPE_ALIASES) {
            if (rest.contains(alias[0])) {
                rest = rest.replace(alias[0], "");
                type = true;
            }
        }
        // Requires both a leading verb and at least one chart alias. Whatever is left must consist
        // only of FILLER_PATTERN characters, e.g. "换成饼图吧" leaves "吧", which is then removed, so
        // the result is true.
        return op && type && FILLER_PATTERN.matcher(rest).replaceAll("").isEmpty();
    }

    private static String describeReport(Chat2biReport report, List<Map<String, Object>> items, String selected) {
        StringBuilder sb = new StringBuilder();
        sb.append("报表标题：").append(stringOf((Object) report.getTitle())).append('\n');
        sb.append("报表风格：").append(styleName(normalizeStyle(report.getStyle()))).append('\n');
        sb.append("报表原始需求：").append(limitText(stringOf((Object) report.getQuestion()), 300))
                .append('\n');
        sb.append("分析项（按显示顺序）：\n");
        for (Map<String, Object> it : items) {
            // Hidden items are text notes. They are described separately so the AI only offers
            // move, resize or remove for them.
            if (isHidden(it)) {
                sb.append("- ").append(stringOf(it.get("key"))).append("｜文本说明（").append(textKindLabel(it))
                        .append("，不是数据，只能移动、调尺寸或删除）「")
                        .append(limitText(stringOf(it.get("text")), 40)).append("」\n");
                continue;
            }
            sb.append("- ").append(stringOf(it.get("key"))).append("｜").append(displayKind(stringOf(it.get("kind"))))
                    .append("「").append(stringOf(it.get("title"))).append("」｜尺寸 ")
                    .append(sizeLabel(stringOf(it.get("size"))))
                    .append("｜图表 ").append(chartTypeLabel(stringOf(it.get("chartType"))));
            if (HtmlComponents.hasHtml(it)) {
                sb.append("｜自定义 HTML 组件：").append(limitText(stringOf(it.get("htmlIdea")), 80));
            }
            sb.append("｜问题：").append(limitText(stringOf(it.get("question")), 120));
            if (!hasData(it)) {
                sb.append("｜取数失败");
            }
            sb.append('\n');
        }
        if (selected != null) {
            Map<String, Object> current = items.get(indexOfKey(items, selected));
            sb.append("当前选中：").append(selected).append("「").append(itemTitle(current))
                    .append("」（只作参考）\n");
        } else {
            sb.append("当前没有选中分析项\n");
        }
        return sb.toString();
    }

    private static Map<String,Object> routeToMap(Route route, List<Map<String,Object>> items){
        Map<String,Object> map=new LinkedHashMap<>();
        map.put("reply", route.title);
        List<Map<String,Object>> ops=new ArrayList<>();
        // A title is added only when the key is found among the current items.
        for(ItemDraft it:route.items){Map<String,Object> m=new LinkedHashMap<>();m.put("op",it.title);if(!isBlank(it.key)){m.put("key",it.key);int idx=indexOfKey(items,it.key);if(idx>=0){m.put("title",itemTitle(items.get(idx)));}}if(!isBlank(it.request)){m.put("request",it.request);}ops.add(m);}
        map.put("ops",ops);
        return map;
    }
    private void applyOps(Chat2biReport report, List<Map<String, Object>> items, List<ItemDraft> ops,
                          List<Chat2biDomain> domains, String username, Set<String> roles,
                          BiConsumer<String, Object> emitter, BooleanSupplier cancelRequested,
                          StepRecorder overallRecorder) {
        // First pass over the plan. A modify of a key removed earlier in the same plan is marked
        // failed. Repeated modifies of one key are merged into the first, joined with "；", and the
        // later ones are dropped from ops.
        Map<String, ItemDraft> firstModify = new HashMap<>();
        Set<String> deleted = new HashSet<>();
        Iterator<ItemDraft> planIt = ops.iterator();
        while (planIt.hasNext()) {
            ItemDraft op = planIt.next();
            if ("remove".equals(op.title) && !isBlank(op.key)) {
                deleted.add(op.key);
                continue;
            }
            if ("modify".equals(op.title) && !isBlank(op.key)) {
                if (deleted.contains(op.key)) {
                    op.error = "该分析项在这次修改中已删除";
                    continue;
                }
                ItemDraft existing = firstModify.get(op.key);
                if (existing == null) {
                    firstModify.put(op.key, op);
                } else {
                    existing.request = isBlank(existing.request)
                            ? op.request : existing.request + "；" + stringOf((Object) op.request);
                    planIt.remove();
                }
            }
        }
        List<String> existingTitles = new ArrayList<>();
        for (Map<String, Object> it : items) {
            existingTitles.add(stringOf(it.get("title")));
        }
        int added = countItems(items);
        int planned = 0;
        int adds = 0;
        boolean willFetch = false;
        boolean staticReport = items.stream().anyMatch(ReportUtil::isStaticDataItem);
        // Second pass plans each add or modify. Per-op failures land in op.error, so one bad op
        // does not stop the others.
        for (ItemDraft op : ops) {
            if (("modify".equals(op.title) || "add".equals(op.title)) && op.error == null) {
                throwIfCancelled(cancelRequested);
                if (!willFetch) {
                    overallRecorder.startStep("规划取数");
                    willFetch = true;
                }
                try {
                // planned counts failed ops too: a ninth add or modify is rejected even if earlier
                // ones failed.
                planned++;
                if (planned > 8) {throw new IllegalStateException("一次最多处理 8 项取数，其余请分开说");
                }
                if (isBlank(op.request)) {throw new IllegalStateException("没有说明具体要怎么改");
                }
                if (!"modify".equals(op.title)) {
                    adds++;
                    if (adds > 3) {throw new IllegalStateException("一次最多新增 3 个分析项");
                    }
                    // Limits: 3 new items per edit and 16 items per report, counting the adds
                    // planned so far.
                    if (items.size() + adds > 16) {throw new IllegalStateException("一份报告最多 16 个分析项");
                    }
                    // In a report with static data, new and modified items get detail=true. They
                    // are later filled through buildPrompt instead of a data query.
                    if (staticReport) {
                        op.detail = true;
                        added++;
                        // New keys continue from countItems(items), e.g. 5 existing items give i6,
                        // i7 for two adds.
                        op.key = "i" + added;
                        op.data = buildPlanItem(op.key, "", op.request,
                                ANALYSIS_KINDS.contains(op.kind) ? op.kind : "", "m", null);
                    } else {
                    added++;
                    ItemResult created=planNewItem(
                        report.getQuestion(), existingTitles, op.request, op.kind, domains,
                        "i" + added);
                    if (op.htmlIdea!=null&&!HtmlComponents.hasHtmlIdea(created.item)&&!"table".equals(created.item.get("kind"))) {created.item.put("htmlIdea", op.htmlIdea);
                    }
                    op.data = created.item;
                    op.targetChart = created.message;
                    op.key = stringOf(created.item.get("key"));
                    existingTitles.add(stringOf(created.item.get("title")));
                    }
                    continue;
                }
                Map<String, Object> original = findItem(items, op.key);
                if (original == null) {throw new IllegalStateException("分析项不存在");
                }
                if (isHidden(original)) {
                    throw new IllegalStateException("文字说明不是数据，不能按数据修改");
                }
                if (ReportUtil.isStaticDataItem(original)) {
                    op.detail = true;
                    op.original = original;
                    op.data = buildPlanItem(op.key, stringOf(original.get("title")), op.request,
                            stringOf(original.get("kind")), stringOf(original.get("size")), null);
                    continue;
                }
                Candidate candidate = reviseItem(stringOf(original.get("question")), stringOf(original.get("chartType")), op.request);
                op.layoutPatch = candidate.data;
                // reviseItem may find that only the layout or chart type changes. The op is then
                // retyped to "layout" or "chart", and no new query is planned.
                if (candidate.edited&&candidate.data!=null) {op.title="layout";continue;}
                if (candidate.edited) {
                    op.title = "chart";
                    op.chart = candidate.question;
                    continue;
                }
                // A title the user edited by hand is never replaced by a generated one.
                String title = Boolean.TRUE.equals(original.get("titleEdited"))
                        ? stringOf(original.get("title"))
                        : (isBlank(candidate.title) ? stringOf(original.get("title"))
                        : chartTitle(limitText(candidate.title, 30), stringOf(original.get("title")), domains));
                op.data = buildPlanItem(op.key, title, candidate.name, stringOf(original.get("kind")),
                        stringOf(original.get("size")), resolveDomainId(stringOf(original.get("domainId")), domains));
                op.targetChart = candidate.question;
            } catch (RuntimeException e) {
                op.error=isBlank(e.getMessage())?"处理失败":e.getMessage();
            }
            }
        }
        if (willFetch)
            overallRecorder.succeed(null);

        String htmlStyle = report.getStyle();
        String htmlTheme = stringOf(parseSpec(report).get("screenTheme"));
        prepareHtmlOps(items, ops, htmlStyle, htmlTheme, domains, cancelRequested, overallRecorder);
        // Shared budget across parallel fetch tasks: 3 slots minus the html ops that already
        // produced markup, e.g. one generated component leaves 2.
        AtomicInteger htmlMergedSlots = new AtomicInteger(3 -
                (int) ops.stream().filter(op -> "html".equals(op.title) && op.html != null).count());
        List<ItemDraft> vizOps = new ArrayList<>();
        for (ItemDraft op : ops) {
            if (op.data != null && op.error == null) {
                vizOps.add(op);
            }
        }

        if (!vizOps.isEmpty()) {
            throwIfCancelled(cancelRequested);
            overallRecorder.startStep(vizOps.size() > 1 ? "取数：" + vizOps.size() + " 个分析项" : "取数：" + stringOf(vizOps.get(0).data.get("title")));
            List<Runnable> g = new ArrayList<>();
            // A modify that returns no data in a multi-domain setup is retried once without its
            // domainId.
            for (ItemDraft o:vizOps){g.add(()->{if(isStopped(cancelRequested)){o.error="已停止";return;}try{Map<String,Object> result=o.detail?buildPrompt(report,items,o,domains):analyzeItem(report.getAssistantId(),o.data,username,roles,emitter);if(!hasData(result)&&"modify".equals(o.title)&&domains.size()>1&&!isBlank(stringOf(o.data.get("domainId")))){Map<String,Object> p=new LinkedHashMap<>(o.data);p.remove("domainId");result=analyzeItem(report.getAssistantId(),p,username,roles,emitter);}if(hasData(result)){applyFetched(o,items,result,htmlStyle,htmlTheme,domains,emitter,htmlMergedSlots);}o.meta=result;if(!hasData(result)){o.error=stringOf(result.get("error"));}}catch(RuntimeException e){o.error=isBlank(e.getMessage())?"取数失败":e.getMessage();}});}
            runAll(g);
            int ok=0;
            String err=null;
            // A task that neither set an error nor stored meta did not finish, and counts as
            // failed.
            for(ItemDraft o:vizOps){if(o.error==null&&o.meta==null){o.error="取数未完成";}if(o.error==null){ok++;}else if(err==null){err=o.error;}}
            // The step fails only when every fetch failed. Otherwise it succeeds, with a
            // partial-failure note when some failed.
            if(ok==0){overallRecorder.fail(err);}else{overallRecorder.succeed(ok==vizOps.size()?null:ok+" 项成功，"+(vizOps.size()-ok)+" 项失败");}
        }
        // Checked again so a cancel during the parallel fetch is reported even when some items
        // succeeded.
        throwIfCancelled(cancelRequested);
    }

    /**
     * Generates custom HTML components for "html" ops in parallel before the data fetch. Results
     * are stored in op.html, and failures in op.error.
     */
    private void prepareHtmlOps(List<Map<String, Object>> items, List<ItemDraft> ops, String style, String screenTheme,
                                List<Chat2biDomain> domains, BooleanSupplier cancelRequested,
                                StepRecorder overallRecorder) {
        List<Runnable> tasks = new ArrayList<>();
        List<ItemDraft> htmlOps = new ArrayList<>();
        for (ItemDraft op : ops) {
            if ("html".equals(op.title) && op.error == null) {
                Map<String, Object> old = isBlank(op.key) ? null : findItem(items, op.key);
                // checkHtmlOp gets the count of html ops accepted so far, so later ones can be
                // rejected by position.
                op.error = checkHtmlOp(op, old, ops, htmlOps.size());
                if (op.error != null) {
                    continue;
                }
                htmlOps.add(op);
                boolean had = HtmlComponents.hasHtml(old);
                Map<String, Object> base = new LinkedHashMap<>(old);
                // An item that already has HTML merges the new request into its idea and
                // regenerates from the old markup. Otherwise the request text becomes the idea.
                op.htmlIdea = had ? mergeHtmlIdea(stringOf(old.get("htmlIdea")), op.request)
                        : HtmlComponents.toPlainText(op.request);
                base.put("htmlIdea", op.htmlIdea);
                tasks.add(() -> {
                    if (isStopped(cancelRequested)) {
                        op.error = "已停止";
                        return;
                    }
                    try {
                        op.html = generateHtml(base, style, screenTheme, null, had ? op.request : null,
                                had ? stringOf(old.get("html")) : null, domains);
                    } catch (RuntimeException e) {
                        op.error = isBlank(e.getMessage()) ? "生成组件失败" : e.getMessage();
                    }
                });
            }
        }
        if (tasks.isEmpty()) {
            return;
        }
        throwIfCancelled(cancelRequested);
        overallRecorder.startStep(tasks.size() > 1 ? "生成自定义组件：" + tasks.size() + " 个" : "生成自定义组件");
        runAll(tasks);
        long ok = htmlOps.stream().filter(o -> o.error == null && o.html != null).count();
        if (ok == 0L) {
            // When all fail, the step shows the first html op's error.
            overallRecorder.fail(htmlOps.get(0).error);
        } else {
            overallRecorder.succeed(ok == htmlOps.size() ? null
                    : ok + " 个成功，" + (htmlOps.size() - ok) + " 个失败");
        }
    }

}
