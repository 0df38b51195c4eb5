/*
 * Binds the spring.datasource.hikari properties onto Lombok-generated accessors, and each field
 * keeps its initializer value when its property is absent.
 */
package org.jeecg.modules.jmreport.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("hikariDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
public class HikariDataSourceConfig {

    private Integer minimumDdle = 5;
    private Integer maximumPoolSize = 15;
    private Integer idleTimeout = 30000;
    private Integer maxLifetime = 30000;
    private String poolName = "HikariCP";
    /**
     * Null means no test query is configured unless a property supplies one.
     */
    private String connectionTestQuery = null;
    private Integer connectionTimeout = 30000;
    private Boolean autoCommit = true;
}
