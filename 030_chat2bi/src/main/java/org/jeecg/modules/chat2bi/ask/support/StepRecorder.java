/*
 * Records a pipeline's steps as ordered maps holding name, status and costMs, plus optional sql,
 * error and note, and times each step from its start to its close. Only one step is open at a
 * time: starting a step or attaching the results first closes any open step as ok. Results go out
 * either as the shared list put into a caller's map or as a one-line summary. An optional listener
 * receives copies of step events.
 */
package org.jeecg.modules.chat2bi.ask.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 管道步骤计量。
 *
 * <p>记录每一步的耗时与状态（running/ok/fail）。
 * 若遗留 running 步骤，attachSteps 会兜底按 ok 收口，
 * 保证输出的每个 step 都已收口。
 */
public class StepRecorder {

    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAIL = "fail";

    /** 步骤错误说明截断上限 */
    private static final int MAX_ERROR_LENGTH = 500;

    /**
     * Set at construction, so totalMs also counts time spent before the first startStep.
     */
    private final long startedAt = System.currentTimeMillis();
    private final List<Map<String, Object>> steps = new ArrayList<>();
    private final Consumer<Map<String, Object>> listener;

    /**
     * Null means no step is open. When set, it is the same map stored in steps, so later puts also
     * update the listed entry.
     */
    private Map<String, Object> currentStep;
    private long stepStartMs;

    public StepRecorder() {
        this(null);
    }

    /** listener 非空时，每步开始（running）与完成（ok/fail）各回调一次 */
    public StepRecorder(Consumer<Map<String, Object>> listener) {
        this.listener = listener;
    }

    /** 开始一个步骤；若上一步未主动收口，按 ok 收口。回调时为 running。 */
    public void startStep(String name) {
        if (currentStep != null) {
            succeed(null);
        }
        currentStep = new LinkedHashMap<>();
        currentStep.put("name", name);
        currentStep.put("status", STATUS_RUNNING);
        // Placeholder until finishStep stores the elapsed time, so a summary taken while this step
        // is open shows it as 0ms.
        currentStep.put("costMs", (long) 0);
        steps.add(currentStep);
        stepStartMs = System.currentTimeMillis();
        emitStep(currentStep);
    }

    /** 当前步骤成功收口 */
    public void succeed(String note) {
        finishStep(STATUS_OK, note);
    }

    /** 当前步骤失败收口 */
    public void fail(String note) {
        finishStep(STATUS_FAIL, note);
    }

    /**
     * 记录当前步骤用到的 SQL。落在步骤 start 与 finish 之间才能挂上，
     * 回调完成事件时带出。空值忽略。
     */
    public void setSql(String sql) {
        if (currentStep != null && sql != null && !sql.isBlank()) {
            currentStep.put("sql", sql);
        }
    }

    /**
     * 记录当前步骤的失败原因。空值忽略；过长截断。
     */
    public void setError(String error) {
        if (currentStep != null && error != null && !error.isBlank()) {
            // Example: a 600-character error keeps its first 500 characters plus the ellipsis, 501
            // characters in total.
            currentStep.put("error", error.length() > MAX_ERROR_LENGTH
                ? error.substring(0, MAX_ERROR_LENGTH) + "…" : error);
        }
    }

    /** 自管道开始到现在的总耗时 */
    public long getTotalMs() {
        return System.currentTimeMillis() - startedAt;
    }

    /**
     * 兜底收口遗留 running 步骤，并把 steps + totalMs 附到给定的 Map 上。
     */
    public Map<String, Object> attachSteps(Map<String, Object> msg) {
        if (currentStep != null) {
            succeed(null);
        }
        // The live list is attached, not a copy, so later steps recorded here would also appear in
        // msg.
        msg.put("steps", steps);
        msg.put("totalMs", getTotalMs());
        return msg;
    }

    /** 单行摘要，例：'重写追问 80ms → 召回 150ms → SQL(失败) 6000ms' */
    public String summarize() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> s : steps) {
            if (sb.length() > 0) {
                sb.append(" → ");
            }
            sb.append(s.get("name"));
            // Only failed steps get a marker; ok and still-running steps look the same.
            if (STATUS_FAIL.equals(s.get("status"))) {
                sb.append("(失败)");
            }
            sb.append(' ').append(s.get("costMs")).append("ms");
        }
        return sb.toString();
    }

    private void finishStep(String status, String note) {
        // Calling succeed or fail with no open step does nothing and emits no event.
        if (currentStep == null) {
            return;
        }
        currentStep.put("status", status);
        currentStep.put("costMs", System.currentTimeMillis() - stepStartMs);
        if (note != null && !note.isBlank()) {
            currentStep.put("note", note);
        }
        Map<String, Object> finished = currentStep;
        // Cleared before emitting, so setSql, setError and further finish calls are ignored until
        // the next startStep.
        currentStep = null;
        emitStep(finished);
    }

    /** 回调一份快照（start/finish 是同一对象，之后还会被修改，故浅拷贝一份送出去） */
    private void emitStep(Map<String, Object> step) {
        if (listener == null) {
            return;
        }
        try {
            // Only RuntimeException is swallowed; Errors thrown by the listener still propagate.
            listener.accept(new LinkedHashMap<>(step));
        } catch (RuntimeException ignore) {
            // 回调异常不影响管道主流程
        }
    }
}
