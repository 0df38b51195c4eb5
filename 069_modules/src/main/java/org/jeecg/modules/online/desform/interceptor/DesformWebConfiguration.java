/*
 * Registers the form-designer permission interceptor on the data and view endpoints that take a
 * form code, and builds it from two lazily injected services.
 */
package org.jeecg.modules.online.desform.interceptor;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 表单设计器Web配置
 */
@Configuration("desformWebConfiguration")
public class DesformWebConfiguration implements WebMvcConfigurer {

    private final ISysBaseAPI sysBaseAPI;
    private final IDesignFormService designFormService;

    public DesformWebConfiguration(@Lazy ISysBaseAPI sysBaseAPI, @Lazy IDesignFormService designFormService) {
        this.sysBaseAPI = sysBaseAPI;
        this.designFormService = designFormService;
    }

    @Bean
    public DesformAuthInterceptor desformAuthInterceptor() {
        return new DesformAuthInterceptor(sysBaseAPI, designFormService);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Only these nine paths are checked; any other desform endpoint reaches its handler
        // without this permission test.
        registry.addInterceptor(desformAuthInterceptor())
                .addPathPatterns(
                        "/desform/getColumns",
                        "/desform/view/list",
                        "/desform/data/list",
                        "/desform/data/listFieldById",
                        "/desform/data/cardList",
                        "/desform/data/calendarList",
                        "/desform/data/statisticalValue",
                        "/desform/data/queryById",
                        "/desform/data/ganttList"
                );
    }

}
