package org.jeecg.modules.drag.d;

import org.jeecg.modules.drag.c.c;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers OnlDragPageInterceptor with Spring MVC, so that it runs before handlers on the path
 * patterns returned by c.b().
 */
@Configuration("onlDragPageConfiguration")
public class OnlDragPageConfiguration implements WebMvcConfigurer {

    public OnlDragPageInterceptor onlDragPageInterceptor() {
        return new OnlDragPageInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(onlDragPageInterceptor()).addPathPatterns(c.b());
    }

}
