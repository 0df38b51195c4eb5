/*
 * Binds connection pool settings from properties under spring.datasource.hikari, with Lombok
 * generating the accessors. Each field keeps its initializer when its key is absent.
 */
package org.jeecg.modules.jmreport.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置动态数据源连接池
 */
@Data
@Component("hikariDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
public class HikariDataSourceConfig {
	private Integer minimumIdle = 5;
	private Integer maximumPoolSize = 15;
	private Integer idleTimeout = 30000;
	private Integer maxLifetime = 30000;
	private String poolName = "HikariCP";
	/**
	 * Left null by default, so no test query is set unless one is configured.
	 */
	private String connectionTestQuery = null;
	private Integer connectionTimeout = 60000;
	private Boolean autoCommit = true;
}
