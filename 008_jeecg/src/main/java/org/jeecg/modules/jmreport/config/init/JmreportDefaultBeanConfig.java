package org.jeecg.modules.jmreport.config.init;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the report's classes name that JimuReportConfiguration (which stays out of the build with
 * the report's interceptors) would give: the default NoSQL service, used while the NoSQL extension
 * module (003's JmreportNoSqlServiceImpl) is not in the build, which refuses every query; and the
 * pool that the report's {@code @Async("jmReportTaskExecutor")} work runs on.
 */
@Configuration
public class JmreportDefaultBeanConfig {

    /** The report's async pool is the program's task pool (Boot's applicationTaskExecutor) under the report's name. */
    @Bean
    public static BeanFactoryPostProcessor jmReportTaskExecutorAlias() {
        return beanFactory -> beanFactory.registerAlias("applicationTaskExecutor", "jmReportTaskExecutor");
    }

    @Bean(name = "jmreportNoSqlServiceImpl")
    @ConditionalOnMissingBean(IJmreportNoSqlService.class)
    public IJmreportNoSqlService defaultJmreportNoSqlService() {
        return new IJmreportNoSqlService() {
            @Override
            public List<Map<String, Object>> findList(String sql, String dbKey) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public Boolean testConnection(JmreportDynamicDataSourceVo dbSource) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }
        };
    }
}
