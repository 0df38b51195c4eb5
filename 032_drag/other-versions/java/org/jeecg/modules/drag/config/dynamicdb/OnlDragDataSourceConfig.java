/*
 * Binds the spring.datasource.hikari properties into a Spring bean named onlDragDataSourceConfig,
 * with Lombok generating the getters and setters; each field keeps the default shown unless the
 * matching key is configured.
 */
package org.jeecg.modules.drag.config.dynamicdb;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("onlDragDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
@Data
public class OnlDragDataSourceConfig {


  private Integer minimumIdle = 5;
 
  private Integer maximumPoolSize = 15;
 
  private Integer idleTimeout = 30000;
 
  private Integer maxLifetime = 30000;
 
  private String poolName = "HikariCP";
 
  /**
   * Stays null unless configured, so no test query is set by default.
   */
  private String connectionTestQuery=null;
 
  private Integer connectionTimeout = 10000;
  
  private Boolean autoCommit = true;
  
  
}
