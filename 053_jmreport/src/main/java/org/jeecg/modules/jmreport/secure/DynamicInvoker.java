/*
 * Loads a class through one shared EncryptedClassLoader and calls a public method on a new
 * instance. invokeMethod joins className and fileName with the "@!@" separator the loader parses,
 * and findMatchingMethod picks the method. Any failure is logged and rethrown wrapped in
 * RuntimeException.
 */
package org.jeecg.modules.jmreport.secure;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.jmreport.classloader.EncryptedClassLoader;

public class DynamicInvoker {
    private static final Log log = LogFactory.getLog(DynamicInvoker.class);
    /**
     * Held for the singleton's life, so a class defined once is found again by this loader on
     * later calls.
     */
    private final ClassLoader classLoader = new EncryptedClassLoader();

    private DynamicInvoker() {
    }

    private static final DynamicInvoker INSTANCE = new DynamicInvoker();

    public static DynamicInvoker getInstance() {
        return INSTANCE;
    }

    public Object invokeMethod(String fileName, String className, String methodName, Object ... args) {
        Object result = null;
        try {
            Class clz = classLoader.loadClass(className + "@!@" +fileName);
            Method method = findMatchingMethod(clz, methodName, args);
            if(null == method) {
                throw new NoSuchMethodException(className+"."+methodName);
            }
            // The class needs an accessible no-arg constructor, and each call makes a new
            // instance.
            return method.invoke(clz.newInstance(), args);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Method findMatchingMethod(Class clz, String methodName, Object[] paramsTypes) {
        Method[] methods = clz.getMethods();
        // Names match ignoring case, so "Run" and "run" count as the same method.
        List collect = Arrays.stream(methods).filter(method -> method.getName().equalsIgnoreCase(methodName))
                .filter(method -> {
                    Class[] parameterTypes = method.getParameterTypes();
                    if( paramsTypes.length == parameterTypes.length){
                        boolean allEq = true;
                        for (int i = 0; i < paramsTypes.length; i++) {
                            Class parameterType = parameterTypes[i];
                            // Compares against each argument's runtime class, so every argument
                            // must be non-null and each parameter type must accept that class,
                            // such as Object for a String.
                            if(!parameterType.isAssignableFrom(paramsTypes[i].getClass())){
                                allEq = false;
                                break;
                            }
                        }
                        return allEq;
                    }
                    return false;
                }).collect(Collectors.toList());
        if(!collect.isEmpty()){
            // With several matches the first in getMethods order wins, and that order is
            // unspecified.
            return (Method) collect.get(0);
        }
        return null;
    }
}
