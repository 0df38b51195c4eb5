/*
 * Serves the chat-driven data upload flow through the endpoints begin, same, rows, cancel, remove
 * and finish/stream. Each endpoint resolves the username from the SaaS context and answers 401
 * when it is blank. begin, same and finish/stream also check upload permission, using either a
 * global switch or the role whitelist. A QuickScopeException from the service is passed through
 * with its own code and message, and any other runtime failure is logged and mapped to fixed text.
 * The finish step runs on a small shared thread pool and pushes events into a per-request queue,
 * which the request thread relays as server-sent events until an end sentinel arrives or the
 * client goes away.
 */
package org.jeecg.modules.chat2bi.report.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.ask.support.SseWriter;
import org.jeecg.modules.chat2bi.common.Chat2biRequestUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.jeecg.modules.chat2bi.report.service.IChat2biUploadService;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对话式上传数据接口组。
 * <p>普通已登录接口，走系统认证 + SaaS 租户上下文。
 */
@Slf4j
@RestController("chat2biUploadController")
@RequestMapping("/jimu/chat2bi/upload")
public class Chat2biUploadController {

    /**
     * Used only to number the pool's thread names.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * A new thread beyond the 2 core threads is started only when the 8-slot queue is full. The
     * pool therefore accepts 2 running, 8 waiting and 2 extra running tasks, 12 in all, and
     * rejects the 13th with RejectedExecutionException. Threads are daemons, so they do not hold
     * up JVM shutdown, and extra threads exit after 60 idle seconds.
     */
    private static final ExecutorService POOL = new ThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(8),
            r -> { Thread t = new Thread(r, "chat2bi-upload-finish-" + SEQ.incrementAndGet()); t.setDaemon(true); return t; });
    /** 终端上传事件（finish/stream）SSE 转发的队列终止哨兵。 */
    private static final Object END = new Object();

    @Autowired
    private IChat2biUploadService uploadService;
    @Autowired
    private Chat2biSaasContext saasContext;
    /**
     * Optional and resolved lazily; when absent, currentRoles yields an empty set.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;
    @Autowired
    private PermissionHelper permHelper;

    /** 上传权限：true=任何已登录用户可传；false（默认）=按权限白名单判定。 */
    @Value("${jeecg.chat2bi.upload-all-users:false}")
    private boolean uploadAllUsers;

    /** 无上传权限时的提示文案。 */
    private static final String UPLOAD_DENIED = "没有上传数据的权限，请联系管理员";

    /** 开始新一轮上传。 */
    @PostMapping("/begin")
    public Result<Map<String, Object>> begin(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) return Result.error(401, "未登录或登录态失效");
        // Permission is checked before the service is called, so a denied user never creates
        // anything.
        if (!canUpload(user, request)) return Result.error(403, UPLOAD_DENIED);
        try {
            return Result.OK(uploadService.begin(body, user, saasContext.getTenantId(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 上传建表失败：{}", e.getMessage(), e);
            return Result.error("上传失败，请稍后重试或联系管理员");
        }
    }

    /** 查询与给定名称同名的已有上传数据。 */
    @PostMapping("/same")
    public Result<List<Map<String, Object>>> same(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) return Result.error(401, "未登录或登录态失效");
        if (!canUpload(user, request)) return Result.error(403, UPLOAD_DENIED);
        // A names value that is not a list, and any null entries inside it, are dropped, so a
        // missing body reaches findSame as an empty list.
        List<String> names = new ArrayList<>();
        Object raw = body == null ? null : body.get("names");
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) if (o != null) names.add(String.valueOf(o));
        }
        try {
            return Result.OK(uploadService.findSame(names, user, saasContext.getTenantId(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 查同名上传失败：{}", e.getMessage(), e);
            return Result.error("查询失败，请稍后重试");
        }
    }

    /** 向上传批次的指定数据表追加一批数据行。 */
    @PostMapping("/rows")
    public Result<Map<String, Object>> rows(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) return Result.error(401, "未登录或登录态失效");
        List<List<Object>> rows = new ArrayList<>();
        Object raw = body == null ? null : body.get("rows");
        if (raw instanceof List) {
            // A single row that is not itself a list rejects the whole batch with 400 before
            // anything is appended.
            for (Object r : (List<?>) raw) {
                if (!(r instanceof List)) return Result.error(400, "数据格式不正确");
                @SuppressWarnings("unchecked") List<Object> row = (List<Object>) r;
                rows.add(row);
            }
        }
        int index;
        try {
            // An absent key or a null body becomes the text "null", which fails parsing and gives
            // 400. "2" or 2 parses to 2, but a JSON 2.0 becomes "2.0" and is rejected too.
            index = Integer.parseInt(String.valueOf(body == null ? null : body.get("tableIndex")));
        } catch (NumberFormatException e) {
            return Result.error(400, "数据表序号不正确");
        }
        try {
            return Result.OK(uploadService.appendRows(str(body, "uploadId"), index, rows, user, saasContext.getTenantId(request)));
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 上传追加数据失败：{}", e.getMessage(), e);
            return Result.error("上传失败，请稍后重试或联系管理员");
        }
    }

    /** 取消未完成的上传。 */
    @PostMapping("/cancel")
    public Result<String> cancel(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) return Result.error(401, "未登录或登录态失效");
        try {
            uploadService.cancel(str(body, "uploadId"), user, saasContext.getTenantId(request));
            return Result.OK("已取消", "");
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 取消上传失败：{}", e.getMessage(), e);
            return Result.error("取消失败，请稍后重试");
        }
    }

    /** 删除该批上传数据。 */
    @PostMapping("/remove")
    public Result<String> remove(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) return Result.error(401, "未登录或登录态失效");
        try {
            uploadService.remove(str(body, "uploadId"), user, saasContext.getTenantId(request));
            return Result.OK("已删除", "");
        } catch (IChat2biQuickScopeService.QuickScopeException e) {
            return Result.error(e.getCode(), e.getMessage());
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 删除上传数据失败：{}", e.getMessage(), e);
            return Result.error("删除失败，请稍后重试");
        }
    }

    /** 整理上传数据（SSE）：任务在线程池中执行，事件经队列转发给客户端；出错时发送 {@code error} {message}。
     *  <p>MDC 经 map 传入异步线程以记录用量。
     */
    @PostMapping("/finish/stream")
    public void finishStream(@RequestBody Map<String, Object> body, HttpServletRequest request, HttpServletResponse response) {
        // The stream headers are set first so that even the login and permission failures below
        // reach the client as SSE error events.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Cache-Control", "no-cache");
        // Asks an nginx-style proxy not to buffer, so each event reaches the client as it is
        // written.
        response.setHeader("X-Accel-Buffering", "no");
        SseWriter sse = new SseWriter(response);

        String user = saasContext.getUsername(request);
        if (isBlank(user)) { sse.sendEvent("error", errorBody("未登录或登录态失效")); return; }
        if (!canUpload(user, request)) { sse.sendEvent("error", errorBody(UPLOAD_DENIED)); return; }
        String uploadId = str(body, "uploadId");
        // User, tenant, roles and usage fields are all captured on the request thread, because the
        // worker must not touch the request object.
        Integer tenantId = saasContext.getTenantId(request);
        Set<String> roles = currentRoles(request);
        Map<String, String> mdc = usageMdc(uploadId, user, request);

        // Unbounded, so the service callback's offer never blocks or drops an event.
        BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        try {
            POOL.execute(() -> {
                // MDC is thread-local, so the captured map is installed on the pool thread for
                // usage logging and cleared in finally because pool threads are reused.
                MDC.setContextMap(mdc);
                try {
                    uploadService.finishStream(uploadId, user, tenantId, roles,
                            (event, data) -> queue.offer(new Object[]{event, data}));
                } catch (IChat2biQuickScopeService.QuickScopeException e) {
                    queue.offer(new Object[]{"error", errorBody(e.getMessage())});
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 上传完成任务失败：{}", e.getMessage(), e);
                    queue.offer(new Object[]{"error", errorBody("整理上传数据失败，请稍后重试或联系管理员")});
                } finally {
                    MDC.clear();
                    // Offered last on every path, including errors, so drain always has a point to
                    // stop.
                    queue.offer(new Object[]{END, null});
                }
            });
        } catch (RejectedExecutionException e) {
            // All 12 pool slots are busy; the client gets this message and no task is queued.
            sse.sendEvent("error", errorBody("系统繁忙，请稍后重试"));
            return;
        }
        // Blocks this request thread until the task ends or the client disconnects. Returning on
        // disconnect does not stop the worker, whose later events go into a queue nobody reads.
        drain(queue, sse);
    }

    /** 读队列转发到 sse：空闲 10s 发一次心跳同时探测断连；END 哨兵表示任务已结束。 */
    private static void drain(BlockingQueue<Object[]> queue, SseWriter sse) {
        try {
            while (!sse.isClosed()) {
                // The 10-second wait doubles as the heartbeat interval while the task produces
                // nothing.
                Object[] ev = queue.poll(10, TimeUnit.SECONDS);
                if (ev == null) {
                    if (sse.sendPing()) return; // 心跳写失败 = 断连
                } else if (ev[0] == END) {
                    return;
                } else {
                    sse.sendEvent((String) ev[0], ev[1]);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the container sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gives the SSE data a single message field.
     */
    private static Map<String, Object> errorBody(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        return m;
    }

    /** 大模型用量归属字段（写入 MDC）；aiBizSubType 标明是上传数据。 */
    private static Map<String, String> usageMdc(String bizId, String username, HttpServletRequest request) {
        // Blank fields are left out and others are trimmed. The request id is a random UUID with
        // dashes removed, 32 hex characters. The tenant here comes from Chat2biRequestUtil, not
        // from the SaaS context's getTenantId.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("aiBizType", "CHAT2BI");
        m.put("aiBizSubType", "uploadScope");
        m.put("aiRequestId", UUID.randomUUID().toString().replace("-", ""));
        if (!isBlank(bizId)) m.put("aiBizId", bizId.trim());
        if (!isBlank(username)) m.put("aiUsername", username.trim());
        String tenant = Chat2biRequestUtil.currentTenant(request);
        if (!isBlank(tenant)) m.put("aiTenantId", tenant.trim());
        return m;
    }

    /** 上传权限：开关开启则全部放行，否则按权限白名单判定。 */
    private boolean canUpload(String user, HttpServletRequest request) {
        // With the switch on, permHelper is never consulted and no roles are fetched.
        return uploadAllUsers || permHelper.canUseChat2bi(user, currentRoles(request));
    }

    /** 当前请求用户的角色集合；取不到时返回空集，不抛错。 */
    private Set<String> currentRoles(HttpServletRequest request) {
        // Duplicates collapse and order is kept, so [" admin", "admin", ""] becomes {admin}.
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) return roles;
        try {
            String token = tokenService.getToken(request);
            String[] rs = tokenService.getRoles(token);
            if (rs != null) for (String r : rs) if (!isBlank(r)) roles.add(r.trim());
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    /**
     * Same conversion as in the share controller: a null map or an absent key gives null, and
     * other values go through String.valueOf.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Whitespace-only strings count as blank, so a username of "  " is treated as not logged in.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
