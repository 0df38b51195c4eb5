package org.jeecg.modules.jmreport.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 报表使用的 Hikari 连接池配置，读取 spring.datasource.hikari 下的配置项
 *
 */
@Data
@Component("jimuReportHikariDataSourceConfig")
@ConfigurationProperties(prefix = "spring.datasource.hikari")
public class JimuReportHikariDataSourceConfig {

    /**
     * 最小空闲连接数
     */
    private Integer minimumIdle = 5;

    /**
     * 最大连接数
     */
    private Integer maximumPoolSize = 15;

    /**
     * 空闲连接超时时间(毫秒)
     */
    private Integer idleTimeout = 30000;

    /**
     * 连接最大存活时间(毫秒)
     */
    private Integer maxLifetime = 1800000;

    /**
     * 连接池名称
     */
    private String poolName = "HikariCP";

    /**
     * 连接池检测查询语句
     */
    private String connectionTestQuery = null;

    /**
     * 获取连接超时时间(毫秒)
     */
    private Integer connectionTimeout = 60000;

    /**
     * 是否自动提交事务
     */
    private Boolean autoCommit = true;

}
