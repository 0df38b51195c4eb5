/*
 * Turns off Spring Boot's Elasticsearch health check when no Elasticsearch address is configured,
 * so that the health endpoint does not probe a server that does not exist.
 */
package org.jeecg.modules.jmreport.calcite.config;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 未配置Elasticsearch地址时，关闭Elasticsearch的健康检查
 */
public class JmNosqlInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // 获取环境配置
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // The empty-string defaults let isEmpty() run directly on both values, without a null
        // check.
        String elasticsearchUris = environment.getProperty("spring.elasticsearch.uris","");
        String jeecgElasticUris = environment.getProperty("jeecg.elasticsearch.cluster-nodes","");
        if (elasticsearchUris.isEmpty() && jeecgElasticUris.isEmpty()) {
            // Writes into the JVM system properties, which the environment reads as a property
            // source, before the context creates its beans.
            environment.getSystemProperties().put("management.health.elasticsearch.enabled", "false");
        }
    }

}
