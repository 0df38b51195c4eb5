package org.jeecg.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the AI flows ({@code jeecg.airag.*}): which sensitive nodes may run (e.g. "sql"),
 * and the web search service.
 */
@Data
@Component
@ConfigurationProperties(prefix = "jeecg.airag")
public class AiRagConfigBean {

    /** Comma-separated node kinds that may run, e.g. "sql"; none by default. */
    private String allowSensitiveNodes;

    private BraveSearchConfig braveSearch = new BraveSearchConfig();

    /** The web search service of the search tool. */
    @Data
    public static class BraveSearchConfig {

        private String endpoint;

        private String apiKey;

        private Integer count;

        /** Seconds. */
        private Integer timeout;

        private Integer cacheExpireMinutes;
    }
}
