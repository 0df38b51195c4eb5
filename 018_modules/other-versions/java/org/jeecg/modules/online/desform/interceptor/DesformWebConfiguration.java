/*
 * Registers DesformAuthInterceptor on a fixed set of form designer query endpoints. The
 * interceptor is created as a Spring bean from the two injected services. addInterceptors gets it
 * by calling the bean method, which in a @Configuration class returns the container's single
 * instance.
 */
package org.jeecg.modules.online.desform.interceptor;

import lombok.RequiredArgsConstructor;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 表单设计器拦截器配置
 */
@Configuration("desformWebConfiguration")
@RequiredArgsConstructor
public class DesformWebConfiguration implements WebMvcConfigurer {

    /**
     * These services are not used here; they are only passed on to the interceptor.
     */
    private final ISysBaseAPI sysBaseAPI;
    private final IDesignFormService designFormService;

    @Bean
    public DesformAuthInterceptor desformAuthInterceptor() {
        return new DesformAuthInterceptor(sysBaseAPI, designFormService);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Only these nine exact paths are intercepted, so a new endpoint must be added here to get
        // the permission check.
        registry.addInterceptor(desformAuthInterceptor()).addPathPatterns(
                "/desform/getColumns",
                "/desform/view/list",
                "/desform/data/list",
                "/desform/data/listFieldById",
                "/desform/data/cardList",
                "/desform/data/calendarList",
                "/desform/data/statisticalValue",
                "/desform/data/queryById",
                "/desform/data/ganttList");
    }
}
