/*
 * Calls a method by name on a class obtained through TemplateClassLoader, choosing among overloads
 * by argument types. invokeMethod loads the class, which is cached per package key, picks a
 * declared method with findMethod, creates a fresh instance through its no-argument constructor
 * and invokes it. When a source object is given, its properties are copied onto the new instance
 * before the call and copied back afterwards, so the source sees the changes. Any failure,
 * including one thrown inside the called method, is logged and rethrown as a RuntimeException.
 */
package org.jeecg.modules.online.low.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.template.core.loader.TemplateClassLoader;
import org.jeecg.modules.online.low.template.TemplateLoader;
import org.springframework.beans.BeanUtils;

public class ClassMethodInvoker {

    private static final Log LOG = LogFactory.getLog(ClassMethodInvoker.class);

    /**
     * Keyed by packageKey alone; the clazz argument only affects the first load for a given key.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();

    private static final ClassLoader CLASS_LOADER = new TemplateClassLoader();

    /**
     * Fixed name used as the third segment of the name handed to the class loader.
     */
    public static String getClassPassFileName() {
        return "e40e329509c251b863c37890926ba980";
    }

    public static String getFtlPassFileName() {
        return "ce28572026419c537d884c7a09f26535" ;
    }

    /**
     * Passes the text and the fixed ftl name to TemplateLoader.render and returns what it renders.
     */
    public static String decryptString(String ciphertext) {
        return TemplateLoader.render(ciphertext, getFtlPassFileName());
    }

    public static Object invokeMethod(String clazz, String packageKey,
            String method, Class<?> returnClazz, Object source, Object... args) {
        Object result = null;
        Method m = null;
        try {
            Class tarClass = loadTargetClass(clazz, packageKey);
            Method targetMethod = findMethod(tarClass, method, args, returnClazz);
            if (null == targetMethod) {
                // Reached when no declared method passes the name, return type and argument
                // filters; the catch below wraps it in a RuntimeException.
                throw new NoSuchMethodException(tarClass.getName() + "#" + method);
            }

            m = targetMethod;
            m.toString();

            if (null == source) {
                // newInstance needs an accessible no-argument constructor; args go to the method,
                // not the constructor.
                result = m.invoke(tarClass.newInstance(), args);
            } else {
                Object obj = tarClass.newInstance();
                BeanUtils.copyProperties(source, obj);
                result = m.invoke(obj, args);
                // Copying back after the call lets changes the method made to the instance reach
                // the caller's source object; this step is skipped if invoke throws.
                BeanUtils.copyProperties(obj, source);
            }
        } catch (InvocationTargetException e) {
            // Unwrapping means the log and the rethrown exception carry the method's own error,
            // not the reflection wrapper.
            Throwable t = e.getTargetException();
            LOG.error(t.getMessage(), t);
            throw new RuntimeException(t);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * 根据方法名、返回类型和参数列表获取目标方法
     */
    private static Method findMethod(Class clazz, String method, Object[] args, Class<?> returnClazz) {
        // A null args array is treated as no arguments, so only zero-parameter methods can match.
        if (null == args) {
            args = new Object[0];
        }
        final Object[] _args = args;
        // 考虑到重载的问题，所以这里需要手动选个最合适的方法
        List<Method> matchedMethods = Arrays.stream(clazz.getDeclaredMethods())
                .filter(m -> m.getName().equalsIgnoreCase(method)) // 方法名一致(忽略大小写)
                .filter(m -> null == returnClazz || m.getReturnType().equals(returnClazz))
                .filter(m -> {
                    Class<?>[] parameterTypes = m.getParameterTypes();
                    if (_args.length == parameterTypes.length) {
                        for (int i = 0; i < _args.length; i++) {
                            Class<?> parameterType = parameterTypes[i];
                            Object o = _args[i];
                            // A null argument fits any parameter type, so nulls never narrow the
                            // choice.
                            if (null == o) {
                                continue;
                            }

                            if (!isTypeMatch(o.getClass(), parameterType)) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
        if (!matchedMethods.isEmpty()) {
            List<Method> sameArgMethods = new ArrayList<>();
            // 如果找到了多于1个的方法，再次校验参数，而不是简单兼容
            if (matchedMethods.size() > 1) {
                for (Method m : matchedMethods) {
                    boolean sam = true;
                    for (int i1 = 0; i1 < _args.length; i1++) {
                        Class<?> parameterType = m.getParameterTypes()[i1];
                        Object o = _args[i1];
                        if (null != o && !parameterType.equals(o.getClass())) {
                            sam = false;
                            break;
                        }
                    }
                    if (sam) {
                        sameArgMethods.add(m);
                    }
                }
            }

            Method target = null;
            if (matchedMethods.size() == 1) {
                target = matchedMethods.get(0);
            } else {
                if (sameArgMethods.size() > 1) {
                    LOG.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + matchedMethods.size());
                }
                // With no exact match, the first loose match is used; getDeclaredMethods returns
                // methods in no particular order, so which one wins is not fixed.
                target = sameArgMethods.isEmpty() ? matchedMethods.get(0) : sameArgMethods.get(0);
            }

            if (!Modifier.isPublic(target.getModifiers())) {
                // Non-public methods are made accessible so that invoke does not throw
                // IllegalAccessException.
                target.setAccessible(true);
            }
            return target;
        } else {
            return null;
        }
    }

    private static Class loadTargetClass(String clazz, String packageKey) throws ClassNotFoundException {
        Class aClass;
        if (CLASS_CACHE.containsKey(packageKey)) {
            aClass = CLASS_CACHE.get(packageKey);
        } else {
            // The loader receives packageKey, clazz and the fixed file name joined by "@!@".
            aClass = CLASS_LOADER.loadClass(packageKey + "@!@" + clazz + "@!@" + getClassPassFileName());
            CLASS_CACHE.put(packageKey, aClass);
        }
        return aClass;
    }

    private static boolean isTypeMatch(Class<?> actual, Class<?> expect) {
        if (actual.equals(expect)) { // 简单equals即可
            return true;
        } else if (!actual.isPrimitive() && !expect.isPrimitive()) {
            // Checks both directions, so an Object argument matches a String parameter just as a
            // String argument matches an Object parameter.
            return actual.isAssignableFrom(expect) || expect.isAssignableFrom(actual);
        } else {
            // 包装一下，替换后比较
            Class<?> a = wrapPrimitive(actual);
            Class<?> b = wrapPrimitive(expect);
            return a.equals(b);
        }
    }

    private static Class<?> wrapPrimitive(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == char.class) {
            return Character.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        } else if (primitive == float.class) {
            return Float.class;
        } else if (primitive == double.class) {
            return Double.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == byte.class) {
            return Byte.class;
        } else if (primitive == short.class) {
            return Short.class;
        } else {
            // Non-primitive classes and void come back unchanged.
            return primitive;
        }
    }

}
