/*
 * Wraps a ChatModel so each blocking call is metered. call times the delegate, then passes the
 * prompt text, response, resolved model name and start time to UsageRecorder.record, together with
 * the sink given at construction. A RuntimeException is recorded as a failed round and then
 * rethrown unchanged. stream goes straight to the delegate and records nothing.
 */
package org.jeecg.modules.jmreport.ai.guard;

import java.util.function.Consumer;

import org.jeecg.modules.jmreport.common.vo.JmAiUsageModel;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;

/**
 * ChatModel 计量装饰器。
 *
 * <p>装饰 {@link ChatModel}：每次 {@link #call(Prompt)} 调用后（成功或异常），连同本次 token 用量、
 * 请求模型名、起始时间交给 {@link UsageRecorder#record}，由其结合 {@link AiCallContext#current()}
 * 组装用量并交给 sink。
 *
 * <p>{@link #stream(Prompt)} 直接透传，不计量。
 */
public class MeteredChatModel implements ChatModel {

    private final ChatModel delegate;
    private final String defaultModel;
    private final Consumer<JmAiUsageModel> usageSink;

    public MeteredChatModel(ChatModel delegate, String configuredModel, Consumer<JmAiUsageModel> sink) {
        this.delegate = delegate;
        this.defaultModel = configuredModel;
        this.usageSink = sink;
    }

    @Override
    public ChatResponse call(Prompt prompt) {
        // Taken before the delegate call, so the recorded latency covers failed calls too.
        long start = System.currentTimeMillis();
        ChatResponse response;
        try {
            response = delegate.call(prompt);
        } catch (RuntimeException e) {
            // 异常也记账，使同对话轮次最终 roundNo 计数完整且能见到失败轮
            UsageRecorder.record(null, null, resolveModel(prompt), start, e, usageSink);
            throw e;
        }
        // record catches its own errors, so a metering failure never replaces the response
        // returned here.
        UsageRecorder.record(prompt.getContents(), response, resolveModel(prompt), start, null, usageSink);
        return response;
    }

    @Override
    public ChatOptions getDefaultOptions() {
        return delegate.getDefaultOptions();
    }

    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        // 透传，不计量
        return delegate.stream(prompt);
    }

    /**
     * 解析本次请求的模型名：优先用 {@link Prompt} 携带的 {@code options.getModel()}，
     * 其次用装配时记下的默认模型。
     */
    private String resolveModel(Prompt prompt) {
        // Example: options with model "m1" give "m1"; a null prompt, null options or a blank model
        // give the configured default.
        ChatOptions options = prompt == null ? null : prompt.getOptions();
        return (options != null && StringUtils.hasText(options.getModel()))
                ? options.getModel() : defaultModel;
    }

}
