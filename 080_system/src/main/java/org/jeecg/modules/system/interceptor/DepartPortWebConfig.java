package org.jeecg.modules.system.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers {@link DepartPortInterceptor} on the system's back-office routes: a user of a brand
 * department reaches them only through the port the department allows.
 */
@Configuration
public class DepartPortWebConfig implements WebMvcConfigurer {

    @Autowired
    private DepartPortInterceptor departPortInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(departPortInterceptor).addPathPatterns("/sys/**");
    }
}
