/*
 * Holds the Spring ApplicationContext in a static field so that code not managed by Spring can
 * look up beans and reach the current HTTP request. Spring calls setApplicationContext when it
 * creates this component. Until then the static field is null, and every bean lookup fails. The
 * request helpers read the request bound to the current thread, so they only work while that
 * thread is handling a web request.
 */
package org.jeecg.modules.jmreport.visual.helper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * spring 工具类 方便在非spring管理环境中获取bean
 */
@Component("bigscreenSpringContextUtils")
public class BigscreenSpringContextUtils implements ApplicationContextAware {

    /**
     * Static, so every static method shares the one context that Spring injected into the
     * component instance.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        BigscreenSpringContextUtils.applicationContext = applicationContext;
    }

    /**
     * 获取applicationContext
     * @return
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }


    public static HttpServletRequest getHttpServletRequest(){
        // RequestContextHolder returns null on a thread with no bound request, so this call then
        // throws instead of returning null.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }


    public static String getOrigin(){
        // Returns null when the request carries no Origin header.
        return getHttpServletRequest().getHeader("Origin");
    }

    /**
     * 通过name获取 Bean.
     * @param name
     * @return
     */
    public static Object getBeanByName(String name) {
        return getApplicationContext().getBean(name);

    }

    /**
     * 通过class获取Bean.
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T getBeanByType(Class<T> clazz) {
        return getApplicationContext().getBean(clazz);
    }

    /**
     * 通过name,以及Clazz返回指定的Bean
     * @param name
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> T getBeanByNameAndType(String name, Class<T> clazz) {
        return getApplicationContext().getBean(name, clazz);
    }
}
