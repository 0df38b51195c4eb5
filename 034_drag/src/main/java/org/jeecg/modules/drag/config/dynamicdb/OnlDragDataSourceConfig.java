/*
 * Holds Hikari connection pool settings bound from the spring.datasource.hikari properties, with
 * the values below used when a property is absent.
 */
package org.jeecg.modules.drag.config.dynamicdb;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component(value = "onlDragDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
public class OnlDragDataSourceConfig {
    private Integer minimumIdle = 5;
    private Integer maximumPoolSize = 15;
    private Integer idleTimeout = 30000;
    private Integer maxLifetime = 30000;
    private String poolName = "HikariCP";
    /**
     * Stays null, so no test query is set, unless a property supplies one.
     */
    private String connectionTestQuery = null;
    private Integer connectionTimeout = 10000;
    private Boolean autoCommit = true;
}
