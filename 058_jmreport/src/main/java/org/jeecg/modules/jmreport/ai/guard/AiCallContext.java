/*
 * Keeps per-request business details for AI calls bound to the current thread, so metering code
 * further down the same thread can read them through current() without extra parameters. A context
 * is built with create or createFromReport. It is then bound for the length of a task by runWith,
 * or by wrap when the task runs on another thread, and the earlier binding is put back afterwards
 * so nested scopes work. Each instance gets its own request id and a round counter that numbers
 * every LLM call made within it.
 */
package org.jeecg.modules.jmreport.ai.guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.util.StringUtils;

/**
 * AI 调用链路上的业务上下文（线程绑定）。
 *
 * <p>同次请求的所有 LLM 调用共享同一实例的 {@link #requestId}，每次 LLM 调用经
 * {@link #nextRoundNo()} 拿递增 roundNo。{@link MeteredChatModel} 在 LLM 调用后经
 * {@link UsageRecorder} 取这里的上下文合并成一条 {@link org.jeecg.modules.jmreport.common.vo.JmAiUsageModel}。
 */
@Slf4j
public final class AiCallContext {

    /** bizSubType 中文名称映射，用于拼接 bizName */
    private static final Map<String, String> bizSubTypeNames = new HashMap<>();
    static {
        // Filled once in the static initializer and only read afterwards; a subtype missing here
        // appears in bizName under its raw key.
        bizSubTypeNames.put("createReport", "AI生成报表");
        bizSubTypeNames.put("editReport", "AI修改报表");
        bizSubTypeNames.put("discussReport", "AI讨论报表");
        bizSubTypeNames.put("genChart", "AI生成图表");
        bizSubTypeNames.put("chooseTables", "AI选择表");
        bizSubTypeNames.put("genSql", "AI生成SQL");
        bizSubTypeNames.put("genPrompt", "AI生成提示词");
        bizSubTypeNames.put("intentCheck", "AI意图识别");
    }

    /**
     * Holds at most one context per thread; runWith restores the prior value so a pooled thread
     * does not keep a finished request's context.
     */
    private static final ThreadLocal<AiCallContext> current = new ThreadLocal<>();

    private final String bizSubType;
    private final String reportId;
    private final String bizName;
    private final String username;
    private final String tenantId;
    /** 同次请求分配的唯一 id；同一请求内所有 LLM 调用共享 */
    private final String requestId;
    /** 同次请求内的轮数计数器（每次 incrementAndGet；首轮=1） */
    private final AtomicInteger roundCounter = new AtomicInteger();

    private AiCallContext(String bizSubType, String reportId, String reportName, String username, String tenantId) {
        this.bizSubType = bizSubType;
        this.reportId = nonBlank(reportId);
        // bizName 格式：报表名称(功能类型名称)，如 订单统计(AI生成报表)
        String bizSubTypeName = bizSubTypeNames.getOrDefault(bizSubType, bizSubType);
        // Example: reportName "Orders" with an unmapped subtype "foo" gives "Orders(foo)"; a blank
        // reportName gives just "foo".
        this.bizName = StringUtils.hasText(reportName) ? reportName + "(" + bizSubTypeName + ")" : bizSubTypeName;
        this.username = nonBlank(username);
        this.tenantId = nonBlank(tenantId);
        // A random UUID with hyphens removed (32 hex characters), generated once so every round of
        // this request shares it.
        this.requestId = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 创建请求级上下文。{@code requestId} 自动生成 UUID（同次请求内复用）。
     *
     * @param reportName 报表名称；为空时 bizName 只显示功能类型名称
     * @param username   请求用户；"unknown" 时按 null 处理
     * @param tenantId   当前租户
     */
    public static AiCallContext create(String bizSubType, String reportId, String reportName, String username, String tenantId) {
        // "unknown" 视为无用户，统一置 null
        return new AiCallContext(bizSubType, reportId, reportName,
                "unknown".equals(username) ? null : username, tenantId);
    }

    /**
     * 根据 reportId 查询报表名称并创建上下文；查询失败时只记录告警，名称按 null 处理。
     */
    public static AiCallContext createFromReport(String bizSubType, String reportId, String username, String tenantId) {
        String reportName = null;
        if (StringUtils.hasText(reportId)) {
            try {
                JimuReport report = JimuSpringContextUtils.getBean(IJimuReportService.class).getById(reportId);
                reportName = report != null ? report.getName() : null;
            } catch (Exception e) {
                log.warn("[AI-Usage] 查询报表名称失败 reportId={}: {}", reportId, e.getMessage());
            }
        }
        return create(bizSubType, reportId, reportName, username, tenantId);
    }

    /** 当前线程绑定的上下文；未绑定时为 null（此时不记录用量）。 */
    public static AiCallContext current() {
        return current.get();
    }

    /**
     * 在给定 ctx 作用域内执行 task；task 完成/异常后自动恢复之前线程绑定（防复用线程污染）。
     * ctx 为 null 时不绑定但仍执行 task。
     */
    public static <T> T runWith(AiCallContext ctx, Supplier<T> task) {
        // With no context the task runs under whatever is already bound, and that binding is left
        // untouched.
        if (ctx == null) {
            return task.get();
        }
        // The earlier binding is saved so a nested runWith hands the outer context back when it
        // ends.
        AiCallContext previous = current.get();
        current.set(ctx);
        try {
            return task.get();
        } finally {
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }

    /**
     * 把上下文透传到异步任务里：返回的 Runnable 执行时在 ctx 作用域内运行 task，
     * 执行后恢复之前的线程绑定。
     *
     * @param ctx  要绑定的上下文；null 时不绑定，仅执行 task
     * @param task 真正要在异步线程里执行的任务
     * @return 包装后可提交的 Runnable
     */
    public static Runnable wrap(AiCallContext ctx, Runnable task) {
        // ctx is captured now but bound only when the Runnable runs, on whatever thread executes
        // it.
        return () -> runWith(ctx, () -> {
            task.run();
            return null;
        });
    }

    /**
     * 同次请求内单调递增轮次编号，首轮=1。
     */
    public int nextRoundNo() {
        // Atomic, so threads sharing one context through wrap still get distinct numbers: the
        // first call returns 1, the next 2.
        return roundCounter.incrementAndGet();
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public String getReportId() {
        return reportId;
    }

    public String getBizName() {
        return bizName;
    }

    public String getUsername() {
        return username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getRequestId() {
        return requestId;
    }

    private static String nonBlank(String value) {
        // Empty or whitespace-only strings become null, so readers need only a null check.
        return StringUtils.hasText(value) ? value : null;
    }
}
