package org.jeecg.modules.jmreport.ai.guard;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.vo.JmAiUsageModel;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.util.StringUtils;

/**
 * AI 用量记账器：组装 {@link JmAiUsageModel} 并交给上传通道。
 *
 * <p>两个入口：
 * <ul>
 *   <li>{@link #recordUsage} —— 经 {@link JmReportTokenClient} 直接上传已组装好的 usage。</li>
 *   <li>{@link #record} —— 由 {@link MeteredChatModel} 在每次 LLM 调用后触发：取当前 {@link AiCallContext}、
 *       从 {@link ChatResponse#getMetadata()} 提取 token 用量、拼装好 usage 再交给 {@code sink}。</li>
 * </ul>
 *
 * <p>Token 用量取法（{@link #fillFromResponse}）：优先用模型响应 {@code metadata.usage}；
 * 未上报时按字符系数估算（{@code estimated=true}）。
 */
@Slf4j
public final class UsageRecorder {

    private UsageRecorder() {
    }

    /**
     * 经 {@link JmReportTokenClient} 上传已组装好的用量。
     */
    public static void recordUsage(JmAiUsageModel usage) {
        // This path skips AiCallContext and the sink and hands the usage straight to the client
        // bean.
        JimuSpringContextUtils.getBean(JmReportTokenClient.class).recordAiUsage(usage);
    }

    /**
     * 把本次 LLM 调用的用量组装成 {@link JmAiUsageModel} 并交给 {@code sink}。
     * 当前线程未绑定 {@link AiCallContext} 或 sink 为 null 时不记录；记账失败不影响业务主流程。
     *
     * @param inputText        已拼好的输入文本（用于估算，可为 null）
     * @param response         LLM 响应；异常时传 null
     * @param requestModelName 请求的模型名
     * @param startMs          调用起始毫秒时间
     * @param error            异常；非 null 时走失败分支
     * @param sink             上传通道
     */
    public static void record(String inputText, ChatResponse response, String requestModelName,
                              long startMs, Throwable error, Consumer<JmAiUsageModel> sink) {
        // With no context, nothing is built and no round number is consumed.
        AiCallContext ctx = AiCallContext.current();
        if (ctx == null || sink == null) {
            return;
        }
        try {
            // nextRoundNo() runs while the record is built. If the sink later fails, that number
            // is still used up, so gaps in roundNo are possible.
            JmAiUsageModel usage = new JmAiUsageModel()
                    .setBizSubType(ctx.getBizSubType())
                    .setReportId(ctx.getReportId())
                    .setBizName(ctx.getBizName())
                    .setUsername(ctx.getUsername())
                    .setTenantId(ctx.getTenantId())
                    .setRequestId(ctx.getRequestId())
                    .setRoundNo(ctx.nextRoundNo())
                    .setRequestModelName(requestModelName)
                    .setModelName(requestModelName)
                    // 默认 0；有真实用量时再取缓存命中数
                    .setCachedTokens(0)
                    .setLatencyMs(System.currentTimeMillis() - startMs)
                    .setSuccess(error == null)
                    .setEventTime(new Date());

            // A blank exception message is replaced by the exception's simple class name, so
            // errorMsg is never blank on failure.
            if (error != null) {
                // 失败：token 字段均为 0，estimated=false
                usage.setErrorMsg(StringUtils.hasText(error.getMessage()) ? error.getMessage() : error.getClass().getSimpleName())
                     .setInputTokens(0)
                     .setOutputTokens(0)
                     .setTotalTokens(0)
                     .setEstimated(false);
            } else {
                fillFromResponse(usage, inputText, response);
            }
            // Any exception from the sink is caught below and only logged, so it never reaches the
            // LLM caller.
            sink.accept(usage);
        } catch (Throwable e) {
            // 记账失败不抛出，不影响业务主流程
            log.warn("[AI-Usage] 记录积木 AI 用量失败：{}", e.getMessage());
        }
    }

    /**
     * 成功分支：从响应 metadata 取真实 token 用量；未上报时按字符估算。
     * <p>字段映射（业务字段 → Spring AI {@link Usage}）：
     * <ul>
     *   <li>{@code inputTokens}  = {@link Usage#getPromptTokens() promptTokens}</li>
     *   <li>{@code outputTokens} = {@link Usage#getCompletionTokens() completionTokens}</li>
     *   <li>{@code totalTokens}  = {@link Usage#getTotalTokens() totalTokens}</li>
     * </ul>
     */
    private static void fillFromResponse(JmAiUsageModel usage, String inputText, ChatResponse response) {
        // finishReason 取首个结果的停止原因；响应里有模型名时覆盖请求模型名
        Generation generation = response == null ? null : response.getResult();
        // getResult() is the first generation; any later generations are ignored for finishReason
        // and for estimating output.
        if (generation != null && generation.getMetadata() != null) {
            usage.setFinishReason(generation.getMetadata().getFinishReason());
        }
        // A model name from the response overrides modelName, while requestModelName keeps the
        // name that was asked for.
        if (response != null && response.getMetadata() != null && StringUtils.hasText(response.getMetadata().getModel())) {
            usage.setModelName(response.getMetadata().getModel());
        }

        Usage u = response == null || response.getMetadata() == null
                ? null : response.getMetadata().getUsage();
        int input = u == null ? 0 : tokenCount(u.getPromptTokens());
        int output = u == null ? 0 : tokenCount(u.getCompletionTokens());

        // Estimation happens only when both counts are missing or zero. If just one is reported,
        // the other stays 0 and estimated is false.
        if (input <= 0 && output <= 0) {
            // 输入与输出 token 均未上报：按字符系数估算，
            // 输入取已拼好的 inputText，输出取首个结果的文本
            input = estimateTokens(inputText);
            // Only the text of the first generation is estimated; a missing generation or output
            // counts as 0.
            output = estimateTokens(generation == null || generation.getOutput() == null
                    ? null : generation.getOutput().getText());
            usage.setInputTokens(input)
                 .setOutputTokens(output)
                 .setTotalTokens(input + output)
                 .setEstimated(true);
            return;
        }

        // totalTokens 用上报合计，缺失时按 input+output 兜底
        int total = tokenCount(u.getTotalTokens());
        // For example, input 120, output 30 and a missing total give totalTokens 150. cachedTokens
        // is filled only on this reported path; estimated records keep 0.
        usage.setInputTokens(input)
             .setOutputTokens(output)
             .setTotalTokens(total > 0 ? total : input + output)
             .setCachedTokens(cachedTokens(u))
             .setEstimated(false);
    }

    /**
     * 缓存命中 token 数：先反射取 {@code getCacheReadInputTokens}，没有则从
     * {@code getNativeUsage()} 的 {@code promptTokensDetails().cachedTokens()} 反射取值；
     * 均无则 0。超出 int 范围时截断为 {@link Integer#MAX_VALUE}。
     */
    private static int cachedTokens(Usage u) {
        // Reflection is used because this getter may not exist on the Usage type in use; a missing
        // method yields null, not an error.
        Object value = invokeGetter(u, "getCacheReadInputTokens");
        if (value == null) {
            // getNativeUsage() may be null or of any type; invokeGetter returns null for both, so
            // the chain ends in 0.
            Object promptTokensDetails = invokeGetter(u.getNativeUsage(), "promptTokensDetails");
            value = invokeGetter(promptTokensDetails, "cachedTokens");
        }
        // A long above Integer.MAX_VALUE is clamped, and any non-Number value, including null,
        // gives 0.
        return value instanceof Number ? (int) Math.min(((Number) value).longValue(), Integer.MAX_VALUE) : 0;
    }

    /**
     * 反射调用无参方法；目标为 null、方法缺失或调用异常时返回 null。
     */
    private static Object invokeGetter(Object target, String methodName) {
        if (target == null) return null;
        try {
            // getMethod finds only public methods. Any lookup or invoke failure, including access
            // errors, is turned into null.
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字符系数 token 估算：中日韩字符及全角符号 0.6、其他字符 0.3 token/字，向上取整；空文本为 0。
     */
    static int estimateTokens(CharSequence text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        int cjk = 0;
        int other = 0;
        for (int i = 0; i < text.length(); i++) {
            // This works per UTF-16 char, so a character outside the BMP counts as two surrogate
            // chars in the "other" group.
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                cjk++;
            } else {
                other++;
            }
        }
        // For example, "订单abc" has 2 CJK and 3 other chars: 1.2 + 0.9 = 2.1, rounded up to 3.
        return (int) Math.ceil(cjk * 0.6 + other * 0.3);
    }

    private static int tokenCount(Integer v) {
        // A null count is mapped to 0 so unboxing cannot throw.
        return v == null ? 0 : v;
    }
}
