/*
 * Keeps the Spring ApplicationContext in a static field once the container calls
 * setApplicationContext, and offers static helpers for bean lookup, the current HTTP request and
 * its Origin header, and a check for IOnlDragExternalService beans other than the built-in one.
 * All helpers read that static field, so a call made before the container injects it finds a null
 * context.
 */
package org.jeecg.modules.drag.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Created at startup rather than on first use, so the static context is filled early.
 */
@Lazy(false)
/**
 * @Description: 获取spring容器 以及访问spring容器的 bean
 */
@Component("dragSpringContextUtils")
public class SpringContextUtils implements ApplicationContextAware {

    /**
     * Spring应用上下文环境
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Static assignment shares one context with every caller of the static helpers.
        SpringContextUtils.applicationContext = applicationContext;
    }

    /**
     * 获取应用上下文环境
     * @return
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * 获取request请求
     * @return HttpServletRequest
     */
    public static HttpServletRequest getHttpServletRequest() {
        // Works only on a thread bound to a servlet request; elsewhere the attributes are null and
        // this throws NullPointerException.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    /**
     * 获取请求头 Origin
     * @return Origin
     */
    public static String getOrigin() {
        HttpServletRequest request = getHttpServletRequest();
        // Null when the request carries no Origin header.
        return request.getHeader("Origin");
    }

    /**
     * 获取外部的dragService实现类
     * @return 是否存在框架内置服务(defaultOnlDragExternalService)以外的实现类
     */
    public static Boolean hasExternalDragService() {
        String[] externalImplNames = applicationContext.getBeanNamesForType(IOnlDragExternalService.class);
        // E.g. beans defaultOnlDragExternalService and myDragService give count 1 and true; only
        // the default bean gives false.
        Long count = Arrays.stream(externalImplNames).filter(name -> !name.equals("defaultOnlDragExternalService")).count();
        //是否存在接口的其他实现类
        return count > 0;
    }

    /**
     * 获取对象
     */
    public static Object getBeanByName(String name) {
        return getApplicationContext().getBean(name);
    }

    /**
     * 获取对象
     */
    public static <T> T getBeanByType(Class<T> clazz) {
        // Throws when no bean, or more than one bean, of the type exists.
        return getApplicationContext().getBean(clazz);
    }


    /**
     * 获取对象
     */
    public static <T> T getBeanByNameAndType(String name, Class<T> clazz) {
        // Throws when the named bean is absent or not of the given type.
        return getApplicationContext().getBean(name, clazz);
    }

}
