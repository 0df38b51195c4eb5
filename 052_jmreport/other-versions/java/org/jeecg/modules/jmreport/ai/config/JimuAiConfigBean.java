package org.jeecg.modules.jmreport.ai.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * AI助手配置文件
 */
// 配置bean (lombok插件注解)
@Data
@Configuration("jimuAiConfigBean")
@ConfigurationProperties(prefix = "jeecg.jmreport.ai")
public class JimuAiConfigBean {

    /**
     * 大模型的maxTokens数目配置, null表示不限制
     */
    Integer maxTokens = null;

    /**
     * 报表AI模块中使用的外置服务路径
     */
    String serviceUrl = "";

}
