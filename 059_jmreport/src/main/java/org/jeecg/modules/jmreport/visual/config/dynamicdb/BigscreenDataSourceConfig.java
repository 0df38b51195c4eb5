/*
 * Binds spring.datasource.hikari properties into a bean, with Lombok @Data generating the
 * accessors. Each field keeps its default when its property is absent.
 */
package org.jeecg.modules.jmreport.visual.config.dynamicdb;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 报表数据连接池配置
 *
 */
@Component("bigscreenDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
@Data
public class BigscreenDataSourceConfig {
	
	private Integer minimumIdle = 5; 
	private Integer maximumPoolSize = 15; 
	private Integer idleTimeout = 30000; 
	private Integer maxLifetime = 30000; 
	private String poolName = "HikariCP"; 
	/**
	 * Null leaves the test query unset.
	 */
	private String connectionTestQuery = null;
	private Integer connectionTimeout = 10000; 
	private Boolean autoCommit = true; 
	
	
}
