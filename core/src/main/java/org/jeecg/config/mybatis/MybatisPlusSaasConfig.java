package org.jeecg.config.mybatis;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus set-up: paging (the SQL dialect follows each data source, MariaDB or SQLite).
 * The system's tenant isolation is off ({@link #OPEN_SYSTEM_TENANT_CONTROL}): callers then
 * query across tenants and add no tenant condition.
 */
@Configuration
public class MybatisPlusSaasConfig {

    /** Whether the system isolates data by tenant. */
    public static final Boolean OPEN_SYSTEM_TENANT_CONTROL = false;

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }
}
