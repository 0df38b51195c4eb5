package org.jeecg.modules.chat2bi.report.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.support.DisplaySettings;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String    STATUS_OK        = "ok";
    private static final String    TEXT_KIND        = "text";
    private static final Set<String> SIZES             = Set.of("s", "m", "l");

    private static final Set<String> MAP_CHART_TYPES    = Set.of("map", "map3d", "bar3d");
    private static final Set<String> SORT_OPTIONS       = Set.of("none", "asc", "desc");
    private static final Set<String> UNIT_OPTIONS       = Set.of("none", "k", "wan", "yi");
    private static final Set<String> PALETTE_OPTIONS    = Set.of("default", "blue", "green",
                                                                "warm", "purple", "mono");
    private static final String[] DISPLAY_FLAGS  = {"legend", "labels", "thousands", "others", "percent"};

    private static final int       MAX_ACTION_ITEMS = 8;
    private static final int       MAX_ROWS         = 500;
    private static final int       MAX_CELLS        = 1_000_000;
    private static final int       MAX_ATTEMPTS     = 2;
    private static final int       CHART_ROW_CAP    = 500;
    private static final AtomicInteger sequence      = new AtomicInteger();

    // value layout: {expiresAt (Long), list, source}
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();
    // cache keys whose background generation is currently running
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * One core thread and at most two. The second starts only after 50 tasks are queued, and
     * further tasks are dropped silently by DiscardPolicy. Daemon threads do not block shutdown.
     */
    private static final ExecutorService suggestExecutor = new ThreadPoolExecutor(
            1, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(50),
            r -> { Thread t = new Thread(r, "chat2bi-suggest"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy());

    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class OperationPlan {
        List<Operation> operations = new ArrayList<>();
        String reply;
        List<String> notes = new ArrayList<>();
    }

    private static class Operation {
        String action;
        String key;
        String kind;
        String title;
        String question;
        String chartType;
        String domainId;
        String style;
        String textKind;
        String text;
        Map<String, Object> display;
        String size;
        Map<String, Object> position;
        boolean styleFixed;
        Map<String, Object> layout;
        Map<String, Object> screenLayout;
        String target;
        String before;
        String after;
        String reason;
        String error;
        boolean enabled = true;
    }

    private static class ItemResult {
        Map<String, Object> item;
        String error;
    }

    private static class ItemDraft {
        String key;
        String kind;
        String title;
        boolean fixed;
        Map<String, Object> spec;
    }

    private static final class DomainContext {
        Chat2biDomain           domain;
        List<Chat2biTable>     tables;
        List<String>            columns;
        Set<String>             columnSet;
    }

    @Override public Map<String, Object> suggestions(String assistantId, String username,
            Set<String> roles, Integer tenantId, boolean wait) {
        Chat2biAssistant assistant = getAccessibleAssistant(assistantId, username, roles, tenantId);
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        if (domains.isEmpty()) {
            return buildResult(new ArrayList<>(), "none", false);
        }

        // The key embeds the assistant and domain update times, so editing either produces a new
        // key instead of reusing stale suggestions.
        StringBuilder key = new StringBuilder(assistantId).append('|')
            .append(timeToken(assistant.getUpdateTime()));
        for (Chat2biDomain d : domains) {
            key.append('|').append(d.getId()).append('@').append(timeToken(d.getUpdateTime()));
        }
        String cacheKey = key.toString();
        long now = System.currentTimeMillis();
        Object[] hit = cache.get(cacheKey);
        boolean aiReady = jimuAiAssistantService != null && jimuAiAssistantService.isConfigured();

        // An AI entry is served even after it expires, so users never fall back to the template
        // once AI output exists. Expiry only triggers a background refresh, and only while AI is
        // configured.
        if (hit != null && "ai".equals(hit[2])) {
            if ((Long) hit[0] <= now && aiReady) refreshInBackground(cacheKey, domains);
            return buildResult(hit[1], "ai", false);
        }
        if (hit != null && (Long) hit[0] > now) {
            // A template entry may hold an empty list, which background runs store after failure
            // or empty output. In that case the template is rebuilt rather than returning nothing.
            Object cached = (hit[1] instanceof List<?> && !((List<?>) hit[1]).isEmpty()) ? hit[1] : buildAssistantItems(assistant, domains);
            // pending is true only while a background refresh for this key is still running.
            return buildResult(cached, "template", inFlight.contains(cacheKey));
        }

        List<Map<String, Object>> template = buildAssistantItems(assistant, domains);
        if (!aiReady) {
            putCache(cacheKey, template, "template", 10 * 60 * 1000L);
            return buildResult(template, "template", false);
        }
        if (wait) {
            List<Map<String, Object>> list = null;
            try {
                list = generateAiItems(domains);
            } catch (Exception e) {
                log.warn("[chat2bi] 生成推荐报表需求失败，改用模板：{}", e.getMessage());
            }
            boolean ok = list != null && !list.isEmpty();
            putCache(cacheKey, ok ? list : template, ok ? "ai" : "template",
                ok ? 6 * 60 * 60 * 1000L : 10 * 60 * 1000L);
            return buildResult(ok ? list : template, ok ? "ai" : "template", false);
        }
        refreshInBackground(cacheKey, domains);
        return buildResult(template, "template", true);
    }

    private void refreshInBackground(String cacheKey, List<Chat2biDomain> domains) {
        // The inFlight marker stops duplicate background generations for the same key. Every path
        // that claims it must release it.
        if (!inFlight.add(cacheKey)) {
            return;
        }
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        try {
            suggestExecutor.execute(() -> {
                if (mdc != null) MDC.setContextMap(mdc);
                try {
                    List<Map<String, Object>> list = generateAiItems(domains);
                    // An empty AI result never replaces an existing entry; it only seeds an empty
                    // template entry when nothing is cached.
                    if (!list.isEmpty()) {
                        putCache(cacheKey, list, "ai", 6 * 60 * 60 * 1000L);
                    } else if (!cache.containsKey(cacheKey)) {
                        putCache(cacheKey, new ArrayList<>(), "template", 10 * 60 * 1000L);
                    }
                } catch (Exception e) {
                    log.warn("[chat2bi] 后台生成推荐报表需求失败：{}", e.getMessage());
                    Object[] atMiss = cache.get(cacheKey);
                    // A failure keeps any existing AI entry, stale or not, and otherwise records
                    // an empty template entry for ten minutes to throttle retries.
                    if (atMiss == null || !"ai".equals(atMiss[2])) {
                        putCache(cacheKey, new ArrayList<>(), "template", 10 * 60 * 1000L);
                    }
                } finally {
                    inFlight.remove(cacheKey);
                    MDC.clear();
                }
            });
        } catch (RejectedExecutionException e) {
            // The marker is cleared here so a later request can try again.
            inFlight.remove(cacheKey);
        }
    }

    private void putCache(String cacheKey, List<Map<String, Object>> list, String source, long ttl) {
        // The whole cache is cleared at 500 entries rather than evicted one at a time. Up to 500
        // distinct keys are kept before a reset.
        if (cache.size() >= 500) cache.clear();   // bound the cache size
        cache.put(cacheKey, new Object[]{System.currentTimeMillis() + ttl, list, source});
    }

    private static Map<String, Object> buildResult(Object list, String source, boolean pending) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", list);
        out.put("source", source);
        out.put("pending", pending);
        return out;
    }

    private static void emitSafely(BiConsumer<String, Object> emitter, String event, Object data) {
        if (emitter == null) {
            return;
        }
        try {
            // Emitter failures are swallowed so they never abort the work that is emitting.
            emitter.accept(event, data);
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean hasData(Map<String, Object> item) {
        return STATUS_OK.equals(item.get("status"));
    }

    private static boolean isTextItem(Map<String, Object> item) {
        return item != null && TEXT_KIND.equals(item.get("kind"));
    }

    private static String textKindLabel(Map<String, Object> i) {
        // Any textKind other than "heading" gets the description label.
        return "heading".equals(i.get("textKind")) ? "小标题" : "说明文字";
    }

    private static String itemTitle(Map<String, Object> i) {
        return isTextItem(i) ? limitText(stringOf(i.get("text")), 16) : stringOf(i.get("title"));
    }

    private static boolean hasErrorPattern(String error) {
        return !isBlank(error) && ERROR_PATTERN.matcher(error).find();
    }

    @SuppressWarnings("unchecked")
    private static List<String> readColumns(Map<String, Object> item) {
        Object o = item.get("columns");
        return o instanceof List<?> ? (List<String>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<List<String>> readRows(Map<String, Object> item) {
        Object o = item.get("data");
        return o instanceof List<?> ? (List<List<String>>) o : new ArrayList<>();
    }

    private static int indexOfKey(List<Map<String, Object>> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(stringOf(items.get(i).get("key")))) return i;
        }
        // -1 means no item has this key.
        return -1;
    }

    // highest number among keys of the form "i<number>"
    private static int maxKeyIndex(List<Map<String, Object>> items) {
        int max = 0;
        for (Map<String, Object> it : items) {
            String k = stringOf(it.get("key"));
            // "i12" counts as 12. A non-numeric suffix is ignored, and 0 is returned when no key
            // matches.
            if (k.startsWith("i")) try {
                max = Math.max(max, Integer.parseInt(k.substring(1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    private static final class EventChannel {
        final BiConsumer<String, Object> em;
        final BooleanSupplier cancelled;

        EventChannel(BiConsumer<String, Object> em, BooleanSupplier cancelled) {
            Object lock = new Object();
            // Both wrappers share one lock, so emits and cancellation checks from parallel workers
            // never interleave.
            this.em = em == null ? null : (e, d) -> { synchronized (lock) { em.accept(e, d); } };
            this.cancelled = cancelled == null ? null : () -> { synchronized (lock) { return cancelled.getAsBoolean(); } };
        }
    }

    private static boolean isStopped(BooleanSupplier stop) {
        return stop != null && stop.getAsBoolean();
    }

    private static void runAll(List<Runnable> tasks) {
        // Zero or one task runs on the calling thread without creating a pool.
        if (tasks.size() <= 1) {
            tasks.forEach(Chat2biReportServiceImpl::runLimited);
            return;
        }
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        // A fresh pool of at most three threads is made per call and always shut down in the
        // finally block.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(3, tasks.size()),
                r -> { Thread t = new Thread(r, "chat2bi-report-" + sequence.incrementAndGet()); t.setDaemon(true); return t; });
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Runnable task : tasks) futures.add(pool.submit(() -> {
                // The request attributes and MDC are copied into the worker, then reset
                // afterwards, because request-scoped lookups and log context are thread-bound.
                RequestContextHolder.setRequestAttributes(attrs);
                if (mdc != null) MDC.setContextMap(mdc);
                try {
                    runLimited(task);
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 智能报表取数任务异常：{}", e.getMessage(), e);
                } finally {
                    RequestContextHolder.resetRequestAttributes();
                    MDC.clear();
                }
            }));
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    log.warn("[chat2bi] 智能报表取数任务异常：{}", e.getMessage());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    pool.shutdownNow();
                    try {
                        pool.awaitTermination(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    throw new RuntimeException("已停止生成");
                }
            }
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * The fair semaphore is shared by all callers, so at most 12 tasks run at once across the
     * whole service, granted in arrival order.
     */
    private static final Semaphore concurrencyLimit = new Semaphore(12, true);
    private static void runLimited(Runnable task) {
        boolean acquired = false;
        try {
            concurrencyLimit.acquire();
            acquired = true;
            task.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (acquired) concurrencyLimit.release();
        }
    }

    /**
     * The service is optional and may be null. Callers must check it before callAi, which
     * dereferences it directly.
     */
    @Lazy @Autowired(required = false) private IJimuAiAssistantService jimuAiAssistantService;

    private String callAi(String system, String user, List<String> images) {
        return (images == null || images.isEmpty()) ? jimuAiAssistantService.callAi(system, user)
                : jimuAiAssistantService.callAi(system, user, images);
    }

    private static void putPosition(Map<String, Object> item, String field, Object value) {
        // Null clears the position, while an invalid value leaves the existing one unchanged.
        if (value == null) {
            item.remove(field);
            return;
        }
        Map<String, Object> pos = normalizePosition(value);
        if (pos != null) item.put(field, pos);
    }

    // clamps a grid position into a 12-column layout
    private static Map<String, Object> normalizePosition(Object value) {
        // Any missing or non-numeric coordinate rejects the whole position. w is clamped to 1..12
        // first so x fits: w=20, x=5 gives w=12, x=0, and w=4, x=10 gives x=8. y is bounded to
        // 0..1000 and h to 1..60.
        if (!(value instanceof Map<?, ?> m)) return null;
        Integer x = toClampedInt(m.get("x"));
        Integer y = toClampedInt(m.get("y"));
        Integer w = toClampedInt(m.get("w"));
        Integer h = toClampedInt(m.get("h"));
        if (x == null || y == null || w == null || h == null) return null;
        int gw = Math.max(1, Math.min(12, w));
        Map<String, Object> pos = new LinkedHashMap<>();
        pos.put("x", Math.max(0, Math.min(12 - gw, x)));
        pos.put("y", Math.max(0, Math.min(1000, y)));
        pos.put("w", gw);
        pos.put("h", Math.max(1, Math.min(60, h)));
        return pos;
    }

    private static Integer toClampedInt(Object v) {
        final double d;
        if (v instanceof Number) {
            d = ((Number) v).doubleValue();
        } else if (v instanceof String) {
            try {
                d = Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        if (Double.isNaN(d) || Double.isInfinite(d)) return null;
        // Values are bounded to ±1e6 before rounding so the int cast cannot overflow. "3.6"
        // becomes 4, and NaN or infinity gives null.
        return (int) Math.round(Math.max(-1e6, Math.min(1e6, d)));
    }

    private static List<String> applyDisplay(Map<String, Object> item, Object value) {
        List<String> texts = new ArrayList<>();
        // Null removes display entirely. A non-map value leaves the current display untouched.
        if (value == null) {
            item.remove("display");
            return texts;
        }
        if (!(value instanceof Map<?, ?> in)) return texts;
        // Display is rebuilt from the input, so keys not supplied here are dropped, apart from
        // column settings kept below.
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : DISPLAY_FLAGS) {
            Object v = in.get(k);
            if (v instanceof Boolean) d.put(k, v);
            else if ("true".equals(String.valueOf(v)) || "false".equals(String.valueOf(v))) {
                d.put(k, Boolean.valueOf(String.valueOf(v)));
            }
        }
        copyAllowedOption(d, in, "sort", SORT_OPTIONS);
        copyAllowedOption(d, in, "unit", UNIT_OPTIONS);
        copyAllowedOption(d, in, "palette", PALETTE_OPTIONS);
        Integer topN = toClampedInt(in.get("topN"));
        // topN is limited to 0..50 and decimals to -1..4.
        if (topN != null) d.put("topN", Math.max(0, Math.min(50, topN)));
        Integer decimals = toClampedInt(in.get("decimals"));
        if (decimals != null) d.put("decimals", Math.max(-1, Math.min(4, decimals)));
        for (String k : new String[]{"prefix", "suffix", "subtitle"}) {
            // Subtitle is cut to 120 characters and prefix and suffix to 8. Only non-empty values
            // are returned to the caller.
            String t = trimText(in.get(k), "subtitle".equals(k) ? 120 : 8);
            if (t != null) {
                d.put(k, t);
                if (!t.isEmpty()) texts.add(t);
            }
        }
        List<String> cols = readColumns(item);
        applyColumnSettings(d, in, item, cols);
        DisplaySettings.mergePatchInto(d, in, cols);
        if (d.isEmpty()) item.remove("display");
        else item.put("display", d);
        return texts;
    }

    private static void applyColumnSettings(Map<String, Object> d, Map<?, ?> in,
                                              Map<String, Object> item, List<String> cols) {
        // Without known columns the old hidden and order lists cannot be validated, so they are
        // carried over as they were.
        if (cols.isEmpty() && item.get("display") instanceof Map<?, ?> old) {
            for (String k : new String[]{"hiddenCols", "colOrder"}) {
                if (old.get(k) instanceof List<?>) d.put(k, old.get(k));
            }
        }
        List<String> hidden = filterColumns(in.get("hiddenCols"), cols);
        if (!hidden.isEmpty()) {
            // Hiding every column is refused, so at least one column stays visible.
            if (hidden.size() >= cols.size()) throw new RuntimeException("至少保留一列");
            d.put("hiddenCols", hidden);
        }
        List<String> order = filterColumns(in.get("colOrder"), cols);
        if (!order.isEmpty()) d.put("colOrder", order);
    }

    static List<String> filterColumns(Object value, List<String> cols) {
        List<String> out = new ArrayList<>();
        if (!(value instanceof List<?> list)) return out;
        for (Object o : list) {
            if (o == null) continue;
            // Control characters are stripped, names not in cols are dropped, duplicates are
            // removed, input order is kept, and the result is capped at 60.
            String c = String.valueOf(o).replaceAll("[\\p{Cntrl}]", "");
            if (cols.contains(c) && !out.contains(c)) {
                out.add(c);
                if (out.size() >= 60) break;
            }
        }
        return out;
    }

    static Map<String, Object> normalizeDisplay(Object display, List<String> cols) {
        if (!(display instanceof Map<?, ?>)) return null;
        Map<String, Object> d = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) display).entrySet()) {
            d.put(String.valueOf(e.getKey()), e.getValue());
        }
        // With no columns the lists are passed through unfiltered.
        if (!cols.isEmpty()) {
            List<String> hidden = filterColumns(d.get("hiddenCols"), cols);
            // Here, unlike applyDisplay, a list hiding all columns is removed silently instead of
            // raising an error.
            if (!hidden.isEmpty() && hidden.size() < cols.size()) d.put("hiddenCols", hidden);
            else d.remove("hiddenCols");
            List<String> order = filterColumns(d.get("colOrder"), cols);
            if (order.isEmpty()) d.remove("colOrder");
            else d.put("colOrder", order);
        }
        // Null, not an empty map, signals there are no display settings.
        return d.isEmpty() ? null : d;
    }

    private static void copyAllowedOption(Map<String, Object> d, Map<?, ?> in,
                                            String key, Set<String> allowed) {
        Object v = in.get(key);
        // Values are matched by their string form, so non-string input equal to an allowed word is
        // accepted.
        if (v != null && allowed.contains(String.valueOf(v))) d.put(key, String.valueOf(v));
    }

    private static String trimText(Object v, int max) {
        if (v == null) return null;
        // A blank input returns an empty string, not null, so the key is still set.
        String t = String.valueOf(v).replaceAll("[\\p{Cntrl}]", "").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static void copyGlobalFields(Map<String, Object> from, Map<String, Object> to) {
        for (String field : LAYOUT_KEYS) {
            if (from.get(field) != null) to.put(field, from.get(field));
        }
    }

    private static final String[] LAYOUT_KEYS = {"layout", "screenLayout"};

    private static boolean removeGlobalFields(List<Map<String, Object>> items) {
        boolean had = false;
        for (Map<String, Object> it : items) {
            // Returns whether any item carried a layout field, after removing them all.
            for (String field : LAYOUT_KEYS) had |= it.remove(field) != null;
        }
        return had;
    }

}
