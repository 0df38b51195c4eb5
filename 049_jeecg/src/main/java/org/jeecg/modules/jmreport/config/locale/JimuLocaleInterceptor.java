package org.jeecg.modules.jmreport.config.locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.LocaleResolver;

/**
 * 功能：自定义语言拦截器
 */
public class JimuLocaleInterceptor implements HandlerInterceptor {

    private final LocaleResolver localeResolver;
    
    public JimuLocaleInterceptor(LocaleResolver localeResolver) {
        this.localeResolver = localeResolver;
    }
    
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // whenever a http request comes in, replace the thread local locale with the resolved one
        LocaleContextHolder.setLocale(this.localeResolver.resolveLocale(request));
        // return true as boolean value cause spring to continue execution of 
        // other interceptors in the chain and the controller
        return true;
    }
    
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // reset the thread local locale context so that the next request starts clean
        LocaleContextHolder.resetLocaleContext();
    }
    
}
