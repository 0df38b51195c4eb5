package org.jeecg.config.desktop;

import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The desktop profile keeps its data in SQLite, which the process engine cannot use: there the
 * engine keeps its own tables in an H2 file beside the SQLite one, in the same data folder.
 */
@Configuration
@Profile("desktop")
public class DesktopProcessEngineConfig {

    @Bean
    public EngineConfigurationConfigurer<SpringProcessEngineConfiguration> desktopProcessEngineDataSource(
            @Value("${user.data.dir:${user.home}/.youeden}") String dataDir) {
        return configuration -> {
            SimpleDriverDataSource dataSource = new SimpleDriverDataSource(new org.h2.Driver(),
                    "jdbc:h2:file:" + dataDir + "/db/process;AUTO_SERVER=TRUE", "sa", "");
            configuration.setDataSource(dataSource);
            configuration.setTransactionManager(new DataSourceTransactionManager(dataSource));
            configuration.setDatabaseSchemaUpdate("true");
        };
    }
}
