/*
 * Registers the Calcite schema factory and the query handler as Spring beans. The schema factory
 * is created only when Calcite's Schema class is on the classpath and is built from the upload
 * settings. The handler is given that factory by qualifier, together with a new pooled Calcite
 * data source.
 */
package org.jeecg.modules.jmreport.calcite.config;

import org.apache.calcite.schema.Schema;
import org.jeecg.modules.jmreport.calcite.JmCalciteHandler;
import org.jeecg.modules.jmreport.calcite.JmSchemaFactory;
import org.jeecg.modules.jmreport.calcite.connection.JmCalciteDataSource;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("jmCalciteConfiguration")
public class JmCalciteConfiguration {

    @Bean("jmCalciteSchemaFactory")
    @ConditionalOnClass(Schema.class)
    public JmSchemaFactory jmCalciteSchemaFactory(JmReportUploadConfig jmReportUploadConfig) {
        return new JmSchemaFactory(jmReportUploadConfig);
    }

    @Bean("jmCalciteHandler")
    public JmCalciteHandler jmCalciteHandler(@Qualifier("jmCalciteSchemaFactory") JmSchemaFactory jmSchemaFactory) {
        // 配置JmCalciteDataSource，指定连接池大小
        JmCalciteDataSource jmCalciteDataSource = new JmCalciteDataSource(10);
        // The pool fills itself in its constructor, so ten Calcite connections are opened while
        // this bean is being created.
        return new JmCalciteHandler(jmCalciteDataSource, jmSchemaFactory);
    }

}
