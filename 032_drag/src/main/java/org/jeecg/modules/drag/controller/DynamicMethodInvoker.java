/*
 * Loads classes through a PassClassLoader and invokes one of their methods by name using
 * reflection. invokeMethod is the entry point: loadClass fetches or caches the class, then
 * findMethod picks a declared method by case-insensitive name, optional return type and argument
 * compatibility. The call runs on a fresh instance whose bean properties can be copied from, and
 * back to, a caller's object. Loaded classes stay in a static map shared by all callers, and this
 * class never evicts them.
 */
package org.jeecg.modules.drag.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.secure.loader.core.FileNameResolver;
import org.jeecg.modules.secure.loader.core.PassClassLoader;
import org.springframework.beans.BeanUtils;

public class DynamicMethodInvoker {
    private static final Log log = LogFactory.getLog(DynamicMethodInvoker.class);
    /**
     * Keyed by class name alone, so once a class is cached, later calls that pass a different
     * fileName for the same className get the cached class.
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    private static final ClassLoader classLoader = new PassClassLoader();

    /**
     * Supplies the third part of the compound name that loadClass hands to the class loader.
     */
    public static String getClassPassFileName() {
        return "d074ce7cc238b23b5fc21cfc7e5cfcd6";
    }

    public static String getFtlPassFileName() {
        return "3fe87e00346322ac246600c2bc053417";
    }

    /**
     * Delegates to FileNameResolver, passing the value of getFtlPassFileName as the second
     * argument.
     */
    public static String resolveFileName(String fileName) {
        return FileNameResolver.resolve(fileName, getFtlPassFileName());
    }

    /**
     * Every failure, including a missing method, is logged and rethrown as an unchecked
     * RuntimeException; when the invoked method itself throws, that exception is wrapped instead
     * of the reflection wrapper.
     */
    public static Object invokeMethod(String fileName, String className, String methodName, Class<?> returnType, Object instance, Object... args) {
        Object result = null;

        try {
            Class clz = loadClass(fileName, className);
            Method method = findMethod(clz, methodName, args, returnType);
            if (null == method) {
                throw new NoSuchMethodException(clz.getName() + "#" + methodName);
            }

            method.toString();
            // With no instance, the method runs on a new object built by the no-argument
            // constructor, so the loaded class needs one.
            if (null == instance) {
                result = method.invoke(clz.newInstance(), args);
            } else {
                // copy the caller's state into a fresh instance and back after the call
                Object obj = clz.newInstance();
                // Spring BeanUtils matches properties by name and type. Copying back afterwards
                // means the caller's object reflects any state the method changed on the copy.
                BeanUtils.copyProperties(instance, obj);
                result = method.invoke(obj, args);
                BeanUtils.copyProperties(obj, instance);
            }

            return result;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            log.error(t.getMessage(), t);
            throw new RuntimeException(t);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private static Method findMethod(Class clz, String methodName, Object[] paramsTypes, Class<?> returnType) {
        // A null argument array is treated as a call with no arguments.
        if (null == paramsTypes) {
            paramsTypes = new Object[0];
        }

        // getDeclaredMethods covers only methods declared on the class itself, so inherited
        // methods are never candidates.
        Method[] methods = clz.getDeclaredMethods();
        Object[] finalParamsTypes = paramsTypes;
        List collect = (List) Arrays.stream(methods).filter((candidate) -> {
            return candidate.getName().equalsIgnoreCase(methodName);
        }).filter((candidate) -> {
            return null == returnType || candidate.getReturnType().equals(returnType);
        }).filter((candidate) -> {
            Class[] candidateParameterTypes = candidate.getParameterTypes();
            if (finalParamsTypes.length == candidateParameterTypes.length) {
                boolean allEq = true;

                for (int index = 0; index < finalParamsTypes.length; ++index) {
                    Class parameterType = candidateParameterTypes[index];
                    Object paramType = finalParamsTypes[index];
                    // A null argument matches any parameter type; otherwise the argument's runtime
                    // class must pass isTypeCompatible. For example, an Integer argument matches
                    // an int parameter through toWrapperType, and a String argument matches an
                    // Object parameter through assignability.
                    if (null != paramType && !isTypeCompatible(paramType.getClass(), parameterType)) {
                        allEq = false;
                        break;
                    }
                }

                return allEq;
            } else {
                return false;
            }
        }).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            // with several candidates, keep only those whose parameter types match exactly
            List collectResult = new ArrayList();
            if (collect.size() > 1) {
                Iterator iterator = collect.iterator();

                while (iterator.hasNext()) {
                    Method method = (Method) iterator.next();
                    boolean allEqNei = true;

                    for (int i = 0; i < finalParamsTypes.length; ++i) {
                        Class[] methodParameterTypes = method.getParameterTypes();
                        Class methodParameterType = methodParameterTypes[i];
                        Object paramsType = finalParamsTypes[i];
                        // Exact means the runtime class equals the declared type, so an Integer
                        // argument passes for an Integer parameter but not for int; null arguments
                        // still match.
                        if (null != paramsType && !methodParameterType.equals(paramsType.getClass())) {
                            allEqNei = false;
                            break;
                        }
                    }

                    if (allEqNei) {
                        collectResult.add(method);
                    }
                }
            }

            Method method;
            // A single loose match is used directly. Otherwise the first exact match is taken, or
            // the first loose match when there is no exact one. The order comes from
            // getDeclaredMethods, which returns methods in no particular order.
            if (collect.size() == 1) {
                method = (Method) collect.get(0);
            } else {
                if (collectResult.size() > 1) {
                    log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + collect.size());
                }

                method = (Method) (collectResult.isEmpty() ? collect.get(0) : collectResult.get(0));
            }

            // Non-public methods are made accessible so that invoke does not fail with an access
            // error.
            if (!Modifier.isPublic(method.getModifiers())) {
                method.setAccessible(true);
            }

            return method;
        } else {
            return null;
        }
    }

    private static Class loadClass(String fileName, String className) throws ClassNotFoundException {
        Class clz;
        if (classCache.containsKey(className)) {
            clz = (Class) classCache.get(className);
        } else {
            // The loader receives a compound string, not a plain class name: className, fileName
            // and the class pass name joined by "@!@". For example, className "A" and fileName "f"
            // give "A@!@f@!@" followed by the pass name.
            clz = classLoader.loadClass(className + "@!@" + fileName + "@!@" + getClassPassFileName());
            classCache.put(className, clz);
        }

        return clz;
    }

    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        if (inType.equals(localType)) {
            return true;
        } else {
            // Two reference types match when either is assignable from the other.
            if (!inType.isPrimitive() && !localType.isPrimitive()) {
                return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
            } else {
                // When either side is primitive, both are mapped to wrapper classes and compared,
                // so int matches Integer while int and Long do not match.
                return toWrapperType(inType).equals(toWrapperType(localType));
            }
        }
    }

    /**
     * Maps the eight primitive types to their wrapper classes; any other class, void included,
     * comes back unchanged.
     */
    private static Class<?> toWrapperType(Class<?> type) {
        if (type == Integer.TYPE) {
            return Integer.class;
        } else if (type == Character.TYPE) {
            return Character.class;
        } else if (type == Boolean.TYPE) {
            return Boolean.class;
        } else if (type == Float.TYPE) {
            return Float.class;
        } else if (type == Double.TYPE) {
            return Double.class;
        } else if (type == Long.TYPE) {
            return Long.class;
        } else if (type == Byte.TYPE) {
            return Byte.class;
        } else {
            return type == Short.TYPE ? Short.class : type;
        }
    }
}
