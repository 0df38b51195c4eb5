/*
 * Spring creates this bean and hands it the ApplicationContext, which is kept in a static field so
 * that static helpers anywhere can look up beans and the current HTTP request. Every lookup needs
 * that field to be set first; before Spring injects it, the field is null and calls fail with a
 * NullPointerException.
 */
package org.jeecg.modules.drag.util;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.drag.service.IOnlDragExternalService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component("dragSpringContextUtils")
public class DragSpringContextUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		DragSpringContextUtils.applicationContext = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public static HttpServletRequest getHttpServletRequest() {
		// Outside a thread bound to a request, getRequestAttributes returns null, so this line
		// throws a NullPointerException.
		return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
	}
	
	public static String getOrigin(){
	  // Returns null when the request carries no Origin header.
	  return getHttpServletRequest().getHeader("Origin");
	}

	public static Boolean hasExternalServiceImpl() {
		String[] externalImplNames = applicationContext.getBeanNamesForType(IOnlDragExternalService.class);
		// Example: the beans defaultOnlDragExternalService and myExternalService give a count of
		// 1, so the result is true. If only the default bean is present, the count is 0 and the
		// result is false.
		long count = Arrays.stream(externalImplNames).filter(name -> !name.equals("defaultOnlDragExternalService")).count();
		return count > 0;
	}

	/**
	 * 通过name获取 Bean.
	 *
	 * @param beanName
	 * @return
	 */
	public static Object getBeanByName(String beanName) {
		// Throws if no bean with this name exists.
		return getApplicationContext().getBean(beanName);
	}

	/**
	 * 通过class获取Bean.
	 *
	 * @param clazz
	 * @return
	 */
	public static <T> T getBeanByType(Class<T> clazz) {
		// Throws if there is no bean of this type, or if more than one matches.
		return getApplicationContext().getBean(clazz);
	}

	/**
	 * 通过name,以及Clazz返回指定的Bean
	 *
	 * @param beanName
	 * @param clazz
	 * @return
	 */
	public static <T> T getBeanByNameAndType(String beanName, Class<T> clazz) {
		// Throws if the named bean is missing or is not of the requested type.
		return getApplicationContext().getBean(beanName, clazz);
	}
	
}
