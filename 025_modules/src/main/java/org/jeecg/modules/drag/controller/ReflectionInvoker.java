/*
 * Loads classes through EncryptedClassLoader and calls their methods by reflection. invoke gets
 * the class from loadClass, which caches it per class name, then picks a method with findMethod by
 * name, return type and argument compatibility. It creates a fresh instance with the no-arg
 * constructor and, when fields is given, copies bean properties into the instance before the call
 * and back out after it. readFtlTemplate passes a template path to EncryptedTemplateLoader with a
 * fixed key-resource name. Every failure is logged and rethrown as a RuntimeException, with the
 * invoked method's own exception unwrapped first.
 */
package org.jeecg.modules.drag.controller;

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
import org.jeecg.modules.template.crypto.EncryptedClassLoader;
import org.jeecg.modules.template.crypto.EncryptedTemplateLoader;
import org.springframework.beans.BeanUtils;

public class ReflectionInvoker {

    private static final Log log = LogFactory.getLog(ReflectionInvoker.class);

    /**
     * The cache is keyed by class name only, without the password. After the first successful
     * load, later calls get the cached class whatever password they pass.
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    /**
     * One loader instance is shared by all calls.
     */
    private static final ClassLoader classLoader = new EncryptedClassLoader();

    /**
     * This resource name is packed into the name handed to the class loader in loadClass.
     */
    public static String getClassPassFileName(){
        return "d074ce7cc238b23b5fc21cfc7e5cfcd6";
    }

    /**
     * This name is used as the key-resource argument of EncryptedTemplateLoader.readTemplate.
     */
    public static String getFtlPassFileName(){
        return "3fe87e00346322ac246600c2bc053417";
    }

    /**
     *
     * @param password   加载类时使用的密码
     * @param className  类路径（全路径）
     * @param methodName 方法名称
     * @param returnType 方法返回类型，为空时不限制
     * @param fields 拷贝到实例中的属性对象，调用后回写
     * @param args 方法参数
     * @return 方法返回值
     */
    public static Object invoke(String password, String className, String methodName, Class<?> returnType, Object fields, Object... args) {
        Object data = null;
        try {
            Class clazz = loadClass(password, className);
            Method targetMethod = findMethod(clazz, methodName, args, returnType);
            if (null == targetMethod) {
                throw new NoSuchMethodException(clazz.getName() + "#" + methodName);
            }

            String methodSign = targetMethod.toString();

            // 2. 调用方法 并 将修改结果返回
            if (null == fields) {
                // A new instance is created on every call, so the target class needs an accessible
                // no-arg constructor, and no state survives between invocations.
                data = targetMethod.invoke(clazz.newInstance(), args);
            } else {
                // 传递数据（属性拷贝）
                Object instance = clazz.newInstance();
                // Matching bean properties are copied into the instance before the call. The
                // second copy writes the instance's properties back into fields, so the caller
                // sees any changes the method made.
                BeanUtils.copyProperties(fields, instance);

                data = targetMethod.invoke(instance, args);

                // 修改后的数据回传更新
                BeanUtils.copyProperties(instance, fields);
            }

        } catch (InvocationTargetException e) {
            // The reflection wrapper is unwrapped, so both the log and the RuntimeException carry
            // the invoked method's own exception.
            Throwable te = e.getTargetException();
            log.error(te.getMessage(), te);
            throw new RuntimeException(te);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return data;
    }

    /**
     * Only methods declared on the class itself are considered, not inherited ones, and names are
     * compared case-insensitively. Null args are treated as no arguments, and a null element
     * matches any parameter type, including primitives.
     */
    private static Method findMethod(Class aClass, String name, Object[] args, Class<?> returnType) {
        if (null == args) {
            args = new Object[0];
        }
        Object[] finalArgs = args;
        List<Method> methods = Arrays.stream(aClass.getDeclaredMethods())
                .filter(method -> method.getName().equalsIgnoreCase(name))
                .filter(method -> null == returnType || method.getReturnType().equals(returnType))
                .filter(method -> {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (finalArgs.length != parameterTypes.length) {
                        return false;
                    }
                    boolean can = true;
                    for (int i = 0; i < finalArgs.length; i++) {
                        Class<?> dstType = parameterTypes[i];
                        Object orgValue = finalArgs[i];
                        // Compatibility is checked against the runtime class of each non-null
                        // argument. For example, the argument "x" passes for a String or
                        // CharSequence parameter but fails for an int parameter.
                        if (null != orgValue && !isCompatible(orgValue.getClass(), dstType)) {
                            can = false;
                            break;
                        }
                    }
                    return can;
                }).collect(Collectors.toList());


        if (!methods.isEmpty()) {
            List<Method> perfect = new ArrayList<>();
            // When more than one candidate survives, the exact matches are collected: methods
            // whose parameter classes equal each non-null argument's class. For example, with "x"
            // as the argument, foo(String) is an exact match and foo(Object) is not.
            if (methods.size() > 1) {
                for (Method method : methods) {
                    boolean all_same = true;
                    for (int i = 0; i < finalArgs.length; i++) {
                        Class<?> paramType = method.getParameterTypes()[i];
                        Object argValue = finalArgs[i];
                        if (null != argValue) {
                            if (!paramType.equals(argValue.getClass())) {
                                all_same = false;
                                break;
                            }
                        }
                    }
                    if (all_same) {
                        perfect.add(method);
                    }
                }
            }

            Method func = null;
            if (methods.size() == 1) {
                func = methods.get(0);
            } else {
                if (perfect.size() > 1) {
                    // The warning logs the count of compatible candidates, and selection still
                    // goes on with the first one.
                    log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + methods.size());
                }
                // The first exact match is preferred. With no exact match, the first compatible
                // method is taken, and getDeclaredMethods returns methods in no particular order.
                func = perfect.isEmpty() ? methods.get(0) : perfect.get(0);
            }

            int modifiers = func.getModifiers();
            if (!Modifier.isPublic(modifiers)) {
                // Non-public methods are made accessible so that private or protected targets can
                // still be invoked.
                func.setAccessible(true);
            }
            return func;
        }

        return null;
    }

    /**
     * A cache hit skips the loader entirely. On a miss, the loader receives the class name,
     * password and key-resource name joined by "@!@" into a single name, and the result is cached
     * under the plain class name.
     */
    private static Class loadClass(String password, String className) throws ClassNotFoundException {
        Class clazz = null;
        if (classCache.containsKey(className)) {
            clazz = classCache.get(className);
        } else {
            // 读取需要解析的类
            String name = className + "@!@" + password + "@!@" + getClassPassFileName();
            clazz = classLoader.loadClass(name);
            classCache.put(className, clazz);
        }
        return clazz;
    }

    /**
     * Two reference types are compatible when either is assignable to the other, so an argument of
     * a supertype is also accepted; for example, a Number argument passes for an Integer
     * parameter. Argument classes come from getClass and so are never primitive; for a primitive
     * parameter, both sides are compared as wrappers, so an Integer argument matches int.
     */
    private static boolean isCompatible(Class argType, Class signatureType) {
        if (argType.equals(signatureType)) {
            return true;
        }
        if (!argType.isPrimitive() && !signatureType.isPrimitive()) {
            return argType.isAssignableFrom(signatureType) || signatureType.isAssignableFrom(argType);
        }
        return wrapPrimitive(argType).equals(wrapPrimitive(signatureType));
    }

    private static Class<?> wrapPrimitive(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == char.class) {
            return Character.class;
        }
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == float.class) {
            return Float.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == byte.class) {
            return Byte.class;
        }
        if (primitive == short.class) {
            return Short.class;
        }
        // Non-primitive classes, and void, are returned unchanged.
        return primitive;
    }

    public static String readFtlTemplate(String path) {
        return EncryptedTemplateLoader.readTemplate(path, getFtlPassFileName());
    }
}
