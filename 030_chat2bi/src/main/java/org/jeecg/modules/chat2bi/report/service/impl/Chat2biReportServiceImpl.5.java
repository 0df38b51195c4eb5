package org.jeecg.modules.chat2bi.report.service.impl;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.PreviewCache;
import org.jeecg.modules.chat2bi.report.analysis.ReportStyles;
import org.jeecg.modules.chat2bi.report.analysis.ReportUtil;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.jeecg.modules.chat2bi.term.service.IChat2biTermService;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {
    private static final String STATUS_OK = "ok";
    private static final String KIND_TEXT = "text";
    private static final int MAX_ROWS = 500;
    private static final int MAX_SPEC_LENGTH = 1000000;
    private static final int MAX_COLUMNS = 30;
    private static final int MAX_REQUEST_LENGTH = 500;

    /** 一轮修改的解析结果 */
    private static class EditPlan {
        List<EditOp> ops = new ArrayList<>();
        String reply;
        List<String> notes = new ArrayList<>();
    }

    /** 一条修改操作 */
    private static class EditOp {
        String action;
        String key;
        String target;
        String title;
        String chartType;
        String size;
        String position;
        String style;
        String request;
        String domainId;
        Map<String, Object> chart;
        String html;
        Map<String, Object> options;
        boolean all;
        Map<String, Object> layout;
        Map<String, Object> display;
        String reportTitle;
        String reason;
        String after;
        String before;
        String instruction;
        /**
         * An op stays enabled unless the parser turns it off.
         */
        boolean enabled = true;
    }

    private static class HtmlResult {
        Map<String, Object> item;
        String error;
    }

    private static class ItemPatch {
        String key;
        String title;
        String request;
        boolean changed;
        Map<String, Object> item;
    }

    private static final class DomainScope {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> tableNames;
        Set<String> fieldNames;
    }

    /** 事件推送与取消检查共用一把锁，并发的分析项推送事件时不会交错 */
    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        /**
         * Both wrappers share one lock, so an emit never overlaps another emit or a cancel check.
         * A null emitter or supplier stays null and is not wrapped.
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
    /**
     * The text of this prompt is sent to the model as is. Any change to the JSON shape it asks for
     * must be matched by the code that parses the reply.
     */
    private static final String SUGGEST_PROMPT = "\u4f60\u662f\u8d44\u6df1\u6570\u636e\u5206\u6790\u5e08\u3002\u6839\u636e\u7ed9\u51fa\u7684\u6570\u636e\u8303\u56f4\uff0c\u4e3a\u4e1a\u52a1\u4eba\u5458\u5199 6 \u6761\u300c\u4e00\u53e5\u8bdd\u751f\u6210\u62a5\u8868\u300d\u7684\u9700\u6c42\u793a\u4f8b\uff0c\u6bcf\u6761\u90fd\u8981\u80fd\u751f\u6210\u4e00\u4efd\u5185\u5bb9\u4e30\u6ee1\u3001\u56fe\u8868\u597d\u770b\u7684\u5206\u6790\u62a5\u8868\u3002\n\u4e25\u683c\u8981\u6c42\uff1a\n1. \u53ea\u8f93\u51fa\u4e00\u884c JSON\uff0c\u4e0d\u8981 markdown\u3001\u4e0d\u8981\u89e3\u91ca\uff1a{\"list\":[{\"title\":\"\u573a\u666f\u540d\uff08\u4e0d\u8d85\u8fc7 10 \u4e2a\u5b57\uff09\",\"question\":\"\u62a5\u8868\u9700\u6c42\uff0840~70 \u5b57\uff09\",\"style\":\"dashboard|monthly|screen|print\"}]}\n2. \u6bcf\u6761\u662f\u4e00\u4e2a\u771f\u5b9e\u7684\u4e1a\u52a1\u573a\u666f\uff08\u5982\u7ecf\u8425\u6982\u89c8\u3001\u6e20\u9053\u5206\u6790\u3001\u5ba2\u6237\u5206\u6790\u3001\u4ea7\u54c1\u7ed3\u6784\u3001\u7ecf\u8425\u6708\u62a5\u3001\u7ba1\u7406\u9a7e\u9a76\u8231\u5927\u5c4f\uff09\uff0c\u50cf\u4e1a\u52a1\u4eba\u5458\u8bf4\u7684\u8bdd\uff0c\u5199\u6e05\uff1a\u6838\u5fc3\u6307\u6807 2~4 \u4e2a\u3001\u5206\u6790\u7ef4\u5ea6 2~3 \u4e2a\u3001\u65f6\u95f4\u7c92\u5ea6\uff08\u5982\u6309\u6708\u770b\u8d8b\u52bf\uff09\u3001\u6392\u540d\u8303\u56f4\uff08\u5982\u524d 10 \u540d\uff09\u3002\n3. \u53ea\u80fd\u4f7f\u7528\u6570\u636e\u8303\u56f4\u91cc\u6709\u7684\u6307\u6807\u3001\u7ef4\u5ea6\u548c\u4e1a\u52a1\u672f\u8bed\uff0c\u4e0d\u5f97\u81c6\u9020\uff1b\u4e0d\u8981\u5199\u6b7b\u5177\u4f53\u7684\u65e5\u671f\u6216\u5e74\u4efd\u3002\n4. 6 \u6761\u4e4b\u95f4\u573a\u666f\u4e0d\u91cd\u590d\uff1bstyle \u642d\u914d\uff1a\u81f3\u5c11 1 \u6761 monthly\uff08\u6708\u62a5\uff09\u30011 \u6761 screen\uff08\u5927\u5c4f\uff09\uff0c\u5176\u4f59\u7528 dashboard\uff08\u4eea\u8868\u76d8\uff09\uff0c\u53ef\u4ee5\u6709 1 \u6761 print\uff08\u6253\u5370\uff09\u3002\n";
    private static final Set<String> STYLES = ReportStyles.STYLES;
    /**
     * Set.of throws IllegalArgumentException on a duplicate element, so repeating a name here
     * fails class initialisation. ITEM_OP_TYPES and LAYOUT_OP_TYPES draw their names from this
     * set.
     */
    private static final Set<String> OP_TYPES = Set.of(new String[]{"move", "size", "style", "reportTitle", "title", "chart",
            "modify", "html", "add", "remove", "regenerate"});
    private static final Set<String> ITEM_OP_TYPES = Set.of("move", "size", "title", "chart", "modify", "html", "remove");
    private static final int MAX_TOUCHED_ITEMS = 3;
    private static final Set<String> LAYOUT_OP_TYPES = Set.of("move", "size", "add", "remove");
    private static final int MAX_EDIT_OPS = 10;
    private static final int MAX_ADDED_ITEMS = 8;
    private static final int MAX_REGENERATED_ITEMS = 3;
    private static final int MAX_HTML_ITEMS = 3;
    private static final AtomicInteger RUNNING_COUNT = new AtomicInteger();
    /**
     * This semaphore is fair, so waiting callers get a permit in arrival order. It has 12 permits,
     * the same number as MAX_CONCURRENT_CALLS.
     */
    private static final Semaphore AI_PERMITS = new Semaphore(12, true);
    private static final Pattern FILLER_CHARS = Pattern.compile("[\u56fe\u8868\u5f62\u5f0f\u6837\u5f0f\u5c55\u793a\u663e\u793a\u4e00\u4e0b\u5427\u5462\u7684\u770b\u770b\u6765\\s\uff0c,\u3002.!\uff01~]");
    private static final int MAX_CONCURRENT_CALLS = 12;
    private static final int MAX_HISTORY = 1000;
    private static final int HISTORY_TITLE_LENGTH = 60;
    private static final String[] LAYOUT_KEYS = {"layout", "screenLayout"};
    private static final Set<String> SORT_MODES = Set.of("none", "asc", "desc");
    private static final Set<String> UNIT_MODES = Set.of("none", "k", "wan", "yi");
    private static final Set<String> PALETTES = Set.of("default", "blue", "green", "warm", "purple", "mono");
    private static final String[] DISPLAY_FLAGS = {"legend", "labels", "thousands", "others", "percent"};
    private static final int MAX_TABLES_PER_DOMAIN = 8;
    private static final int MAX_HINT_LENGTH = 120;
    private static final int MAX_TITLE_LENGTH = 50;
    private static final int MAX_QUESTION_PREVIEW = 60;
    private static final int SUGGEST_COUNT = 6;
    /**
     * 21600000 ms is 6 hours. SUGGEST_RETRY_MS below is 600000 ms, or 10 minutes.
     */
    private static final long SUGGEST_CACHE_TTL_MS = 21600000L;
    private static final long SUGGEST_RETRY_MS = 600000L;
    private static final int MAX_SUGGEST_CACHE = 500;
    private static final Set<String> SHARE_MODES = Set.of("off", "login", "public");
    /**
     * Tokens built from TOKEN_CHARS with TOKEN_LENGTH 32 always match this pattern. The pattern
     * also accepts '-' and '_' and any length from 16 to 40.
     */
    private static final Pattern SHARE_TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,40}$");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TOKEN_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int TOKEN_LENGTH = 32;
    /**
     * 3650 days is roughly ten years.
     */
    private static final int MAX_SHARE_DAYS = 3650;
    private static final int SHARE_PAGE_SIZE = 10;
    private static final int MAX_SHARE_PAGE_SIZE = 50;
    /**
     * 600000 ms is a 10-minute window. ACCESS_TTL_MS below is 1800000 ms, or 30 minutes.
     */
    private static final long RATE_WINDOW_MS = 600000L;
    private static final int RATE_CLEANUP_THRESHOLD = 10000;
    private static final int MAX_RATE_KEYS = 20000;
    private final Map<String, long[]> rateWindows = new ConcurrentHashMap<>();
    private static final long ACCESS_TTL_MS = 1800000L;
    private static final int MAX_ACCESS_KEYS = 20000;
    private final Map<String, Long> accessTimes = new ConcurrentHashMap<>();
    private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9]{16,40}$");
    private final Map<String, Object[]> suggestCache = new ConcurrentHashMap<>();
    private final Set<String> suggestRunning = ConcurrentHashMap.newKeySet();
    /**
     * This pool keeps one core thread and adds a second only once the 50-slot queue is full. After
     * that, DiscardPolicy drops new tasks without an exception, so a submit can do nothing. Daemon
     * threads do not hold the JVM open at shutdown.
     */
    private static final ExecutorService SUGGEST_EXECUTOR = new ThreadPoolExecutor(1, 2, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(50), r -> {
        Thread t = new Thread(r, "chat2bi-suggest");
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.DiscardPolicy());
    private static final int SUGGEST_TEXT_LIMIT = 3000;
    @Autowired
    private Chat2biReportDao reportDao;
    @Autowired
    private IChat2biAskService askService;
    @Autowired
    private IChat2biAssistantService assistantService;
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
    @Autowired
    private IChat2biConversationService conversationService;
    private final PreviewCache previewCache = new PreviewCache();
    @Lazy
    @Autowired(required = false)
    private IJimuAiAssistantService jimuAiAssistantService;

    // ==================== 一句话 → 分析项规划 → 取数（并发）→ 摘要 → 保存 ====================

    /** 一句话生成智能报表 */
    @Override
    public Chat2biReport generate(String assistantId, String question, String style,
                                  List<String> images, String username, Set<String> roles,
                                  Integer tenantId, BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
        if (isBlank(username)) throw new RuntimeException("未登录或登录态失效");
        if (isBlank(question)) throw new RuntimeException("请输入报告需求");
        if (isBlank(assistantId)) throw new RuntimeException("请选择助理");
        Chat2biAssistant assistant = getAccessibleAssistant(assistantId, username, roles, tenantId);
        requireAiConfigured();
        // The question is trimmed only after the blank check, so a question of only spaces is
        // already rejected.
        question = question.trim();
        String chosenStyle = normalizeStyle(style);          // 用户选择的风格
        String intentStyle = ReportStyles.detectStyleFromQuestion(question); // 一句话里的用语
        // A style named in the question wins over the selected option. Line 263 adopts the planned
        // style only when the question named none.
        if (intentStyle != null) chosenStyle = intentStyle;  // 一句话里说了"大屏"就按大屏，优先于选项

        // 事件推送与取消检查串行化，避免分析项并发推送时交错
        EventChannel ch = new EventChannel(emitter, cancelled);
        BiConsumer<String, Object> out = ch.emitter;
        BooleanSupplier stop = ch.cancelled;

        StepRecorder overall = new StepRecorder(s -> emitSafely(out, "step", s));
        List<Chat2biDomain> domains;
        try {
            domains = resolveDomains(assistant, username, roles, tenantId);
            if (domains.isEmpty()) {
                throw new RuntimeException("助理没有可访问的数据域，无法生成报告");
            }
            rejectSensitive(question, domains, "抱歉，你的需求包含敏感内容，已被安全策略拦截，无法生成报告。");
        } catch (RuntimeException e) {
            // Domain and sensitivity failures happen before any step is open. A step is started
            // here so the failure is recorded against one.
            overall.startStep("规划报表");
            overall.fail(e.getMessage());
            throw e;
        }
        // 要求用示例数据的需求：不补充数据表，由规划直接给出示例数据，不取数
        boolean sampleTest = ReportUtil.isFakeDataRequest(question);
        // Sample-data requests skip table supplementation because no fetching follows.
        if (!sampleTest) supplementTables(domains, question, username, roles, tenantId, overall);

        overall.startStep("规划报表");
        Plan plan;
        try {
            List<String> imgs = images == null ? List.of() : images;
            plan = sampleTest ? planSample(question, chosenStyle, intentStyle != null, domains, imgs)
                    : planReport(question, chosenStyle, intentStyle != null, domains, imgs);
        } catch (RuntimeException e) {
            overall.fail(e.getMessage());
            throw e;
        }
        if (intentStyle == null && plan.style != null) chosenStyle = plan.style; // 一句话里没说风格时，采用规划给出的风格
        overall.succeed(plan.items.size() + " 个分析项");
        Map<String, Object> planMsg = new LinkedHashMap<>();
        planMsg.put("title", plan.title);
        planMsg.put("style", chosenStyle);
        planMsg.put("items", plan.items);
        planMsg.put("skipped", plan.errors);
        emitSafely(out, "plan", planMsg);
        throwIfCancelled(stop);

        // 分项取数（并发受限）
        int n = plan.items.size();
        // The list is pre-sized with nulls so each task can set its own index from any thread. A
        // slot still null after runAll means its task did not finish.
        List<Map<String, Object>> items = new ArrayList<>(Collections.nCopies(n, null));
        // These are keyed by domain id, with "*" for items that have no domain.
        Map<String, Integer> connFails = new java.util.concurrent.ConcurrentHashMap<>();   // 数据域 → 连续失败次数
        Map<String, String> connErrors = new java.util.concurrent.ConcurrentHashMap<>();   // 数据域 → 最近一次失败原因
        java.util.concurrent.atomic.AtomicInteger okCount = new java.util.concurrent.atomic.AtomicInteger();
        overall.startStep(plan.detailItems != null ? "示例数据：" + n + " 个分析项"
                : (n > 1 ? "取数：" + n + " 个分析项（同时取数 " + Math.min(3, n) + " 个）" : "取数"));
        // chosenStyle is reassigned, so the lambda cannot capture it. These copies are effectively
        // final.
        String htmlStyle = chosenStyle, htmlTheme = plan.screenTheme;
        List<Chat2biDomain> htmlDomains = domains;
        List<Runnable> fetchTasks = new ArrayList<>();
        // Each task writes only items[idx]. The shared counters are concurrent types.
        for (int i = 0; i < n; i++) {
            final int idx = i;
            fetchTasks.add(() -> {
                Map<String, Object> planItem = plan.items.get(idx);
                String domainKey = isBlank(stringOf(planItem.get("domainId"))) ? "*" : stringOf(planItem.get("domainId"));
                Map<String, Object> r;
                if (isStopped(stop)) {
                    r = copyPlanFields(planItem);
                    markFailed(r, "已停止");
                } else if (plan.detailItems != null) {
                    // 示例数据：直接用方案里写好的数据，免去取数调用
                    r = plan.detailItems.get(idx);
                    okCount.incrementAndGet();
                } else if (connFails.getOrDefault(domainKey, 0) >= 2) {
                    // 该数据域已连续取数失败：跳过，不再发起请求
                    r = copyPlanFields(planItem);
                    markFailed(r, "已跳过：该数据域连续取数失败（" + connErrors.get(domainKey) + "）");
                } else {
                    r = analyzeItem(assistantId, planItem, username, roles, out);
                    if (hasData(r)) {
                        okCount.incrementAndGet();
                        // Only a successful fetch resets the count. Errors that fail
                        // hasErrorPattern neither add to it nor reset it.
                        connFails.put(domainKey, 0); // 取到数即清零
                    } else if (hasErrorPattern(stringOf(r.get("error")))) {
                        // 仅特定类型的错误才累计失败次数
                        connFails.merge(domainKey, 1, Integer::sum);
                        connErrors.put(domainKey, limitText(stringOf(r.get("error")), 120));
                    }
                }
                // 自定义 HTML 分析项取到数后立即生成 HTML
                if (hasData(r) && HtmlComponents.hasHtmlIdea(r) && !HtmlComponents.hasHtml(r) && !isStopped(stop)) {
                    generateCustomHtml(r, htmlStyle, htmlTheme, htmlDomains, out);
                }
                items.set(idx, r);
                // Each item is pushed as soon as it completes, so clients receive items in
                // completion order, not plan order.
                emitSafely(out, "item", stripInternal(r)); // 完成即推送
            });
        }
        runAll(fetchTasks);
        // Any task that threw leaves a null slot. It becomes a failed placeholder so the spec
        // keeps one entry per planned item.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                Map<String, Object> fb = copyPlanFields(plan.items.get(i));
                markFailed(fb, "取数异常，请重试");
                items.set(i, fb);
            }
        }
        throwIfCancelled(stop);

        // 全部分析项都失败（无任何数据）→ 不保存"全是失败项"的报告
        if (okCount.get() == 0) {
            String firstErr = stringOf(items.get(0).get("error"));
            overall.fail(firstErr);
            throw new RuntimeException("所有分析项都没有取到数据：" + firstErr);
        }
        overall.succeed(okCount.get() == n ? n + " 项都已取到数据"
                : (okCount.get() + " 项成功，" + (n - okCount.get()) + " 项失败"));

        // 内容摘要（关键结论）+ 报表出数时间
        overall.startStep("撰写摘要");
        List<String> summary = buildSummary(question, items);
        overall.succeed(summary.isEmpty() ? "没有可写的结论" : summary.size() + " 条结论");
        throwIfCancelled(stop);
        overall.startStep("保存报表");
        // One timestamp is used for the data time, the create time and the update time so they
        // match.
        Date dataTime = nowSeconds();
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("summary", summary);
        spec.put("summaryTime", formatDateTime(dataTime));
        spec.put("skipped", plan.errors);
        spec.put("items", items);
        if (plan.screenTheme != null) spec.put("screenTheme", plan.screenTheme);
        if (plan.detailItems != null) spec.put("dataMode", "static"); // 示例数据报表：数据直接写入 spec

        Chat2biReport report = new Chat2biReport();
        report.setId(emptyJson());
        // An empty planned title falls back to the question. The title is cut to 50 characters and
        // the question to 2000.
        report.setTitle(limitText(isBlank(plan.title) ? question : plan.title, 50));
        report.setQuestion(limitText(question, 2000));
        report.setAssistantId(assistantId);
        report.setStyle(chosenStyle);
        report.setSpecJson(toSpecJson(spec));
        report.setDataTime(dataTime);
        report.setCreateBy(username);
        report.setCreateTime(dataTime);
        report.setUpdateBy(username);
        report.setUpdateTime(dataTime);
        report.setTenantId(tenantId);
        // A new report starts with an update count of 0.
        report.setUpdateCount(0);

        throwIfCancelled(stop);
        // Generation can take a long time, so the assistant is checked again right before insert.
        // A report is not stored for an assistant deleted meanwhile.
        if (assistantService.getById(assistantId) == null) {
            throw new RuntimeException("助理已被删除，报告未保存");
        }
        reportDao.insert(report);
        overall.succeed(null);
        log.info("[chat2bi] 智能报表已生成 id={} 分析项 {} 个，总耗时 {}ms：{}",
                report.getId(), items.size(), overall.getTotalMs(), overall.summarize());
        return report;
    }

    /** 规划出的一份方案（总标题 + 分析项 + 大屏配色） */
    private static class Plan {
        String title;
        String style;                                                    // 规划给出的风格
        String screenTheme;
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        /**
         * A non-null value marks a sample-data plan. The entries match items by index and are used
         * as fetched results.
         */
        List<Map<String, Object>> detailItems; // 示例数据报表：规划直接给出的分析项数据（不取数）
    }

    @FunctionalInterface
    private interface ItemsMutation {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

}
