/*
 * Loads classes through EncryptClassLoader and calls a named method by reflection. invokeMethod
 * gets the class from loadClass, which caches it by class name. It then asks findMethod for a
 * declared method matched by case-insensitive name, optional return type and argument
 * compatibility. The class is instantiated through its no-arg constructor for each call. When
 * paramsObj is given, its properties are copied into the instance before the call and back out
 * after it. Failures are rethrown as RuntimeException, with an InvocationTargetException unwrapped
 * to its cause first.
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
import org.jeecg.modules.crypto.loader.support.EncryptClassLoader;
import org.jeecg.modules.crypto.loader.support.EncryptFileUtil;
import org.springframework.beans.BeanUtils;

/**
 * 通过自定义类加载器加载类并反射调用其方法
 *
 */
public class DynamicInvoker {
    private static final Log commonsLog = LogFactory.getLog(DynamicInvoker.class);
    //================================ class缓存 ================================
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    //类加载器
    private static final ClassLoader classLoader = new EncryptClassLoader();

    /**
     * Fixed value appended to the composite name that loadClass hands to the loader.
     */
    public static String getClassPassFileName() {
        return "d074ce7cc238b23b5fc21cfc7e5cfcd6";//类装载密码--勿动
    }
    /**
     * Fixed value that buildFtlFileName passes to EncryptFileUtil with each template file name.
     */
    public static String getFtlPassFileName() {
        return "3fe87e00346322ac246600c2bc053417";//模板解密文件密码--勿动
    }
    public static String buildFtlFileName(String fileName) {
        return EncryptFileUtil.buildFileName(fileName, getFtlPassFileName());
    }


    /**
     * 加载指定类并反射调用其方法
     *  <li>逻辑如果爆发异常,中断执行并将异常抛出,用户根据需要进行捕获处理
     *
     * @param fileName       文件路径
     * @param className      类名称
     * @param methodName     方法名称
     * @param returnType     返回类型
     * @param paramsObj      转换用对象
     * @param parameters     该方法的传入参数
     * @return 返回该方法执行结果
     * @throws RuntimeException 方法执行异常，直接抛错与外层处理
     */
    public static Object invokeMethod(String fileName, String className, String methodName, Class<?> returnType,
                                      Object paramsObj, Object... parameters) {
        Object result = null;
        try {
            //加载类
            Class clz = loadClass(fileName, className);
            //查找匹配的方法
            Method method = findMethod(clz, methodName, parameters, returnType);
            // No matching method is reported as NoSuchMethodException, which the generic catch
            // wraps in RuntimeException.
            if (null == method) {
                throw new NoSuchMethodException(clz.getName() + "#" + methodName);
            }
            String printMethodName = method.toString();
            //[根据需要]是否装载外部传入参数封装对象
            if(null == paramsObj) {
                // Each call builds a fresh instance, so the loaded class needs an accessible
                // no-arg constructor.
                result = method.invoke(clz.newInstance(), parameters);
            }else {
                // Matching bean properties move in before the call and back out after it, so the
                // caller sees changes made by the method on paramsObj.
                Object obj = clz.newInstance();
                //将用户外部对象传递进入自定义类对象内
                BeanUtils.copyProperties(paramsObj, obj);
                //方法调用
                result = method.invoke(obj, parameters);
                //将用户内部对象覆盖用户外部对象 (若用户希望使用类对象方式，则可以接受该返回对象)
                BeanUtils.copyProperties(obj, paramsObj);
            }
            return result;
        } catch (InvocationTargetException e) {
            //动态执行异常自动提取出原始异常，直接抛出
            Throwable t = e.getTargetException();
            commonsLog.error(t.getMessage(), t);
            // The target exception is unwrapped so callers see the method's own failure as the
            // cause.
            throw new RuntimeException(t);
        } catch (Exception e) {
            commonsLog.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 查找方法名称
     *
     * @param clz
     * @param methodName
     * @param paramsTypes
     * @param returnType
     * @return
     */
    private static Method findMethod(Class clz, String methodName, Object[] paramsTypes, Class<?> returnType) {
        if (null == paramsTypes) {
            // A null argument array is treated as a zero-argument call.
            paramsTypes = new Object[]{};
        }
        Method[] methods = clz.getDeclaredMethods();
        //按照方法名称过滤-按照返回类型过滤
        Object[] finalParamsTypes = paramsTypes;
        // Names match ignoring case, e.g. "GetData" finds getData; a null returnType skips the
        // return check, otherwise the return type must be equal, not a subtype.
        List<Method> collect = Arrays.stream(methods)
                .filter(m -> m.getName().equalsIgnoreCase(methodName))
                .filter(m -> null == returnType || m.getReturnType().equals(returnType))
                .filter(m -> {
                    //按照方法的入参参数类型确定
                    Class[] methodParameterTypes = m.getParameterTypes();
                    //参数配置类型一致
                    if (finalParamsTypes.length == methodParameterTypes.length) {
                        //参数是否对应一致
                        boolean allEq = true;
                        for (int i = 0; i < finalParamsTypes.length; i++) {
                            Class methodParameterType = methodParameterTypes[i];
                            Object paramsType = finalParamsTypes[i];
                            //外部调用参数类型最大范围
                            if (null != paramsType && !isTypeCompatible(paramsType.getClass(), methodParameterType)) {
                                allEq = false;
                                break;
                            }
                        }
                        return allEq;
                    }
                    return false;
                }).collect(Collectors.toList());

        //精准找到该方法
        if (!collect.isEmpty()) {
            //按参数类型精确匹配
            List<Method> collectResult = new ArrayList<>();
            //需要排查
            if(collect.size() > 1) {
                // With several candidates, a second pass keeps those whose parameter types equal
                // the argument classes exactly; e.g. an Integer argument fits both foo(Integer)
                // and foo(Number), and only foo(Integer) survives.
                for (Method method : collect) {
                    //按照方法的入参参数类型确定
                    boolean allEqNei = true;
                    for (int i = 0; i < finalParamsTypes.length; i++) {
                        Class[] methodParameterTypes = method.getParameterTypes();
                        Class methodParameterType = methodParameterTypes[i];
                        Object paramsType = finalParamsTypes[i];
                        //外部调用参数类型最大范围
                        if (null != paramsType && !methodParameterType.equals(paramsType.getClass())) {
                            allEqNei = false;
                            break;
                        }
                    }
                    if(allEqNei) {
                        collectResult.add(method);
                    }
                }
            }
            Method method = null;
            if(collect.size() == 1) {
                method = collect.get(0);
            }
            //多个方法说明兼容类型对得上
            else {
                //为方便排查问题，同时多组多精准匹配的方法，打印日志
                if(collectResult.size() > 1) {
                    commonsLog.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + collect.size());
                }
                //无论几个都自动选择第一个
                method = collectResult.isEmpty() ? collect.get(0) : collectResult.get(0);
            }
            //现修改可以执行非public方法
            if(!Modifier.isPublic(method.getModifiers())) {
                // Non-public methods are made accessible so invoke does not throw
                // IllegalAccessException.
                method.setAccessible(true);
            }
            return method;
        }
        return null;
    }

    /**
     * 方法加载
     *
     * @param fileName
     * @param className
     * @return
     * @throws ClassNotFoundException
     */
    private static Class loadClass(String fileName, String className) throws ClassNotFoundException {
        Class clz = null;
        if (classCache.containsKey(className)) {
            clz = classCache.get(className);
        } else {
            //使用指定类加载器加载class
            clz = classLoader.loadClass(className + "@!@" + fileName + "@!@" + getClassPassFileName());
            classCache.put(className, clz);
        }
        return clz;
    }


    /**
     * 兼容类型判断，解决调用外部对象 只能使用回调对象类型强制指定
     *
     * @param inType
     * @param localType
     * @return
     */
    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        //==================类型对比配置信息以内调用类型尺寸为基准==================
        // 避免 外部调用对象类型最小化、内部可接受类型较大、导致比对检查失败
        // Step 1: 如果 inType 可以被 localType 赋值
        // Step 2: 如果 localType 可以被 inType 赋值 (兼容场景：如子类匹配父类回调类型)
        if (inType.equals(localType)) {
            return true;
        }
        // 如果是基本类型和包装类的匹配
        if (inType.isPrimitive() || localType.isPrimitive()) {
            // Primitives are compared by wrapper: an Integer argument matches an int parameter,
            // while a Long argument does not.
            return toWrapperType(inType).equals(toWrapperType(localType));
        }
        return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
    }

    // 基本类型转换为对应的包装类型
    private static Class<?> toWrapperType(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == char.class) return Character.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        // void and reference types come back unchanged.
        return type;
    }
}
