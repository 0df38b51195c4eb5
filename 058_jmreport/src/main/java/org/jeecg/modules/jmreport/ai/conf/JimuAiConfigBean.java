/*
 * Binds properties under jeecg.jmreport.ai into mutable fields through Lombok-generated getters
 * and setters; unset properties keep the field defaults, so maxTokens, apiKey, temperature and
 * completionsPath stay null.
 */
package org.jeecg.modules.jmreport.ai.conf;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * AI 配置 Bean
 * <p>对应配置前缀：jeecg.jmreport.ai
 */
@Data
@Configuration("jimuAiConfigBean")
@ConfigurationProperties(prefix = "jeecg.jmreport.ai")
public class JimuAiConfigBean {

    Integer maxTokens = null;

    private String baseUrl = "https://api.openai.com";

    private String apiKey;

    private String model = "gpt-4o";

    private Double temperature;

    /** Spring AI 2.0.0 中已不支持独立 completions-path，配置项仅保留用于兼容告警。 */
    private String completionsPath;

}
