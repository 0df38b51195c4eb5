/*
 * Creates the chat clients used by the AI features from the jeecg.jmreport.ai settings bean. The
 * primary client first prefers a host-supplied builder, then a host-supplied model. Only after
 * both does it build its own OpenAI-compatible model from the configured key, URL, path, model
 * name, temperature and token limit, and it registers null when none of these is available. A
 * second, metered model is built only from this module's own settings, held in a holder bean, and
 * turned into a separate client for the agentic chain. Both self-built models share
 * buildOpenAiChatModel and resolveBaseUrl, so URL and option rules stay identical.
 */
package org.jeecg.modules.jmreport.ai.conf;

import java.time.Duration;
import java.util.Map;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.ai.guard.MeteredChatModel;
import org.jeecg.modules.jmreport.ai.guard.UsageRecorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * Chat2BI Spring AI 组装：根据 {@code jeecg.jmreport.ai.*} 创建 {@link ChatClient}。
 * <p>
 * <b>构建器优先级（{@link #jimuAiChatClient}）：</b>
 * <ol>
 *   <li>宿主应用提供的唯一 {@link ChatClient.Builder}</li>
 *   <li>宿主提供的唯一 {@link ChatModel}（由 {@link ChatClient#create(ChatModel)} 包装）</li>
 *   <li>本文件内置 OpenAI 兼容基座（仅 {@code jeecg.jmreport.ai.api-key} 非空）</li>
 * </ol>
 */
@Configuration
@ConditionalOnClass({ChatClient.class, OpenAiChatModel.class})
public class JimuAiAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JimuAiAutoConfiguration.class);

    /** AI 请求超时（秒），供 OpenAI 兼容客户端使用。 */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(300);

    /**
     * 域名根路径若已带版本段则不再追加 {@code /v1}。匹配任意 {@code /v开头数字开头} 的路径后缀，
     * 兼容如 {@code /v4}, {@code /v1beta}, {@code /v2alpha} 等。
     */
    private static final Pattern VERSION_SUFFIX = Pattern.compile(".*/v\\d+[a-z]*$");

    /** OpenAI 兼容服务的对话路径，从 completionsPath 末尾截掉。 */
    private static final String CHAT_COMPLETIONS = "/chat/completions";

    /**
     * {@link ChatClient}：宿主 {@link ChatClient.Builder} / {@link ChatModel} 优先，均未提供时再用本模块基座（{@code jeecg.jmreport.ai}）。
     * <p>@{@link Primary}：主 ai 工具链统一走本客户端。</p>
     * <p>三者皆不可用时返回 {@code null}。</p>
     */
    @Primary
    @Nullable
    @Bean
    public ChatClient jimuAiChatClient(
            JimuAiConfigBean cfg,
            ObjectProvider<ChatClient.Builder> hostChatClientBuilders,
            ObjectProvider<ChatModel> hostChatModels) {
        // getIfUnique gives null when there is no candidate or several without a primary one. In
        // either case the lookup falls through to the next option.
        ChatClient.Builder hostBuilder = hostChatClientBuilders.getIfUnique();
        if (hostBuilder != null) {
            log.info("[JimuAI] 使用宿主应用提供的 ChatClient.Builder");
            return hostBuilder.build();
        }
        ChatModel hostModel = hostChatModels.getIfUnique();
        if (hostModel != null) {
            log.info("[JimuAI] 使用宿主应用提供的 ChatModel: {}", hostModel.getClass().getName());
            return ChatClient.create(hostModel);
        }
        // Only the key's presence decides this branch, because model and URL fall back to defaults
        // further down. Passing false leaves the thinking options untouched on the primary client.
        if (StringUtils.hasText(cfg.getApiKey())) {
            log.info("[JimuAI] 已按 jeecg.jmreport.ai 配置创建 OpenAI 兼容客户端, baseUrl={}, model={}, timeout={}s",
                    resolveBaseUrl(cfg), cfg.getModel(), REQUEST_TIMEOUT.getSeconds());
            return ChatClient.create(buildOpenAiChatModel(cfg, false));
        }
        log.warn("[JimuAI] 未配置 jeecg.jmreport.ai.api-key，且宿主未提供 ChatClient/ChatModel —— AI 功能不可用");
        // Consumers of this bean must cope with a missing client.
        return null;
    }

    /**
     * ai 推理链路专用的 {@link MeteredChatModel} 持有器。
     * 未配置 {@code apiKey} 时持有 {@code null}。
     */
    @Bean
    public AgenticChatModelHolder jimuAiAgenticChatModelHolder(JimuAiConfigBean cfg) {
        // Unlike the primary client, host builders and models are ignored here, so without a key
        // the holder carries null.
        if (!StringUtils.hasText(cfg.getApiKey())) {
            return new AgenticChatModelHolder(null);
        }
        // Thinking is switched off when either the base URL or the model name contains the marker
        // checked in isDeepSeek, compared in lower case.
        boolean disableThinking = isDeepSeek(cfg);
        // The metered wrapper receives the model name and UsageRecorder::recordUsage as its usage
        // callback.
        return new AgenticChatModelHolder(new MeteredChatModel(
                buildOpenAiChatModel(cfg, disableThinking), cfg.getModel(), UsageRecorder::recordUsage));
    }

    private static boolean isDeepSeek(JimuAiConfigBean cfg) {
        String baseUrl = cfg.getBaseUrl() != null ? cfg.getBaseUrl().toLowerCase() : "";
        String model = cfg.getModel() != null ? cfg.getModel().toLowerCase() : "";
        return baseUrl.contains("deepseek") || model.contains("deepseek");
    }

    /**
     * ai 推理链路专用的 {@link ChatClient}。持有器不可用或无模型时返回 {@code null}。
     */
    @Nullable
    @Bean
    public ChatClient jimuAiAgenticChatClient(AgenticChatModelHolder holder) {
        // Both guards fall back to null, so the agentic client exists only when the holder is
        // available and actually holds a model.
        if (!holder.isAvailable()) {
            return null;
        }
        if (holder.getChatModel() != null) {
            return ChatClient.create(holder.getChatModel());
        }
        return null;
    }

    /** 按 {@link JimuAiConfigBean} 组装 OpenAI 兼容 {@link OpenAiChatModel}，供主链与 agentic 链共用同一套参数。 */
    private static OpenAiChatModel buildOpenAiChatModel(JimuAiConfigBean cfg, boolean disableThinking) {
        // A blank model setting falls back to a fixed default model name, and the 300-second
        // timeout applies to both chains.
        OpenAiChatOptions.Builder optBuilder = OpenAiChatOptions.builder()
                .baseUrl(resolveBaseUrl(cfg))
                .apiKey(cfg.getApiKey())
                .timeout(REQUEST_TIMEOUT)
                .model(StringUtils.hasText(cfg.getModel()) ? cfg.getModel() : "gpt-4o-mini");
        // Temperature defaults to 0.0 when unset. maxTokens is sent only when configured,
        // otherwise the service default applies.
        optBuilder.temperature(cfg.getTemperature() != null ? cfg.getTemperature() : 0.0d);
        if (cfg.getMaxTokens() != null) {
            optBuilder.maxTokens(cfg.getMaxTokens());
        }
        if (disableThinking) {
            // This adds an extra body field asking the service to disable its thinking output.
            optBuilder.extraBody(Map.of("thinking", Map.of("type", "disabled")));
        }
        return OpenAiChatModel.builder().options(optBuilder.build()).build();
    }

    /**
     * 解析最终传给 OpenAI 兼容 SDK 的 {@code baseUrl}。
     * <ol>
     *   <li>未填或仅空白 → 使用 {@code https://api.openai.com/v1}。</li>
     *   <li>填写了 completionsPath → 拼接到根地址后，末尾的 {@code /chat/completions} 被截掉。</li>
     *   <li>否则根地址<strong>未出现版本段</strong>（如 {@code /v1}）→ 自动补 {@code /v1}。</li>
     *   <li>根地址<strong>已含版本段</strong> → 原样使用（避免 {@code .../v1/v1}）。</li>
     * </ol>
     */
    private static String resolveBaseUrl(JimuAiConfigBean cfg) {
        // Worked cases: a base ending "/api/v4" with no path stays unchanged, and a base ending
        // "/api/" becomes ".../api/v1". A path of "v2/chat/completions/" is trimmed, given a
        // leading slash and cut to "/v2", which is then appended. A supplied path skips the
        // version check entirely.
        String base = StringUtils.hasText(cfg.getBaseUrl()) ? cfg.getBaseUrl().trim() : "https://api.openai.com";
        base = trimTrailingSlash(base);
        String path = cfg.getCompletionsPath();
        if (StringUtils.hasText(path)) {
            path = trimTrailingSlash(path.trim());
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith(CHAT_COMPLETIONS)) {
                path = path.substring(0, path.length() - CHAT_COMPLETIONS.length());
            }
            return base + path;
        }
        return VERSION_SUFFIX.matcher(base).matches() ? base : base + "/v1";
    }

    private static String trimTrailingSlash(String s) {
        // The loop strips every trailing slash, so "a//" becomes "a".
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
