/*
 * Answers natural-language data questions through four endpoints: a one-shot JSON ask, a
 * server-sent-events stream of the same flow, a metric recompute by dimension, and AI-generated
 * suggested questions. `ask` and `stream` both run `doAsk` and differ only in the `StepRecorder`
 * they pass, since the streaming one pushes each finished step to the client as it happens. Each
 * handler puts SLF4J MDC keys inside its try block before calling the ask service and removes them
 * in finally, so log lines from the call carry type, id, tenant, user and a fresh request id. A
 * usage summary found on the request is copied into results under "usage".
 */
package org.jeecg.modules.chat2bi.controller;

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

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.ask.support.SseWriter;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.common.Chat2biRequestUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("chat2biAskController")
@RequestMapping("/jimu/chat2bi/ask")
@Slf4j
public class AskController {

    @Autowired
    private IChat2biAskService askService;

    @Autowired
    private IChat2biAssistantService assistantService;

    @Autowired
    private Chat2biSaasContext saasContext;

    /**
     * Optional and lazily resolved; when no token service bean exists, `currentRoles` returns an
     * empty set and callers proceed with no roles.
     */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenServiceI tokenService;

    /** 自然语言提问-一站式执行。失败返回带分步耗时的错误，结果带分步耗时 */
    @PostMapping("")
    public Result<Map<String, Object>> ask(@RequestBody Map<String, Object> body,
                                           HttpServletRequest req) {
        // A recorder without a listener only times the steps, and the timings are attached to the
        // returned result.
        return doAsk(body, req, new StepRecorder());
    }

    /** 流式问数：SSE 分步推送。每完成一步即下发 "step" 事件，末尾下发 "result" 或 "error" 事件 */
    @PostMapping("/stream")
    public void stream(@RequestBody Map<String, Object> body, HttpServletRequest req,
                       HttpServletResponse resp) {
        resp.setContentType("text/event-stream");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        // Disables caching and asks a reverse proxy such as nginx not to buffer, so each event
        // reaches the client as soon as it is written.
        resp.setHeader("X-Accel-Buffering", "no");
        SseWriter sw = new SseWriter(resp);
        // Every completed step is sent immediately as a "step" event, so the client sees progress
        // while `doAsk` is still running.
        StepRecorder steps = new StepRecorder(step -> sw.sendEvent("step", step));
        Result<Map<String, Object>> r = doAsk(body, req, steps);
        if (r.isSuccess()) {
            sw.sendEvent("result", r.getResult());
        } else {
            // The error event carries the message plus whatever the failed result holds (step
            // timings and usage); a "message" key in that result would replace the one put here.
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("message", r.getMessage());
            if (r.getResult() != null) {
                err.putAll(r.getResult());
            }
            sw.sendEvent("error", err);
        }
    }

    /** 提问编排：记录分步耗时；捕获异常转为可读错误；finally 清 MDC */
    private Result<Map<String, Object>> doAsk(Map<String, Object> bodyMap, HttpServletRequest req,
                                              StepRecorder steps) {
        String question = getString(bodyMap, "question");
        String assistantId = getString(bodyMap, "assistantId");
        String domainId = getString(bodyMap, "domainId");
        // Checked before the try block, so an over-long question is rejected without setting MDC;
        // a null question is not rejected here and is passed on to the service.
        if (question != null && question.length() > MAX_QUESTION_LENGTH) {
            return Result.error("提问内容不能超过" + MAX_QUESTION_LENGTH + "个字符");
        }
        try {
            String username = saasContext.getUsername(req);
            Set<String> roles = currentRoles(req);
            // The assistant access check runs only when an assistantId is given; a domain-only
            // request skips it.
            if (assistantId != null && !assistantService.canAccess(assistantId, username, roles)) {
                return Result.error("您没有该助理的访问权限");
            }
            // The MDC business id is the assistantId when it is non-blank, otherwise the domainId.
            setMdcContext("ask", firstNonBlank(assistantId, domainId), username, req);
            Map<String, Object> r = askService.ask(assistantId, domainId, question, username, roles, steps);
            log.info("[chat2bi] 问数完成，总耗时 {}ms：{}", steps.getTotalMs(), steps.summarize());
            return Result.OK(attachUsage(steps.attachSteps(r), req));
        } catch (Exception e) {
            steps.fail(null);
            log.error("chat2bi 取数失败，总耗时 {}ms：{}", steps.getTotalMs(), steps.summarize(), e);
            Result<Map<String, Object>> er = Result.error(e.getMessage());
            // Even on failure the result carries the recorded steps and usage, so the caller can
            // see how far the request got and what it consumed.
            er.setResult(attachUsage(steps.attachSteps(new LinkedHashMap<>()), req));
            return er;
        } finally {
            // Servlet threads are reused, so MDC keys left in place would appear in log lines of
            // later requests on the same thread.
            clearMdc();
        }
    }

    /** 口径重算：捕获执行阶段失败给出可读错误 */
    @PostMapping("/recompute")
    public Result<Map<String, Object>> recompute(@RequestBody Map<String, Object> body,
                                                 HttpServletRequest req) {
        StepRecorder steps = new StepRecorder();
        try {
            String username = saasContext.getUsername(req);
            Set<String> roles = currentRoles(req);
            setMdcContext("recompute", getString(body, "domainId"), username, req);
            Map<String, Object> r = askService.recompute(getString(body, "domainId"),
                    getString(body, "metric"), getString(body, "dimension"), username, roles, steps);
            return Result.OK(attachUsage(steps.attachSteps(r), req));
        } catch (Exception e) {
            log.error("chat2bi 口径重算失败，已执行：{}", steps.summarize(), e);
            Result<Map<String, Object>> er = Result.error(e.getMessage());
            // On failure only usage is attached, not step timings, and the result stays null when
            // there is no usage summary.
            Map<String, Object> usageResult = attachUsage(new LinkedHashMap<>(), req);
            if (!usageResult.isEmpty()) {
                er.setResult(usageResult);
            }
            return er;
        } finally {
            clearMdc();
        }
    }

    /**
     * Roles come from the caller's token and are trimmed, with blanks dropped and duplicates
     * collapsed in first-seen order. Any failure while reading the token or roles is logged and
     * gives an empty set, so the request continues without roles instead of failing.
     */
    private Set<String> currentRoles(HttpServletRequest req) {
        Set<String> roles = new LinkedHashSet<>();
        if (tokenService == null) {
            return roles;
        }
        try {
            String token = tokenService.getToken(req);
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

    /**
     * Compared against `String.length()`, which counts UTF-16 units: a 2001-character question is
     * rejected, while a 2000-character one passes.
     */
    private static final int MAX_QUESTION_LENGTH = 2000;

    /** AI 生成推荐分析问题 */
    @PostMapping("/genQuestions")
    public Result<List<String>> genQuestions(@RequestBody Map<String, Object> body,
                                             HttpServletRequest req) {
        try {
            setMdcContext("genQuestions", getString(body, "domainId"), saasContext.getUsername(req), req);
            List<String> existing = new ArrayList<>();
            Object rawExisting = body.get("existing");
            // A non-list "existing" value is ignored; null items are dropped and others are
            // stringified, so a number 3 becomes "3".
            if (rawExisting instanceof List) {
                for (Object item : (List<?>) rawExisting) {
                    if (item != null) {
                        existing.add(String.valueOf(item));
                    }
                }
            }
            List<String> result = askService.genQuestions(
                    getString(body, "assistantName"),
                    getString(body, "assistantDesc"),
                    getString(body, "domainId"),
                    existing);
            // A null or empty list from the service means no new non-duplicate question was
            // produced, and it is reported as an error instead of an empty success.
            if (result == null || result.isEmpty()) {
                return Result.error("当前推荐问题已覆盖主要分析场景，AI 未能生成新的不重复问题");
            }
            return Result.OK(result);
        } catch (Exception e) {
            log.error("chat2bi AI生成推荐问题失败", e);
            return Result.error(e.getMessage());
        } finally {
            clearMdc();
        }
    }

    /**
     * `clearMdc` removes only these keys, so every key that `setMdcContext` can put must be listed
     * here.
     */
    private static final String[] MDC_KEYS = {
            "aiBizType", "aiBizSubType", "aiBizId", "aiTenantId", "aiUsername", "aiRequestId"};
    private static final String USAGE_SUMMARY_ATTR = "aiUsageSummary";

    private static void setMdcContext(String subType, String bizId, String username, HttpServletRequest req) {
        MDC.put("aiBizType", "CHAT2BI");
        MDC.put("aiBizSubType", subType);
        // Removing the hyphens from a random UUID gives a 32-character hex id that is new for each
        // call.
        MDC.put("aiRequestId", UUID.randomUUID().toString().replace("-", ""));
        putMdc("aiBizId", bizId);
        putMdc("aiUsername", username);
        putMdc("aiTenantId", Chat2biRequestUtil.currentTenant(req));
    }

    /**
     * Blank values leave the key absent instead of storing an empty string, and stored values are
     * trimmed.
     */
    private static void putMdc(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            MDC.put(key, value.trim());
        }
    }

    private static void clearMdc() {
        for (String key : MDC_KEYS) {
            MDC.remove(key);
        }
    }

    /**
     * The summary map is copied, so later changes to the request attribute do not alter the
     * result. A missing or non-Map attribute leaves the target unchanged, and a null target is
     * returned as null.
     */
    private static Map<String, Object> attachUsage(Map<String, Object> target, HttpServletRequest req) {
        Object summary = req.getAttribute(USAGE_SUMMARY_ATTR);
        if (target != null && summary instanceof Map) {
            target.put("usage", new LinkedHashMap<>((Map<?, ?>) summary));
        }
        return target;
    }

    private static String firstNonBlank(String first, String second) {
        // Returns `first` untrimmed when it has any non-space character, and otherwise returns
        // `second` even if that is blank or null.
        return first != null && !first.trim().isEmpty() ? first : second;
    }

    /**
     * Non-string values are converted with `String.valueOf`, so 12 becomes "12"; a missing key or
     * null map gives null.
     */
    private static String getString(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
