/*
 * Exposes the HTTP endpoints that create, read, edit, share and delete AI-built reports and their
 * analysis items. Each endpoint resolves the caller's username from the request and refuses early
 * when it is blank, then hands the work to the report service together with the caller's roles and
 * tenant id. Long calls first go through register, which puts a runId-to-user entry into the
 * static RUNNING map and refuses a third concurrent task for the same user; the finally blocks
 * remove that entry. The two SSE endpoints emit a run event carrying the runId, then whatever
 * events the service pushes through the passed sendEvent callback, and end with one result or
 * error event. The cancel endpoint marks a runId in CANCELLED, which the cancel checks passed to
 * the service read. Calls that reach the AI set usage MDC keys beforehand and clear them in
 * finally, and withUsage copies the request's usage summary into the response.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.support.SseWriter;
import org.jeecg.modules.chat2bi.common.Chat2biRequestUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.common.Chat2biUserRateLimiter;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.chat2bi.report.analysis.ReportText;
import org.jeecg.modules.chat2bi.report.analysis.SqlGuard;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.report.vo.Chat2biReportActionResult;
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
 * 智能报表：SSE 流式生成 + 编辑/分享。
 */
@Slf4j
@RestController("chat2biReportController")
@RequestMapping("/jimu/chat2bi/report")
public class Chat2biReportController {
    /**
     * Applied with String.length() to the report question and to edit instructions, so it counts
     * UTF-16 units. A 2001-character question is rejected before any task is registered.
     */
    private static final int MAX_QUESTION_LENGTH = 2000;
    private static final String ASK_EXAMPLE = "例如：「2025 年各月销售额趋势、各大区排名和品类占比」";
    /**
     * Matches a single ideograph from the basic CJK block or a single ASCII letter. Digits,
     * punctuation and other scripts do not count toward the minimum that vagueQuestion enforces,
     * so "2025?" counts as zero.
     */
    private static final Pattern MEANINGFUL_CHAR = Pattern.compile("[\\u4e00-\\u9fff]|[A-Za-z]");

    /**
     * Every endpoint delegates its real work to this service and passes the caller's username,
     * roles and tenant id with each call.
     */
    @Autowired
    private IChat2biReportService reportService;

    /**
     * Supplies the username and tenant id read from the request. A blank username makes every
     * endpoint stop before any service call.
     */
    @Autowired
    private Chat2biSaasContext saasContext;

    /**
     * Lazy and optional. When no such bean exists the field stays null, currentRoles returns an
     * empty set, and the service then receives no roles.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /** 最多附带的图片数量 */
    private static final int MAX_IMAGES = 3;
    /** 单张图片（base64 形式）最大 4MB（约 3MB 原图） */
    private static final int MAX_IMAGE_CHARS = 4 * 1024 * 1024;
    /** 仅接受 base64 data URL 形式的图片 */
    private static final Pattern IMAGE_DATA_URL = Pattern.compile(
            "^data:image/(png|jpeg|jpg|webp|gif);base64,[A-Za-z0-9+/]{64,}={0,2}$");

    /** 单用户同时进行的报告任务上限 */
    private static final int MAX_RUNNING_PER_USER = 2;

    /** 每用户草稿类请求限流 */
    private static final Chat2biUserRateLimiter DRAFT_LIMITER = new Chat2biUserRateLimiter(10, 60_000L);

    /** 运行中的报告任务：runId → 用户名。支持手动停止，需校验归属 */
    private static final java.util.Map<String, String> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();
    /** 已请求手动停止的任务集合，用于区分手动停止和真正失败 */
    private static final java.util.Set<String> CANCELLED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final int MAX_ITEM_INSTRUCTION = 500;
    /**
     * Caps the raw SQL text in the SQL preview and save endpoints. The check runs before a runId
     * is registered, so oversized SQL never takes up a running slot.
     */
    private static final int MAX_SQL_BODY = 22000;

    /**
     * 流式新建报告（SSE）。就绪后推送 {@code run} 事件携带 runId，客户端可据此调停止接口。
     */
    @PostMapping("/generate/stream")
    public void generateStream(@RequestBody Map<String, Object> body, HttpServletRequest request,
                               HttpServletResponse response) {
        // Headers must be set before the first write to the body commits the response. no-cache
        // keeps intermediaries from caching the stream, and X-Accel-Buffering asks reverse proxies
        // that honour it to pass events through at once instead of buffering them.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("X-Accel-Buffering", "no");
        // All output, including failures, goes through this writer as events, so this endpoint
        // never returns a JSON Result.
        SseWriter sse = new SseWriter(response);
        // Resolved outside the try so the catch can log it. A blank user is turned into an
        // exception inside the try, so the client still receives an error event rather than a
        // broken stream.
        String user = saasContext.getUsername(request);
        String assistantId = str(body, "assistantId");
        // A random UUID with the dashes stripped, giving 32 hex characters. It is the key in
        // RUNNING and CANCELLED and the value the client sends back to cancel.
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            if (isBlank(user)) {
                throw new RuntimeException("未登录或登录态失效");
            }
            String question = str(body, "question");
            // A null question passes this check on purpose; vagueQuestion then rejects it as
            // empty.
            if (question != null && question.length() > MAX_QUESTION_LENGTH) {
                throw new RuntimeException("报告需求不能超过" + MAX_QUESTION_LENGTH + "个字符");
            }
            // Images are validated before register, so an invalid image never holds one of the
            // user's two running slots. images() returns a list or throws, never null.
            List<String> images = images(body);
            // Attached images relax the check: with at least one valid image, any non-blank
            // question is accepted.
            String vague = vagueQuestion(question, images != null && !images.isEmpty());
            if (vague != null) {
                throw new RuntimeException(vague);
            }
            // Throws when the user already has two tasks. Because this happens before the run
            // event, such a client sees only an error event. The finally removal is then a no-op,
            // since the runId was never added.
            register(runId, user);
            Map<String, Object> run = new LinkedHashMap<>();
            run.put("runId", runId);
            // The runId is sent before the long generate call, so the client can already call
            // cancel while generation is still running.
            sse.sendEvent("run", run);

            putUsageMdc("report", assistantId, user, request);
            Set<String> roles = currentRoles(request);
            // The service polls the last supplier. It yields true once this runId is in CANCELLED;
            // otherwise it falls through to sse.sendPing(), so each poll before cancellation also
            // sends a keep-alive ping, and the writer's return value decides the answer.
            Chat2biReport report = reportService.generate(assistantId, question, str(body, "style"),
                    images, user, roles, saasContext.getTenantId(request), sse::sendEvent, () -> CANCELLED.contains(runId) || sse.sendPing());
            // The final event carries the view of the generated report, with the usage summary
            // attached when the request holds one.
            sse.sendEvent("result", withUsage(reportService.toView(report, user, roles), request));
        } catch (Exception e) {
            // A closed stream or a CANCELLED mark means the user stopped the run, so it is logged
            // at info without a stack trace. Other exceptions are real failures and are logged at
            // error. In both cases an error event is still attempted.
            if (sse.isClosed() || CANCELLED.contains(runId)) {
                log.info("[chat2bi] 智能报表生成已停止，用户：{}", user);
            } else {
                log.error("[chat2bi] 智能报表生成失败：{}", e.getMessage(), e);
            }
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", message(e, "生成失败"));
            sse.sendEvent("error", withUsage(error, request));
        } finally {
            // Both entries are removed so the user's slot frees up and no stale cancel mark stays
            // behind. The runId is unique, so the order of the removals does not matter.
            RUNNING.remove(runId);
            CANCELLED.remove(runId);
            clearUsageMdc();
        }
    }

    /** 停止运行中的报告任务：仅同用户可停 */
    @PostMapping({"/generate/cancel", "/run/cancel"})
    public Result<?> cancel(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        String runId = str(body, "runId");
        // A missing user or runId gets the same reply as an unknown or finished task, so the reply
        // never shows whether a given run exists.
        if (isBlank(user) || isBlank(runId)) {
            return Result.error("任务不存在或已结束");
        }
        // A one-element array serves as a mutable flag, because the lambda can only capture
        // effectively final locals.
        final boolean[] hit = {false};
        // computeIfPresent runs the owner check and the CANCELLED mark atomically for this key, so
        // a run that finishes at the same moment cannot remove its entry between the check and the
        // mark. Returning owner leaves the entry unchanged. Another user's runId is treated like a
        // missing one.
        RUNNING.computeIfPresent(runId, (k, owner) -> {
            if (user.equals(owner)) {
                CANCELLED.add(runId);
                hit[0] = true;
            }
            return owner;
        });
        return hit[0] ? Result.OK("已停止", "") : Result.error("任务不存在或已结束");
    }

    /** 当前用户的报告列表 */
    @GetMapping("/list")
    public Result<List<Chat2biReport>> list(HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // Reports are listed only by username and tenant; roles are not passed here.
        return Result.OK(reportService.listByUser(user, saasContext.getTenantId(request)));
    }

    /** 报告详情 */
    @GetMapping("/detail")
    public Result<Map<String, Object>> detail(@RequestParam String id, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            // The same role set is passed to both the detail read and toView, so the access check
            // and the rendering see identical roles.
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.detail(id, user, roles, saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            log.warn("[chat2bi] 读取智能报表失败：{}", e.getMessage());
            return Result.error(message(e, "读取失败"));
        }
    }

    /** 刷新报告数据，可选同时重新生成解读 */
    @PostMapping("/refresh")
    public Result<Map<String, Object>> refresh(@RequestBody Map<String, Object> body,
                                               HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // Accepts a JSON boolean true or any value whose string form is exactly "true". "TRUE", 1
        // or a missing key all mean false.
        Object ws = body == null ? null : body.get("withSummary");
        boolean withSummary = Boolean.TRUE.equals(ws) || "true".equals(String.valueOf(ws));
        try {
            // 带解读时按 reportSummary 记录 AI 用量
            if (withSummary) {
                // Without a summary no MDC is set, and clearUsageMdc in finally then removes
                // nothing.
                putUsageMdc("reportSummary", str(body, "id"), user, request);
            }
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.refresh(str(body, "id"), withSummary, user, roles,
                    saasContext.getTenantId(request));
            return Result.OK(withUsage(reportService.toView(report, user, roles), request));
        } catch (Exception e) {
            logFailure("刷新智能报表失败", e);
            return Result.error(message(e, "刷新失败"));
        } finally {
            clearUsageMdc();
        }
    }

    /** 编辑保存：标题 / 风格 / 大屏主题 / 分析项 / 总结 / 打印版式 */
    @PostMapping("/update")
    public Result<Map<String, Object>> update(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // Stays null when items is absent or not a list, which is how "not sent" differs from an
        // empty list. Entries that are not maps are dropped without error.
        List<Map<String, Object>> items = null;
        Object raw = body == null ? null : body.get("items");
        if (raw instanceof List) {
            items = new ArrayList<>();
            for (Object o : (List<?>) raw) {
                if (o instanceof Map) {
                    items.add((Map<String, Object>) o);
                }
            }
        }
        try {
            Set<String> roles = currentRoles(request);
            // Null means not sent. Null entries become empty strings and other values go through
            // String.valueOf, so a number such as 3 arrives as "3".
            List<String> summary = null;
            Object rawSum = body == null ? null : body.get("summary");
            if (rawSum instanceof List) {
                summary = new ArrayList<>();
                for (Object o : (List<?>) rawSum) {
                    summary.add(o == null ? "" : String.valueOf(o));
                }
            }
            // printTpl must be a JSON object when present. Any other non-null type is rejected
            // before the service is called.
            Map<String, Object> printTpl = null;
            Object rawTpl = body == null ? null : body.get("printTpl");
            if (rawTpl instanceof Map) {
                printTpl = (Map<String, Object>) rawTpl;
            } else if (rawTpl != null) {
                return Result.error("打印版式设置格式不正确");
            }
            // version goes through toInteger, so a missing or unparsable value reaches the service
            // as null.
            Chat2biReport report = reportService.update(str(body, "id"), str(body, "title"),
                    str(body, "style"), str(body, "screenTheme"), items, summary, printTpl, toInteger(body == null ? null : body.get("version")),
                    user, roles, saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            logFailure("修改智能报表失败", e);
            return Result.error(message(e, "保存失败"));
        }
    }

    /** 对话式修改报告分析项 */
    @PostMapping("/askItem")
    public Result<Map<String, Object>> askItem(@RequestBody Map<String, Object> body,
                                               HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // The instruction length is checked before a runId exists, so an over-long edit never
        // registers a task.
        String instruction = str(body, "instruction");
        if (instruction != null && instruction.length() > MAX_QUESTION_LENGTH) {
            return Result.error("修改内容不能超过" + MAX_QUESTION_LENGTH + "个字符");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            // Image validation runs before register, as in generateStream, so a bad image never
            // takes a running slot.
            List<String> images = images(body);
            register(runId, user);
            putUsageMdc("reportItem", str(body, "id"), user, request);
            Set<String> roles = currentRoles(request);
            // The non-streaming variant passes no event sink. Its cancel check looks only at
            // CANCELLED, and no run event is sent here.
            Chat2biReportActionResult r = reportService.askItem(str(body, "id"), str(body, "key"),
                    instruction, images, user, roles, saasContext.getTenantId(request), null, () -> CANCELLED.contains(runId));
            return Result.OK(withUsage(actionView(r, user, roles), request));
        } catch (Exception e) {
            logFailure("修改智能报表分析项失败", e);
            // When the request already holds a usage summary, the error result carries it as its
            // payload, so usage spent before the failure is still reported.
            Result<Map<String, Object>> error = Result.error(message(e, "修改失败"));
            Map<String, Object> usageOnly = withUsage(new LinkedHashMap<>(), request);
            if (!usageOnly.isEmpty()) {
                error.setResult(usageOnly);
            }
            return error;
        } finally {
            RUNNING.remove(runId);
            CANCELLED.remove(runId);
            clearUsageMdc();
        }
    }

    /** 对话式修改的流式版本（SSE） */
    @PostMapping("/askItem/stream")
    public void askItemStream(@RequestBody Map<String, Object> body, HttpServletRequest request,
                              HttpServletResponse response) {
        // Mirrors generateStream for a single analysis item. It has no vague-question check, and
        // usage is keyed by the report id.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("X-Accel-Buffering", "no");
        SseWriter sse = new SseWriter(response);
        String user = saasContext.getUsername(request);
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            if (isBlank(user)) {
                throw new RuntimeException("未登录或登录态失效");
            }
            String instruction = str(body, "instruction");
            if (instruction != null && instruction.length() > MAX_QUESTION_LENGTH) {
                throw new RuntimeException("修改内容不能超过" + MAX_QUESTION_LENGTH + "个字符");
            }
            List<String> images = images(body);
            register(runId, user);
            Map<String, Object> run = new LinkedHashMap<>();
            run.put("runId", runId);
            // Sent before the service call so the client holds the runId needed to stop the edit.
            sse.sendEvent("run", run);
            putUsageMdc("reportItem", str(body, "id"), user, request);
            Set<String> roles = currentRoles(request);
            Chat2biReportActionResult r = reportService.askItem(str(body, "id"), str(body, "key"),
                    instruction, images, user, roles, saasContext.getTenantId(request), sse::sendEvent, () -> CANCELLED.contains(runId) || sse.sendPing());
            sse.sendEvent("result", withUsage(actionView(r, user, roles), request));
        } catch (Exception e) {
            // The same stop-or-failure split as generateStream, except that real failures go
            // through logFailure, which keeps expected conflicts out of the error log.
            if (sse.isClosed() || CANCELLED.contains(runId)) {
                log.info("[chat2bi] 智能报表对话修改已停止，用户：{}", user);
            } else {
                logFailure("修改智能报表失败", e);
            }
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", message(e, "修改失败"));
            sse.sendEvent("error", withUsage(error, request));
        } finally {
            RUNNING.remove(runId);
            CANCELLED.remove(runId);
            clearUsageMdc();
        }
    }

    /** 获取助手的推荐报表需求 */
    @GetMapping("/suggestions")
    public Result<Map<String, Object>> suggestions(@RequestParam String assistantId,
                                                   @RequestParam(required = false, defaultValue = "false") boolean wait,
                                                   HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            // Usage for suggestions is attributed to the assistant id. The wait flag is forwarded
            // unchanged to the service.
            putUsageMdc("reportSuggest", assistantId, user, request);
            return Result.OK(reportService.suggestions(assistantId, user, currentRoles(request),
                    saasContext.getTenantId(request), wait));
        } catch (Exception e) {
            log.warn("[chat2bi] 获取推荐报表需求失败：{}", e.getMessage());
            return Result.error(message(e, "获取推荐失败"));
        } finally {
            clearUsageMdc();
        }
    }

    /** 设置报告分享：方式、有效天数、密码，resetCode=true 时重置分享码 */
    @PostMapping("/share")
    public Result<Map<String, Object>> share(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // Parsed like withSummary: only a boolean true or the exact string "true" resets the code.
        Object reset = body == null ? null : body.get("resetCode");
        try {
            // expireDays goes through toInteger, so "7", 7 and 7.9 all become 7, and blank or
            // non-numeric values become null.
            Map<String, Object> share = reportService.share(str(body, "id"), str(body, "mode"),
                    toInteger(body == null ? null : body.get("expireDays")),
                    str(body, "password"),
                    Boolean.TRUE.equals(reset) || "true".equals(String.valueOf(reset)),
                    user, currentRoles(request), saasContext.getTenantId(request));
            return Result.OK(share);
        } catch (Exception e) {
            logFailure("设置智能报表分享失败", e);
            return Result.error(message(e, "设置分享失败"));
        }
    }

    /** 按分享码查看分享的报告 */
    @PostMapping("/shareView")
    public Result<Map<String, Object>> shareView(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            // Viewing a shared report still requires a logged-in user; the username and tenant are
            // passed along with the code and password.
            return Result.error("未登录或登录态失效");
        }
        try {
            return Result.OK(reportService.shareView(str(body, "code"), str(body, "password"), user,
                    saasContext.getTenantId(request),
                    Chat2biReportShareController.clientIp(request),
                    str(body, "vid")));
        } catch (Exception e) {
            log.warn("[chat2bi] 查看分享的智能报表失败：{}", e.getMessage());
            // 不向前端暴露异常详情
            return Result.error("报告加载失败，请稍后再试");
        }
    }

    /** 删除当前用户的报告 */
    @PostMapping("/delete")
    public Result<?> delete(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // No try block here, so an exception from the service is not caught by this method. A
        // false result produces a single message that covers both a missing report and a lack of
        // permission.
        boolean ok = reportService.delete(str(body, "id"), user, saasContext.getTenantId(request));
        return ok ? Result.OK("删除成功", "") : Result.error("删除失败：报告不存在或无权删除");
    }

    /** 编辑页"添加分析项"的选项数据 */
    @GetMapping("/item/options")
    public Result<Map<String, Object>> itemOptions(@RequestParam String assistantId,
                                                   HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            return Result.OK(reportService.itemOptions(assistantId, user, currentRoles(request),
                    saasContext.getTenantId(request)));
        } catch (Exception e) {
            log.warn("[chat2bi] 获取添加组件选项失败：{}", e.getMessage());
            // ReportText.fallbackIfUnsafe chooses between the exception message and the given
            // fallback text before anything reaches the client.
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "获取选项失败"));
        }
    }

    /** "添加分析项"预览：生成一个新分析项，暂不加入报告 */
    @PostMapping("/item/preview")
    public Result<Map<String, Object>> itemPreview(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        String instruction = str(body, "instruction");
        // The same 500-character limit is applied inline, before any task is registered.
        if (instruction != null && instruction.length() > 500) {
            return Result.error("描述不能超过 500 个字");
        }
        Object rawOptions = body == null ? null : body.get("options");
        // An options value that is not a JSON object is ignored and passed as null rather than
        // rejected.
        Map<String, Object> options = rawOptions instanceof Map ? (Map<String, Object>) rawOptions : null;
        // Registered only for the per-user task cap. No cancel check is passed, so only the
        // RUNNING entry needs removing.
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            register(runId, user);
            putUsageMdc("reportItem", str(body, "reportId"), user, request);
            Map<String, Object> r = reportService.previewItem(str(body, "reportId"), str(body, "kind"), str(body, "chartType"),
                    instruction, options, user, currentRoles(request), saasContext.getTenantId(request));
            return Result.OK(withUsage(r, request));
        } catch (Exception e) {
            logFailure("预览新分析项失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "预览失败，请换个描述再试"));
        } finally {
            RUNNING.remove(runId);
            clearUsageMdc();
        }
    }

    /** 将预览项加入报告 */
    @PostMapping("/item/add")
    public Result<Map<String, Object>> itemAdd(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            Set<String> roles = currentRoles(request);
            // position(body) returns the position object or null, and version goes through
            // toInteger like the other edit endpoints.
            Chat2biReport report = reportService.addPreviewItem(str(body, "reportId"), str(body, "previewId"),
                    toInteger(body == null ? null : body.get("version")), position(body), str(body, "title"),
                    str(body, "chartType"), str(body, "size"), user, roles, saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            logFailure("添加分析项失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "添加失败"));
        }
    }

    /** 插入文字说明 */
    @PostMapping("/item/addText")
    public Result<Map<String, Object>> itemAddText(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            Set<String> roles = currentRoles(request);
            // The text item is inserted at the given position under the same version handling as
            // itemAdd.
            Chat2biReport report = reportService.addTextItem(str(body, "reportId"),
                    toInteger(body == null ? null : body.get("version")), str(body, "kind"),
                    str(body, "text"), position(body), user, roles, saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            logFailure("添加文字说明失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "添加失败"));
        }
    }

    // ===== 分析项 SQL =====

    /**
     * SQL 接口的错误文案：SQL 安全校验的 GuardException 原样返回，其余异常走通用兜底
     */
    private static String sqlMessage(Exception e, String fallback) {
        // Only SqlGuard rejections pass their message through unchanged; all other exceptions are
        // filtered through fallbackIfUnsafe.
        if (e instanceof SqlGuard.GuardException) {
            return e.getMessage();
        }
        return ReportText.fallbackIfUnsafe(e.getMessage(), fallback);
    }

    /**
     * SQL 类失败的日志：安全校验拒绝按 warn 记录，其余按普通失败处理
     */
    private static void logSqlFailure(String action, Exception e) {
        // A SqlGuard rejection is expected input, so it is logged at warn without a stack trace.
        if (e instanceof SqlGuard.GuardException) {
            log.warn("[chat2bi] {}：{}", action, e.getMessage());
        } else {
            logFailure(action, e);
        }
    }

    /** 查看分析项的 SQL */
    @GetMapping("/item/sql")
    public Result<Map<String, Object>> itemSql(@RequestParam String reportId, @RequestParam String key,
                                               HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            return Result.OK(reportService.getItemSql(reportId, key, user, currentRoles(request),
                    saasContext.getTenantId(request)));
        } catch (Exception e) {
            // Read failures here are always logged at warn without a stack trace, rather than
            // through logSqlFailure.
            log.warn("[chat2bi] 查看分析项 SQL 失败：{}", e.getMessage());
            return Result.error(sqlMessage(e, "获取 SQL 失败"));
        }
    }

    /** 手写 SQL 时可用的表清单 */
    @GetMapping("/item/sqlScopes")
    public Result<Map<String, Object>> itemSqlScopes(@RequestParam String assistantId, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            return Result.OK(reportService.sqlScopes(assistantId, user, currentRoles(request),
                    saasContext.getTenantId(request)));
        } catch (Exception e) {
            log.warn("[chat2bi] 获取可用表清单失败：{}", e.getMessage());
            return Result.error(sqlMessage(e, "获取表清单失败"));
        }
    }

    /** 手写 SQL：保存前预览 */
    @PostMapping("/item/sql/preview")
    public Result<Map<String, Object>> itemSqlPreview(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        String sql = str(body, "sql");
        if (sql != null && sql.length() > MAX_SQL_BODY) {
            return Result.error("SQL 过长，最多 20000 个字符");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            // Previewing SQL counts against the same two-task cap as report generation.
            register(runId, user);
            return Result.OK(reportService.previewItemSql(str(body, "reportId"), str(body, "key"),
                    str(body, "domainId"), sql, user, currentRoles(request), saasContext.getTenantId(request)));
        } catch (Exception e) {
            log.warn("[chat2bi] 预览手写 SQL 失败：{}", e.getMessage());
            return Result.error(sqlMessage(e, "预览失败"));
        } finally {
            RUNNING.remove(runId);
        }
    }

    /** 手写 SQL：保存 */
    @PostMapping("/item/sql/save")
    public Result<Map<String, Object>> itemSqlSave(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        String sql = str(body, "sql");
        if (sql != null && sql.length() > MAX_SQL_BODY) {
            return Result.error("SQL 过长，最多 20000 个字符");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            // Registered for the cap like preview. Failures go through logSqlFailure, so SqlGuard
            // rejections stay at warn.
            register(runId, user);
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.saveItemSql(str(body, "reportId"), str(body, "key"),
                    str(body, "domainId"), sql, toInteger(body == null ? null : body.get("version")),
                    user, roles, saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            logSqlFailure("保存分析项 SQL 失败", e);
            return Result.error(sqlMessage(e, "保存失败"));
        } finally {
            RUNNING.remove(runId);
        }
    }

    /** 保存分析项的页内筛选配置 */
    @PostMapping("/item/filters")
    public Result<Map<String, Object>> itemFilters(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        Object raw = body == null ? null : body.get("filters");
        // filters may be absent, which reaches the service as null, or a list. The list elements
        // are cast without being checked here.
        if (raw != null && !(raw instanceof List)) {
            return Result.error("筛选条件格式不正确");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            register(runId, user);
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.saveItemFilters(str(body, "reportId"), str(body, "key"),
                    (List<Map<String, Object>>) raw, toInteger(body.get("version")), user, roles,
                    saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            logSqlFailure("保存分析项筛选失败", e);
            return Result.error(sqlMessage(e, "保存筛选失败"));
        } finally {
            RUNNING.remove(runId);
        }
    }

    /** 保存分析项示例数据 */
    @PostMapping("/item/staticData")
    public Result<Map<String, Object>> itemStaticData(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        Object cols = body == null ? null : body.get("columns");
        Object rows = body == null ? null : body.get("rows");
        // Both columns and rows must be lists. A missing key fails this check too, since null is
        // not a List.
        if (!(cols instanceof List) || !(rows instanceof List)) {
            return Result.error("数据格式不正确");
        }
        try {
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.saveStaticData(str(body, "reportId"), str(body, "key"),
                    (List<Object>) cols, (List<Object>) rows, toInteger(body.get("version")), user, roles,
                    saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            log.warn("[chat2bi] 保存示例数据失败：{}", e.getMessage());
            // Unlike most endpoints, the raw exception message is returned as-is, falling back to
            // a fixed text only when it is blank.
            return Result.error(isBlank(e.getMessage()) ? "保存失败" : e.getMessage());
        }
    }

    /** 自定义 HTML 组件：保存 */
    @PostMapping("/item/html")
    public Result<Map<String, Object>> itemHtml(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // The body is required here because later calls read version straight from it.
        if (body == null) {
            return Result.error("参数不能为空");
        }
        try {
            Set<String> roles = currentRoles(request);
            Chat2biReport report = reportService.saveItemHtml(str(body, "reportId"), str(body, "key"),
                    str(body, "html"), str(body, "idea"), toInteger(body.get("version")), user, roles,
                    saasContext.getTenantId(request));
            return Result.OK(reportService.toView(report, user, roles));
        } catch (Exception e) {
            log.warn("[chat2bi] 保存自定义 HTML 组件失败：{}", e.getMessage());
            return Result.error(isBlank(e.getMessage()) ? "保存失败" : e.getMessage());
        }
    }

    /**
     * 自定义 HTML 组件：根据请求说明和当前 HTML 生成或修改组件。
     * 任务登记在 RUNNING 内；dark 指定是否按深色风格配色。
     */
    @PostMapping("/item/html/gen")
    public Result<Map<String, Object>> itemHtmlGen(@RequestBody Map<String, Object> body,
                                                   HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        if (body == null) {
            return Result.error("参数不能为空");
        }
        // 按用户限流
        int wait = DRAFT_LIMITER.tryAcquire(user, System.currentTimeMillis());
        if (wait > 0) {
            return Result.error("操作太频繁了，请 " + wait + " 秒后再试");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            register(runId, user);
            putUsageMdc("reportHtml", str(body, "reportId"), user, request);
            // Only a real JSON boolean is used. The string "true" or any other type becomes null,
            // leaving the choice of colour scheme to the service.
            Object dark = body.get("dark");
            return Result.OK(reportService.genItemHtml(str(body, "reportId"), str(body, "key"),
                    str(body, "request"), str(body, "html"),
                    dark instanceof Boolean ? (Boolean) dark : null,
                    user, currentRoles(request), saasContext.getTenantId(request)));
        } catch (Exception e) {
            logFailure("生成自定义 HTML 组件失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "生成组件失败"));
        } finally {
            RUNNING.remove(runId);
            clearUsageMdc();
        }
    }

    /**
     * 取分析项某筛选字段的候选值（编辑页下拉用）
     */
    @GetMapping("/item/filterOptions")
    public Result<Map<String, Object>> itemFilterOptions(@RequestParam String reportId, @RequestParam String key,
                                                         HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            // Loading candidate values runs under the per-user task cap, and SQL-guard failures
            // are reported through sqlMessage.
            register(runId, user);
            return Result.OK(reportService.itemFilterOptions(reportId, key, user, currentRoles(request),
                    saasContext.getTenantId(request)));
        } catch (Exception e) {
            logSqlFailure("获取筛选候选值失败", e);
            return Result.error(sqlMessage(e, "获取候选值失败"));
        } finally {
            RUNNING.remove(runId);
        }
    }

    /** 添加新组件：根据现成 SQL 生成预览 */
    @PostMapping("/item/previewSql")
    public Result<Map<String, Object>> itemPreviewSql(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        String sql = str(body, "sql");
        // The same SQL length cap as the item SQL endpoints, checked before registering.
        if (sql != null && sql.length() > MAX_SQL_BODY) {
            return Result.error("SQL 过长，最多 20000 个字符");
        }
        String runId = UUID.randomUUID().toString().replace("-", "");
        try {
            register(runId, user);
            return Result.OK(reportService.previewSqlItem(str(body, "reportId"), str(body, "kind"),
                    str(body, "chartType"), str(body, "title"), str(body, "domainId"), sql,
                    user, currentRoles(request), saasContext.getTenantId(request)));
        } catch (Exception e) {
            logSqlFailure("预览 SQL 组件失败", e);
            return Result.error(sqlMessage(e, "预览失败"));
        } finally {
            RUNNING.remove(runId);
        }
    }

    /** 问数消息单条加入报告 */
    @PostMapping("/addFromMessage")
    public Result<Map<String, Object>> addFromMessage(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        try {
            Set<String> roles = currentRoles(request);
            // The service returns a map holding key, title and report. Only key and title are
            // exposed as the added item, and the report is cast and rendered through toView.
            Map<String, Object> r = reportService.addFromMessage(str(body, "messageId"),
                    str(body, "reportId"), str(body, "newTitle"), str(body, "style"),
                    user, roles, saasContext.getTenantId(request));
            Map<String, Object> added = new LinkedHashMap<>();
            added.put("key", r.get("key"));
            added.put("title", r.get("title"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("report", reportService.toView((Chat2biReport) r.get("report"), user, roles));
            out.put("added", added);
            return Result.OK(out);
        } catch (Exception e) {
            logFailure("问数消息加入报表失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "加入报告失败"));
        }
    }

    /** 问数对话保存为报告 */
    @PostMapping("/fromConversation")
    public Result<Map<String, Object>> fromConversation(@RequestBody Map<String, Object> body,
                                                        HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        // 与草稿类请求共用限流
        int wait = DRAFT_LIMITER.tryAcquire(user, System.currentTimeMillis());
        if (wait > 0) {
            return Result.error("操作太频繁了，请 " + wait + " 秒后再试");
        }
        try {
            Set<String> roles = currentRoles(request);
            Map<String, Object> r = reportService.fromConversation(str(body, "conversationId"),
                    str(body, "title"), str(body, "style"), user, roles, saasContext.getTenantId(request));
            // The report view plus the service's added and skipped values, which are passed
            // through without change.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("report", reportService.toView((Chat2biReport) r.get("report"), user, roles));
            out.put("added", r.get("added"));
            out.put("skipped", r.get("skipped"));
            return Result.OK(out);
        } catch (Exception e) {
            logFailure("问数对话保存为报表失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "保存为报告失败"));
        }
    }

    /** 根据当前问数对话拟定报表需求 */
    @PostMapping("/draftFromChat")
    public Result<Map<String, Object>> draftFromChat(@RequestBody Map<String, Object> body,
                                                     HttpServletRequest request) {
        String user = saasContext.getUsername(request);
        if (isBlank(user)) {
            return Result.error("未登录或登录态失效");
        }
        int wait = DRAFT_LIMITER.tryAcquire(user, System.currentTimeMillis());
        if (wait > 0) {
            return Result.error("操作太频繁了，请 " + wait + " 秒后再试");
        }
        try {
            // Usage for drafting is attributed to the conversation id.
            putUsageMdc("reportDraft", str(body, "conversationId"), user, request);
            return Result.OK(reportService.draftFromChat(str(body, "conversationId"), user,
                    currentRoles(request), saasContext.getTenantId(request)));
        } catch (Exception e) {
            logFailure("根据对话拟报表需求失败", e);
            return Result.error(ReportText.fallbackIfUnsafe(e.getMessage(), "生成需求失败"));
        } finally {
            clearUsageMdc();
        }
    }

    private static Map<String, Object> position(Map<String, Object> body) {
        // Any non-object position, including a missing one, becomes null.
        Object p = body == null ? null : body.get("position");
        return p instanceof Map ? (Map<String, Object>) p : null;
    }

    private static void register(String runId, String user) {
        // Counts this user's entries with a full scan of all running tasks. With two entries for
        // the user, running is 2, which meets MAX_RUNNING_PER_USER, so the call throws with that
        // count in the message.
        long running = RUNNING.values().stream().filter(user::equals).count();
        if (running >= MAX_RUNNING_PER_USER) {
            throw new RuntimeException("你已有 " + running + " 个报告任务正在进行，请等它们完成后再试");
        }
        RUNNING.put(runId, user);
    }

    /** 报告视图附带本次修改的动作信息（意图、回复、涉及的分析项等） */
    private Map<String, Object> actionView(Chat2biReportActionResult r, String user, Set<String> roles) {
        // The action block records what the edit did: intent, reply, the item keys involved, and
        // next. question is added only when non-null, so clients must treat it as optional.
        Map<String, Object> view = reportService.toView(r.getReport(), user, roles);
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("intent", r.getIntent());
        action.put("reply", r.getReply());
        action.put("keys", r.getKeys());
        action.put("next", r.getNext());
        if (r.getQuestion() != null) {
            action.put("question", r.getQuestion());
        }
        view.put("action", action);
        return view;
    }

    private static List<String> images(Map<String, Object> body) {
        // Returns an empty list, never null, when images is missing or not a list.
        List<String> out = new ArrayList<>();
        Object raw = body == null ? null : body.get("images");
        if (!(raw instanceof List)) {
            return out;
        }
        // The raw list size is checked first, so a list of four entries is rejected even if some
        // of them are blank.
        if (((List<?>) raw).size() > MAX_IMAGES) {
            throw new RuntimeException("最多附带 " + MAX_IMAGES + " 张图片");
        }
        for (Object o : (List<Object>) raw) {
            String s = o == null ? "" : String.valueOf(o).trim();
            // Null and blank entries are skipped and do not end up in the result.
            if (s.isEmpty()) {
                continue;
            }
            // The length cap of 4 × 1024 × 1024 = 4,194,304 characters is checked before the
            // regex, so very large strings are rejected without scanning them.
            if (s.length() > MAX_IMAGE_CHARS) {
                throw new RuntimeException("图片过大，请截取需要的部分后再试");
            }
            // The whole trimmed string must be a data URL of one of the listed image types, with a
            // base64 body of at least 64 characters and at most two '=' padding characters.
            if (!IMAGE_DATA_URL.matcher(s).matches()) {
                throw new RuntimeException("只支持 PNG、JPG、WebP、GIF 图片");
            }
            out.add(s);
        }
        if (out.size() > MAX_IMAGES) {
            throw new RuntimeException("最多附带 " + MAX_IMAGES + " 张图片");
        }
        return out;
    }

    private Set<String> currentRoles(HttpServletRequest request) {
        // Trimmed, non-blank role names are kept in first-seen order, and duplicates collapse; for
        // example [" admin", "admin", ""] becomes {admin}. A failed token or role lookup is logged
        // and yields whatever was gathered so far.
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            String token = tokenService.getToken(request);
            String[] rs = tokenService.getRoles(token);
            if (rs != null) {
                for (String r : rs) {
                    if (r != null && !r.trim().isEmpty()) {
                        roles.add(r.trim());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 获取当前用户角色失败：{}", e.getMessage());
        }
        return roles;
    }

    /** AI 用量统计使用的 MDC 键 */
    private static final String[] USAGE_MDC_KEYS = {"aiBizType", "aiBizSubType", "aiBizId",
            "aiTenantId", "aiUsername", "aiRequestId"};
    /**
     * This class only reads this request attribute. When it is absent or not a map, withUsage
     * leaves the target unchanged.
     */
    private static final String USAGE_SUMMARY_ATTR = "aiUsageSummary";

    /** 设置本次调用的 AI 用量统计上下文；每次请求分配一个新的 aiRequestId */
    private static void putUsageMdc(String subType, String bizId, String username, HttpServletRequest request) {
        // MDC values are thread-local, so they travel with AI calls made on this request thread.
        // That is why every caller clears them in finally: pooled threads would otherwise carry
        // them into the next request. Type, subtype and request id are always set; the rest are
        // set only when non-blank.
        MDC.put("aiBizType", "CHAT2BI");
        MDC.put("aiBizSubType", subType);
        MDC.put("aiRequestId", UUID.randomUUID().toString().replace("-", ""));
        putMdcIfNotBlank("aiBizId", bizId);
        putMdcIfNotBlank("aiUsername", username);
        // The tenant here comes from Chat2biRequestUtil, not from saasContext.
        putMdcIfNotBlank("aiTenantId", Chat2biRequestUtil.currentTenant(request));
    }

    private static void putMdcIfNotBlank(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            // Values are stored trimmed, so " alice " would be stored without its spaces.
            MDC.put(key, value.trim());
        }
    }

    private static void clearUsageMdc() {
        // Removes all six keys, including ones putUsageMdc skipped because their value was blank.
        for (String key : USAGE_MDC_KEYS) {
            MDC.remove(key);
        }
    }

    /** 把本次请求汇总的 AI 用量并入返回数据 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> withUsage(Map<String, Object> target, HttpServletRequest request) {
        Object summary = request.getAttribute(USAGE_SUMMARY_ATTR);
        if (target != null && summary instanceof Map) {
            // The summary is copied into a new LinkedHashMap under "usage", so later changes to
            // the attribute's map do not alter the response. A null target is returned as null.
            target.put("usage", new LinkedHashMap<>((Map<String, Object>) summary));
        }
        return target;
    }

    private static void logFailure(String action, Exception e) {
        String msg = e.getMessage();
        // 并发修改冲突与报告已删除属于可预期结果，不输出堆栈
        if ("报告已被修改（可能在其他窗口），请刷新页面后重试".equals(msg)
                || "报告已被删除".equals(msg)) {
            log.warn("[chat2bi] {}：{}", action, msg);
            return;
        }
        log.error("[chat2bi] {}：{}", action, msg, e);
    }

    private static Integer toInteger(Object v) {
        // Numbers are truncated by intValue, so 3.9 becomes 3. Strings are trimmed and parsed, so
        // " 7 " becomes 7, while "7.0", "abc" or blank become null.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null || String.valueOf(v).trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String message(Exception e, String fallback) {
        // A null or whitespace-only exception message is replaced by the given fallback text.
        return isBlank(e.getMessage()) ? fallback : e.getMessage();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        // Non-string values are converted with String.valueOf, so 12 becomes "12". A missing key
        // or a null body gives null, not an empty string.
        return v == null ? null : String.valueOf(v);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * 判断需求是否过于空泛，是则返回提示文案；无图时至少需要 3 个中文或英文字母。
     */
    private static String vagueQuestion(String question, boolean hasImages) {
        // A null or whitespace-only question is always rejected, whether or not images are
        // attached.
        String t = question == null ? "" : question.trim();
        if (t.isEmpty()) {
            return "请先描述想看什么数据";
        }
        if (hasImages) {
            // 带图片时不做字数校验
            return null;
        }
        java.util.regex.Matcher m = MEANINGFUL_CHAR.matcher(t);
        int n = 0;
        // Counting stops at three matches, which is all the threshold needs. For example, "销售"
        // counts 2 and is too short, "销售额" counts 3 and passes, and "2025" counts 0.
        while (m.find() && n < 3) {
            n++;
        }
        // Zero letters or ideographs means the question is only digits or symbols, so this message
        // asks for a written description.
        if (n == 0) {
            return "请用文字描述想分析的数据和看法，例如："
                    + "「2025 年各月销售额趋势、各大区排名和品类占比」";
        }
        if (n < 3) {
            return "需求太简短，AI 判断不了要分析什么。请说清楚想看哪些数据、怎么看，例如：「2025 年各月销售额趋势、各大区排名和品类占比」";
        }
        return null;
    }
}
