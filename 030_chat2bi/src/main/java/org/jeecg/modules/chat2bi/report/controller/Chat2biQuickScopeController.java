/*
 * Serves the HTTP endpoints for preparing a data scope, managing scope tables and exclude rules,
 * and viewing or editing the stored understanding of tables, fields and relations. The JSON
 * handlers read the username, tenant id and roles from the request and return 401 when the
 * username is blank. They then call IChat2biQuickScopeService, pass the code and message of a
 * caught QuickScopeException to the client, and turn other runtime errors into a fixed message
 * plus a warning log. Most handlers share these steps through run and an Action lambda.
 * prepareStream instead runs the service on a shared pool and relays its events through a
 * per-request queue to an SSE writer on the request thread.
 */
package org.jeecg.modules.chat2bi.report.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biRequestUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * /jimu/chat2bi/quick —— 快速准备数据范围、范围表管理与理解画板接口。
 */
@Slf4j
@RestController("chat2biQuickScopeController")
@RequestMapping("/jimu/chat2bi/quick")
public class Chat2biQuickScopeController {

    @Autowired
    private IChat2biQuickScopeService quickScopeService;

    @Autowired
    private Chat2biSaasContext saasContext;

    /**
     * This is optional and lazily resolved, so it may be null; currentRoles then returns an empty
     * role set instead of failing.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /**
     * 列出当前用户可选的数据库。
     */
    @GetMapping("/datasources")
    public Result<Map<String, Object>> datasources(HttpServletRequest request) {
        String username = saasContext.getUsername(request);
        if (isBlank(username)) {
            return Result.error(401, "未登录或登录态失效");
        }
        try {
            return Result.OK(quickScopeService.listDatasources(
                    username, saasContext.getTenantId(request), currentRoles(request)));
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 读取可选数据库失败：{}", e.getMessage(), e);
            return Result.error("读取数据库列表失败，请稍后重试");
        }
    }

    @PostMapping("/prepare")
    public Result<Map<String, Object>> prepare(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String username = saasContext.getUsername(request);
        if (isBlank(username)) {
            return Result.error(401, "未登录或登录态失效");
        }
        // Any JSON value is turned into a string, so 12 becomes "12". A missing key or a null body
        // passes null on to the service.
        Object dbId = body == null ? null : body.get("datasourceId");
        try {
            return Result.OK(quickScopeService.prepare(
                    dbId == null ? null : String.valueOf(dbId),
                    username, saasContext.getTenantId(request), currentRoles(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 准备数据范围失败：{}", e.getMessage(), e);
            return Result.error("准备数据范围失败，请稍后重试或联系管理员");
        }
    }

    // ---- 「准备数据范围」流式接口:后台线程执行 prepareStream,事件由请求线程以 SSE 写出 ----
    private static final java.util.concurrent.atomic.AtomicInteger PREPARE_SEQ =
            new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Shared by all streaming requests: two core threads, at most four, and a queue of eight.
     * Threads beyond the core are created only once the queue is full. With every task still
     * running, the 11th and 12th tasks start threads three and four, and the 13th is rejected,
     * which the caller reports as busy. Idle extra threads end after 60 seconds.
     */
    private static final java.util.concurrent.ExecutorService PREPARE_POOL =
            new java.util.concurrent.ThreadPoolExecutor(2, 4, 60, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.LinkedBlockingQueue<>(8),
                    r -> {
                        Thread t = new Thread(r, "chat2bi-quick-prepare-" + PREPARE_SEQ.incrementAndGet());
                        // Daemon threads do not keep the JVM running at shutdown. PREPARE_SEQ
                        // numbers the thread names.
                        t.setDaemon(true);
                        return t;
                    });

    // 响应头切 text/event-stream;出错时发 error{message} 事件
    // body: { "datasourceId": &lt;dbKey&gt;, "enrich": true }
    @PostMapping("/prepare/stream")
    public void prepareStream(@RequestBody Map<String, Object> body,
                              HttpServletRequest request,
                              HttpServletResponse response) {
        // Headers are set before any event is written. X-Accel-Buffering: no asks proxies that
        // honour it not to buffer, so each event reaches the client when it is sent.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding(java.nio.charset.StandardCharsets.UTF_8.name());
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("X-Accel-Buffering", "no");
        org.jeecg.modules.chat2bi.ask.support.SseWriter sse =
                new org.jeecg.modules.chat2bi.ask.support.SseWriter(response);

        String username = saasContext.getUsername(request);
        if (isBlank(username)) {
            // The response is already an event stream, so a login failure goes out as an error
            // event rather than a 401 result.
            sse.sendEvent("error", errorBody("未登录或登录态失效"));
            return;
        }
        Object dbObj = body == null ? null : body.get("datasourceId");
        String datasourceId = dbObj == null ? null : String.valueOf(dbObj);
        Object enrichObj = body == null ? null : body.get("enrich");
        // Accepts JSON true or any value whose string form is exactly "true". "TRUE", 1 or a
        // missing key give false.
        boolean enrich = Boolean.TRUE.equals(enrichObj) || "true".equals(String.valueOf(enrichObj));

        // Tenant, roles and the logging context are read here on the request thread, because the
        // task below runs on a pool thread and only sees these captured values.
        Integer tenantId = saasContext.getTenantId(request);
        Set<String> roles = currentRoles(request);
        Map<String, String> mdc = usageMdc(datasourceId, username, request);

        // 后台线程把事件写入内部队列 → 本线程轮询队列写出给客户端
        java.util.concurrent.BlockingQueue<Object[]> q =
                new java.util.concurrent.LinkedBlockingQueue<>();
        try {
            PREPARE_POOL.execute(() -> {
                // Installs the captured context so the service's log lines carry the request id.
                // The finally block clears it so the pooled thread does not keep it for its next
                // task.
                MDC.setContextMap(mdc);
                try {
                    // Each service event becomes an {eventName, data} entry. The queue is
                    // unbounded, so offer never blocks the worker.
                    quickScopeService.prepareStream(datasourceId, enrich, username, tenantId, roles,
                            (eventName, data) -> q.offer(new Object[]{eventName, data}));
                } catch (IChat2biQuickScopeService.QuickScopeException e) {
                    q.offer(new Object[]{"error", errorBody(e.getMessage())});
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 建仓引导失败：{}", e.getMessage(), e);
                    q.offer(new Object[]{"error", errorBody("准备数据范围失败，请稍后重试或联系管理员")});
                } finally {
                    MDC.clear();
                    // END is queued on every exit path, after any error event, so the draining
                    // request thread always gets a signal to stop, even when the service throws.
                    q.offer(new Object[]{END, null});
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // When the pool rejects the task nothing was queued, so the error is written directly
            // and drain is skipped.
            sse.sendEvent("error", errorBody("系统繁忙，请稍后重试"));
            return;
        }
        // Blocks the request thread until the worker sends END or the writer closes.
        drain(q, sse);
    }

    /**
     * It is compared by identity, so only this object ends the stream and no event name can be
     * mistaken for it.
     */
    private static final Object END = new Object();

    private static void drain(java.util.concurrent.BlockingQueue<Object[]> q,
                              org.jeecg.modules.chat2bi.ask.support.SseWriter sse) {
        while (!sse.isClosed()) {
            Object[] ev;
            try {
                // Waits up to ten seconds for the next entry. A null result means the worker sent
                // nothing in that time, so a ping is written instead.
                ev = q.poll(10L, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops draining.
                Thread.currentThread().interrupt();
                return;
            }
            if (ev == null) {
                // A true result from sendPing ends draining; false goes back to waiting.
                if (sse.sendPing()) return;       // 暂无新事件时发心跳
                continue;
            }
            if (ev[0] == END) return;
            sse.sendEvent((String) ev[0], ev[1]);
        }
    }

    /**
     * 提交用户对待确认项的处理结果。
     * <p>body: {@code { "domainId": "&lt;domainId&gt;", "items": [ {...}, ... ] }}</p>
     */
    @PostMapping("/review/apply")
    @SuppressWarnings("unchecked")
    public Result<Map<String, Object>> reviewApply(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String username = saasContext.getUsername(request);
        if (isBlank(username)) {
            return Result.error(401, "未登录或登录态失效");
        }
        Object domainId = body == null ? null : body.get("domainId");
        Object itemsObj = body == null ? null : body.get("items");
        List<Map<String, Object>> items = new ArrayList<>();
        // A non-list items value becomes an empty list, and entries that are not maps are dropped,
        // so the service only receives maps.
        if (itemsObj instanceof List) {
            for (Object it : (List<Object>) itemsObj) {
                if (it instanceof Map) {
                    items.add((Map<String, Object>) it);
                }
            }
        }
        try {
            return Result.OK(quickScopeService.applyReview(
                    domainId == null ? null : String.valueOf(domainId),
                    items,
                    username,
                    saasContext.getTenantId(request),
                    currentRoles(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 应用待确认项失败：{}", e.getMessage(), e);
            return Result.error("保存失败，请稍后重试");
        }
    }

    @GetMapping("/ds-setting")
    public Result<Map<String, Object>> dsSetting(@RequestParam("datasourceId") String datasourceId,
                                                 HttpServletRequest request) {
        // This handler and those below leave the login check, tenant and role lookup, and error
        // translation to run. The lambda only maps request values onto the service call.
        return run(request, "读取排除表规则失败", (u, t, r) ->
                quickScopeService.getDsSetting(datasourceId, u, t, r));
    }

    @PostMapping("/ds-setting/preview")
    public Result<Map<String, Object>> dsSettingPreview(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        return run(request, "预览排除表规则失败", (u, t, r) ->
                quickScopeService.previewExclude(str(body, "datasourceId"), str(body, "excludeRules"), u, t, r));
    }

    @PostMapping("/ds-setting")
    public Result<Map<String, Object>> dsSettingSave(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        return run(request, "保存排除表规则失败", (u, t, r) ->
                quickScopeService.saveExclude(str(body, "datasourceId"), str(body, "excludeRules"), u, t, r));
    }

    @GetMapping("/scope/tables")
    public Result<Map<String, Object>> scopeTables(@RequestParam("datasourceId") String datasourceId,
                                                   HttpServletRequest request) {
        return run(request, "读取数据范围失败", (u, t, r) ->
                quickScopeService.scopeTables(datasourceId, u, t, r));
    }

    @GetMapping("/scope/candidates")
    public Result<Map<String, Object>> scopeCandidates(@RequestParam("datasourceId") String datasourceId,
                                                       @RequestParam(value = "keyword", required = false) String keyword,
                                                       HttpServletRequest request) {
        return run(request, "搜索表失败", (u, t, r) ->
                quickScopeService.scopeCandidates(datasourceId, keyword, u, t, r));
    }

    @PostMapping("/scope/table/add")
    public Result<Map<String, Object>> scopeTableAdd(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        return run(request, "添加失败，请稍后重试", (u, t, r) ->
                quickScopeService.addScopeTable(str(body, "datasourceId"), str(body, "tableName"), u, t, r));
    }

    @PostMapping("/scope/table/remove")
    public Result<Map<String, Object>> scopeTableRemove(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        List<String> tableIds = new ArrayList<>();
        Object raw = body == null ? null : body.get("tableIds");
        if (raw instanceof List) {
            // Each element is turned into a string, and null elements stay as null entries. A
            // missing or non-list tableIds gives an empty list.
            for (Object o : (List<?>) raw) tableIds.add(o == null ? null : String.valueOf(o));
        }
        return run(request, "移除失败，请稍后重试", (u, t, r) ->
                quickScopeService.removeScopeTables(str(body, "datasourceId"), tableIds, u, t, r));
    }

    // ---- 理解画板:查看与修改 AI 对表、字段与关系的理解 ----
    @GetMapping("/understanding")
    public Result<Map<String, Object>> understanding(@RequestParam("datasourceId") String datasourceId,
                                                     HttpServletRequest request) {
        return run(request, "读取 AI 的理解失败", (u, t, r) ->
                quickScopeService.understanding(datasourceId, u, t, r));
    }

    @PostMapping("/understanding/relation/add")
    public Result<Map<String, Object>> understandingRelationAdd(@RequestBody Map<String, Object> body,
                                                               HttpServletRequest request) {
        return run(request, "保存关系失败，请稍后重试", (u, t, r) ->
                quickScopeService.understandingRelationAdd(str(body, "domainId"),
                        str(body, "leftTableId"), str(body, "leftCol"),
                        str(body, "rightTableId"), str(body, "rightCol"), u, t, r));
    }

    @PostMapping("/understanding/relation/remove")
    public Result<Map<String, Object>> understandingRelationRemove(@RequestBody Map<String, Object> body,
                                                                  HttpServletRequest request) {
        return run(request, "删除关系失败，请稍后重试", (u, t, r) ->
                quickScopeService.understandingRelationRemove(str(body, "domainId"),
                        str(body, "leftTableId"), str(body, "leftCol"),
                        str(body, "rightTableId"), str(body, "rightCol"), u, t, r));
    }

    @PostMapping("/understanding/table/label")
    public Result<Map<String, Object>> understandingTableLabel(@RequestBody Map<String, Object> body,
                                                              HttpServletRequest request) {
        return run(request, "保存说明失败，请稍后重试", (u, t, r) ->
                quickScopeService.understandingTableLabel(str(body, "domainId"),
                        str(body, "tableId"), str(body, "label"), u, t, r));
    }

    @PostMapping("/understanding/column/alias")
    public Result<Map<String, Object>> understandingColumnAlias(@RequestBody Map<String, Object> body,
                                                               HttpServletRequest request) {
        return run(request, "保存字段名失败，请稍后重试", (u, t, r) ->
                quickScopeService.understandingColumnAlias(str(body, "domainId"),
                        str(body, "tableId"), str(body, "col"), str(body, "alias"), u, t, r));
    }

    @PostMapping("/understanding/chat")
    public Result<Map<String, Object>> understandingChat(@RequestBody Map<String, Object> body,
                                                        HttpServletRequest request) {
        // history is passed on unchanged, in whatever JSON shape the client sent.
        return run(request, "AI 暂时没有回应，请稍后重试", (u, t, r) ->
                quickScopeService.understandingChat(str(body, "domainId"), str(body, "message"),
                        body == null ? null : body.get("history"), u, t, r));
    }

    /** scope / understanding 管理接口共用的鉴权 + 异常翻译模板。 */
    @FunctionalInterface
    private interface Action {
        /**
         * Receives the username, tenant id and roles that run has already resolved, so no lambda
         * needs the request itself.
         */
        Map<String, Object> apply(String username, Integer tenantId, Set<String> roles);
    }

    /**
     * A blank username returns 401. Otherwise the action's map is wrapped in an OK result, and a
     * QuickScopeException keeps its own code and message. Any other runtime error is logged with
     * failMsg, and failMsg becomes the error text.
     */
    private Result<Map<String, Object>> run(HttpServletRequest request, String failMsg, Action action) {
        String username = saasContext.getUsername(request);
        if (isBlank(username)) {
            return Result.error(401, "未登录或登录态失效");
        }
        try {
            return Result.OK(action.apply(username, saasContext.getTenantId(request), currentRoles(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] {}：{}", failMsg, e.getMessage(), e);
            return Result.error(failMsg);
        }
    }

    /**
     * A null body or missing key gives null. Other values are turned into strings, so 7 becomes
     * "7".
     */
    private static String str(Map<String, Object> body, String key) {
        Object v = body == null ? null : body.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * A single-key payload used for every error event on the stream.
     */
    private static Map<String, Object> errorBody(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message);
        return body;
    }

    /**
     * Builds the logging context that is copied onto the worker thread. aiRequestId is a fresh
     * random UUID with the hyphens removed, giving 32 hex characters per request. aiBizId,
     * aiUsername and aiTenantId are trimmed and left out when blank. The tenant here comes from
     * Chat2biRequestUtil, not from the saasContext value passed to the service.
     */
    private static Map<String, String> usageMdc(String bizId, String username, HttpServletRequest request) {
        Map<String, String> ctx = new LinkedHashMap<>();
        ctx.put("aiBizType", "CHAT2BI");
        ctx.put("aiBizSubType", "quickScope");
        ctx.put("aiRequestId", UUID.randomUUID().toString().replace("-", ""));
        if (bizId != null && !bizId.trim().isEmpty()) {
            ctx.put("aiBizId", bizId.trim());
        }
        if (username != null && !username.trim().isEmpty()) {
            ctx.put("aiUsername", username.trim());
        }
        String tenantId = Chat2biRequestUtil.currentTenant(request);
        if (tenantId != null && !tenantId.trim().isEmpty()) {
            ctx.put("aiTenantId", tenantId.trim());
        }
        return ctx;
    }

    /**
     * Trims each role, drops null or blank ones and keeps the first occurrence in order, so {"
     * admin", "admin", ""} gives {"admin"}. If getToken or getRoles throws, the failure is logged
     * without a stack trace and an empty set is returned.
     */
    private Set<String> currentRoles(HttpServletRequest request) {
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            String token = tokenService.getToken(request);
            String[] currentRoles = tokenService.getRoles(token);
            if (currentRoles != null) {
                for (String role : currentRoles) {
                    if (role != null && !role.trim().isEmpty()) {
                        roles.add(role.trim());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    /**
     * A whitespace-only string counts as blank, so a username of spaces is treated as not logged
     * in.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
