// Stands in for Spring AI's OpenAiChatOptions (spring-ai-openai, which needs Spring 6's RestClient
// and cannot load on Boot 2.7): the server address, key, model and sampling settings that
// OpenAiChatModel (this folder) sends, with the builder members the report's AI configuration calls.
package org.springframework.ai.openai;

import java.time.Duration;
import java.util.Map;

import lombok.Getter;

@Getter
public class OpenAiChatOptions {

    private String baseUrl;
    private String apiKey;
    private Duration timeout;
    private String model;
    private Double temperature;
    private Integer maxTokens;
    private Map<String, Object> extraBody;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final OpenAiChatOptions options = new OpenAiChatOptions();

        public Builder baseUrl(String baseUrl) { options.baseUrl = baseUrl; return this; }
        public Builder apiKey(String apiKey) { options.apiKey = apiKey; return this; }
        public Builder timeout(Duration timeout) { options.timeout = timeout; return this; }
        public Builder model(String model) { options.model = model; return this; }
        public Builder temperature(Double temperature) { options.temperature = temperature; return this; }
        public Builder maxTokens(Integer maxTokens) { options.maxTokens = maxTokens; return this; }
        public Builder extraBody(Map<String, Object> extraBody) { options.extraBody = extraBody; return this; }

        public OpenAiChatOptions build() {
            return options;
        }
    }
}
