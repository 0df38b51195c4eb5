package org.jeecg.modules.jmreport.config.init;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A bean the report's classes name that JimuReportConfiguration does not give: the pool that the
 * report's {@code @Async("jmReportTaskExecutor")} work runs on.
 */
@Configuration
public class JmreportDefaultBeanConfig {

    /** The report's async pool is the program's task pool (Boot's applicationTaskExecutor) under the report's name. */
    @Bean
    public static BeanFactoryPostProcessor jmReportTaskExecutorAlias() {
        return beanFactory -> beanFactory.registerAlias("applicationTaskExecutor", "jmReportTaskExecutor");
    }
}
