/*
 * Builds the Spring AI chat clients used by the report AI features, and only when both ChatClient
 * and OpenAiApi are on the classpath. The primary client reuses a host ChatClient.Builder or
 * ChatModel if one resolves, and otherwise builds its own OpenAI-compatible model from the
 * jeecg.jmreport.ai settings. The agentic holder and its client ignore host beans and build from
 * those settings alone. All self-built models share one construction helper that applies the fixed
 * connect and read timeouts.
 */
package org.jeecg.modules.jmreport.ai.conf;

import java.time.Duration;

import org.jeecg.modules.jmreport.ai.agent.AgenticChatService;
import org.jeecg.modules.jmreport.ai.agent.ChatModelUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClient;

/**
 * AI 功能自动装配。
 *
 * <p>两种来源：</p>
 * <ol>
 *   <li>宿主应用已有现成 ChatModel 或 ChatClient.Builder → 直接复用</li>
 *   <li>否则按 jeecg.jmreport.ai.* 自行构建一套 OpenAI 兼容客户端</li>
 * </ol>
 */
@Configuration
@ConditionalOnClass({ChatClient.class, OpenAiApi.class})
public class JimuAiAutoConfiguration {

	private static final Logger log = LoggerFactory.getLogger(JimuAiAutoConfiguration.class);

	/**
	 * 连接/读取超时：连接 30s，读取 300s。
	 */
	private static final int CONNECT_TIMEOUT_MS = (int) Duration.ofSeconds(30).toMillis();
	// 30 s is 30000 ms and 300 s is 300000 ms, both well inside int range, so the casts lose
	// nothing.
	private static final int READ_TIMEOUT_MS = (int) Duration.ofSeconds(300).toMillis();

	/**
	 * 聊天客户端。
	 *
	 * <p>选型顺序：1）宿主自带 ChatClient.Builder 2）宿主自带 ChatModel 3）按 jeecg 配置 API key 自建
	 * 4）无现成 ChatClient/ChatModel 且未配置 API key → 返回 null。</p>
	 */
	@Primary
	@Nullable
	@Bean
	public ChatClient jimuAiChatClient(JimuAiConfigBean cfg,
	                                   ObjectProvider<ChatClient.Builder> hostChatClientBuilders,
	                                   ObjectProvider<ChatModel> hostChatModels) {
		// getIfUnique yields null when there is no candidate or several without a primary one, so
		// an ambiguous host setup falls through to the next option.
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

		// hasText treats a null, empty or whitespace-only key as missing.
		if (StringUtils.hasText(cfg.getApiKey())) {
			log.info("[JimuAI] 已按 jeecg.jmreport.ai 配置创建 OpenAI 兼容客户端, baseUrl={}, model={}, connectTimeout={}ms, readTimeout={}ms",
					resolveBaseUrl(cfg), cfg.getModel(), CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
			// This path passes no interceptor, so the primary client never gets the DeepSeek
			// request interceptor, even for a DeepSeek endpoint.
			return ChatClient.create(buildOpenAiChatModel(cfg, null));
		}

		log.warn("[JimuAI] 未配置 jeecg.jmreport.ai.api-key，且宿主未提供 ChatClient/ChatModel —— AI 功能不可用");
		return null;
	}

	/**
	 * Agentic 聊天模型持有者。未配置 api-key 时持有空模型；DeepSeek 接口时附加请求拦截器。
	 */
	@Bean
	public AgenticChatModelHolder jimuAiAgenticChatModelHolder(JimuAiConfigBean cfg) {
		// Without a key the holder is created with a null service rather than being omitted, so
		// beans that depend on the holder can still be wired.
		if (!StringUtils.hasText(cfg.getApiKey())) {
			return new AgenticChatModelHolder(null);
		}
		ClientHttpRequestInterceptor dsInterceptor = isDeepSeek(cfg)
				? new DeepSeekRequestInterceptor() : null;
		ChatModel model = buildOpenAiChatModel(cfg, dsInterceptor);
		AgenticChatService service = new AgenticChatService(model, cfg.getModel(), ChatModelUtils::buildChatOptions);
		return new AgenticChatModelHolder(service);
	}

	private static boolean isDeepSeek(JimuAiConfigBean cfg) {
		// Null settings become empty strings so the contains checks are false. For example, the
		// model name "DeepSeek-Chat" lowercases to "deepseek-chat" and matches.
		String url = cfg.getBaseUrl() != null ? cfg.getBaseUrl().toLowerCase() : "";
		String model = cfg.getModel() != null ? cfg.getModel().toLowerCase() : "";
		return url.contains("deepseek") || model.contains("deepseek");
	}

	@Nullable
	@Bean
	public ChatClient jimuAiAgenticChatClient(AgenticChatModelHolder holder) {
		// Both the unavailable case and the case with no model yield a null client.
		if (!holder.isAvailable()) {
			return null;
		}
		if (holder.getChatModel() != null) {
			return ChatClient.create(holder.getChatModel());
		}
		return null;
	}

	/** 构建 OpenAI 兼容 ChatModel。 */
	private static OpenAiChatModel buildOpenAiChatModel(JimuAiConfigBean cfg, @Nullable ClientHttpRequestInterceptor interceptor) {
		// 超时与可选拦截器通过显式 RestClient 注入
		RestClient.Builder restClientBuilder = RestClient.builder()
				.requestFactory(timeoutRequestFactory());
		// A request interceptor is registered only when one is supplied, as on the DeepSeek
		// agentic path.
		if (interceptor != null) {
			restClientBuilder.requestInterceptor(interceptor);
		}
		OpenAiApi.Builder apiBuilder = OpenAiApi.builder()
				.baseUrl(resolveBaseUrl(cfg))
				.apiKey(cfg.getApiKey())
				.restClientBuilder(restClientBuilder);
		// Without a configured completions path, OpenAiApi keeps its own default path.
		if (StringUtils.hasText(cfg.getCompletionsPath())) {
			apiBuilder.completionsPath(cfg.getCompletionsPath());
		}
		OpenAiChatOptions.Builder optBuilder = OpenAiChatOptions.builder()
				.model(StringUtils.hasText(cfg.getModel()) ? cfg.getModel() : "gpt-4o-mini");
		// temperature 未配置时取 0
		optBuilder.temperature(cfg.getTemperature() != null ? cfg.getTemperature().doubleValue() : 0.0);
		// When max tokens is null it is never set, so no explicit limit is sent.
		if (cfg.getMaxTokens() != null) {
			optBuilder.maxTokens(cfg.getMaxTokens());
		}
		return OpenAiChatModel.builder()
				.openAiApi(apiBuilder.build())
				.defaultOptions(optBuilder.build())
				.build();
	}

	private static String resolveBaseUrl(JimuAiConfigBean cfg) {
		// A blank base URL falls back to the public OpenAI endpoint, and the startup log reports
		// the same resolved value.
		return StringUtils.hasText(cfg.getBaseUrl()) ? cfg.getBaseUrl() : "https://api.openai.com";
	}

	/** 带连接/读取超时的请求工厂。 */
	private static SimpleClientHttpRequestFactory timeoutRequestFactory() {
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		// Both timeouts take effect through the RestClient that buildOpenAiChatModel sets up. A
		// read longer than 300 s fails.
		factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
		factory.setReadTimeout(READ_TIMEOUT_MS);
		return factory;
	}
}
