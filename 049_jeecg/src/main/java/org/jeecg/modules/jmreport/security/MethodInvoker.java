/*
 * Singleton that calls a method on a class loaded through EncryptedClassLoader. invokeMethod joins
 * the class name and resource path with the loader's "@!@" separator, picks a public method by
 * name and argument types, and invokes it on a new instance made with the no-arg constructor.
 * Every failure is logged and rethrown wrapped in a RuntimeException.
 */
package org.jeecg.modules.jmreport.security;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.jmreport.loader.EncryptedClassLoader;

/**
 * 用于处理方法调用
 **/
public class MethodInvoker {

    private static final Log LOG = LogFactory.getLog(MethodInvoker.class);

    /**
     * One loader serves all calls, so a class defined on an earlier call is found again through
     * findLoadedClass.
     */
    private final ClassLoader classLoader;

    private MethodInvoker(){
        this.classLoader = new EncryptedClassLoader();
    }

    private final static MethodInvoker INSTANCE = new MethodInvoker();

    public static MethodInvoker getInstance() {
        return INSTANCE;
    }

    public Object invokeMethod(String methodPath, String className, String methodName, Object... param){

        Object result = null;

        try {

            Class<?> clazz = classLoader.loadClass(className + "@!@" + methodPath);

            Method method = findMethod(clazz, methodName, param);

            if(null == method) {
                throw new NoSuchMethodException(className + "." + methodName);
            }

            // A new instance is created on each call, so the target class needs an accessible
            // no-arg constructor and keeps no state between calls.
            result = method.invoke(clazz.newInstance(),param);

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return result;
    }

    private Method findMethod(Class<?> clazz, String methodName, Object[] param) {
        // Names match ignoring case; when several methods accept the arguments, the first in
        // getMethods order wins, and that order is not specified.
        List<Method> matchedMethodList = Arrays.stream(clazz.getMethods())
                .filter(method -> method.getName().equalsIgnoreCase(methodName))
                .filter(method -> {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (param.length != parameterTypes.length) {
                        return false;
                    }
                    boolean isAssignable = true;
                    for (int i = 0; i < param.length; i++) {
                        // Each argument's runtime class must be assignable to the declared
                        // parameter type.
                        isAssignable = parameterTypes[i].isAssignableFrom(param[i].getClass());
                        if (!isAssignable) {
                            break;
                        }
                    }
                    return isAssignable;
                }).collect(Collectors.toList());

        return !matchedMethodList.isEmpty() ? matchedMethodList.get(0) : null;
    }
}
