/*
 * Holds the Spring ApplicationContext in a static field, set when Spring calls
 * setApplicationContext on this eagerly created bean. Static helpers elsewhere can then look up
 * beans, the current servlet request and its Origin header without injection. Every lookup reads
 * that field, so the methods only work after the container has initialised this component.
 */
package org.jeecg.modules.drag.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring Context 工具类
 *
 */
@Lazy(false)
@Component("dragSpringContextUtils")
public class SpringContextUtils implements ApplicationContextAware {
	/**
	 * Shared by all callers and null until Spring injects the context, so lookups made before
	 * startup finishes have no context to use.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringContextUtils.applicationContext = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static HttpServletRequest getHttpServletRequest() {
		// Reads the request that Spring's RequestContextHolder has bound to the current thread, so
		// this is only meaningful on a thread that is serving a web request.
		return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
	}

    /**
     * 获取跨域地址
     * @return 请求头中的 Origin
     */
    public static String getOrigin(){
        HttpServletRequest request = getHttpServletRequest();
        return request.getHeader("Origin");
    }

	/**
	 * 是否存在外部服务实现
	 * @return boolean
	 */
	public static Boolean hasExternalServiceImpl() {
		// Counts the IOnlDragExternalService beans other than the one named
		// defaultOnlDragExternalService. For example, names [defaultOnlDragExternalService,
		// myExternalService] give a count of 1 and return true, while the default bean alone gives
		// false.
		String[] externalImplNames = applicationContext.getBeanNamesForType(IOnlDragExternalService.class);
		long count = Arrays.stream(externalImplNames).filter(name -> !name.equals("defaultOnlDragExternalService")).count();
		return count > 0;
	}

	public static Object getBean(String name) {
		return getApplicationContext().getBean(name);
	}

	public static <T> T getBean(Class<T> clazz) {
		return getApplicationContext().getBean(clazz);
	}

	public static <T> T getBean(String name,Class<T> clazz) {
		return getApplicationContext().getBean(name, clazz);
	}
}
