/*
 * Loads classes through an EncryptedClassLoader and calls a method picked by its name and by the
 * runtime types of the arguments. invokeClassMethod is the entry point: loadClass resolves the
 * class and caches it by name, and findMethod picks a declared method by case-insensitive name,
 * optional return type and argument compatibility. The method then runs on a fresh instance made
 * by the no-arg constructor. When a caller object is given, its bean properties are copied onto
 * that instance before the call and back afterwards. loadTemplate is separate and returns
 * TemplateDecryptor's result for a named template file.
 */
package org.jeecg.modules.chat2bi.web;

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
import org.jeecg.modules.crypto.loader.support.EncryptedClassLoader;
import org.jeecg.modules.crypto.loader.support.TemplateDecryptor;
import org.springframework.beans.BeanUtils;

/**
 * 对加密字节码反射调用方法、返回执行结果
 */
public class ReflectiveInvoker {
    private static final Log log = LogFactory.getLog(ReflectiveInvoker.class);

    /**
     * Keyed by class name alone, so the file name used on the first load of a class wins, and
     * later calls naming another file get the cached class.
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap();

    // 加载加密类时使用的密码文件名
    public static String getClassPassFileName(){
        return "d2cb2777102deb9b4122f13fcba521ae";
    }
    // 解密 ftl 模板时使用的密码文件名
    public static String getFtlPassFileName(){
        return "6a14341f1056fe2c93724de5369c005e";
    }

    public static String loadTemplate(String fileName) {
        // Passes the template file name and the fixed ftl value to TemplateDecryptor and returns
        // its result unchanged.
        return TemplateDecryptor.decrypt(fileName,getFtlPassFileName());
    }

    /**
     * One static loader serves every call, so all classes it returns share it as their defining
     * loader context.
     */
    private static final ClassLoader classLoader = new EncryptedClassLoader();

    /**
     *
     * @param fileName 加密类所在文件名
     * @param className 类全路径
     * @param methodName 方法名
     * @param returnType 返回类型
     * @param instance null or 变量对象
     * @param args 方法入参 多个
     *
     */
    public static Object invokeClassMethod(String fileName , String className
            , String methodName, Class<?> returnType,  Object instance, Object... args){
        Object result = null;
        try {
            Class clz = loadClass(fileName,className);
            // 2、找方法
            Method method = findMethod(clz,methodName,args,returnType);
            if (null == method){
                // Thrown inside the try so that the generic catch below logs it and wraps it in a
                // RuntimeException.
                throw new NoSuchMethodException(clz.getName() + "#" + methodName );
            }
            method.toString();
            // 3、执行方法
            if (null == instance) {
                // A new object is built through the no-arg constructor on every call, so no
                // instance state survives between calls unless it is carried by instance.
                result = method.invoke(clz.newInstance(), args);
            } else {
                // 在新实例上执行：先复制 instance 的属性过去，执行后再复制回来
                Object obj = clz.newInstance();
                // Spring's BeanUtils copies properties with matching names that have a getter on
                // the source and a setter on the target. Copying back afterwards lets the caller's
                // object see the changes the method made, and fields without accessors are not
                // carried either way.
                BeanUtils.copyProperties(instance, obj);
                result = method.invoke(obj, args);
                BeanUtils.copyProperties(obj, instance);
            }
        }catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the invoked method, so that it becomes the
            // logged error and the cause of the RuntimeException.
            Throwable t = e.getTargetException();
            log.error(t.getMessage(),t);
            throw new RuntimeException(t);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
        return result;
    }


    /**
     *  根据方法名（忽略大小写）、返回类型和参数查找声明的方法
     * @param clz
     * @param methodName
     * @param paramsTypes
     * @return 匹配的方法，找不到返回 null
     */
    private static Method findMethod(Class clz
            , String methodName
            , Object[] paramsTypes
            , Class<?> returnType){
        // A null varargs array, as from passing (Object[]) null, is treated as no arguments.
        if (null == paramsTypes) paramsTypes = new Object[0];
        Method[] methods = clz.getDeclaredMethods();
        final Object[] finalParamsTypes = paramsTypes;
        List collect = Arrays.stream(methods)
                .filter(x -> x.getName().equalsIgnoreCase(methodName))
                // 返回类型相同
                .filter(x -> null == returnType || x.getReturnType().equals(returnType))
                // 2、参数类型相同
                .filter (x -> {
                    Class[] methodParameterTypes = x.getParameterTypes();
                    if (finalParamsTypes.length == methodParameterTypes.length) {
                        boolean allEq = true;
                        for (int i = 0; i < finalParamsTypes.length; ++i) {
                            Class methodParameterType = methodParameterTypes[i];
                            Object paramsType = finalParamsTypes[i];
                            // The loose check accepts assignment in either direction, so an
                            // argument of type Object also matches a String parameter.
                            if (null != paramsType && !isTypeCompatible(paramsType.getClass(), methodParameterType)) { // 有一个不相同则断定两个方法不相等
                                allEq = false;
                                break;
                            }
                        }
                        return allEq;
                    }
                    return false;
                })
                .collect(Collectors.toList());
        if (!collect.isEmpty()) {
            List collectResult = new ArrayList<Method>();
            //在收集到的结果大于1的情况下，解决（String o） 和 (Map o)的问题
            if (collect.size() > 1){
                for (Method m :(List<Method>)collect){
                    boolean allEqNei = true;
                    for (int i = 0 ;i< finalParamsTypes.length;++i){
                        Class[] methodParameterTypes = m.getParameterTypes();
                        Class methodParameterType = methodParameterTypes[i];
                        Object paramsType = finalParamsTypes[i];
                        if (null != paramsType && !methodParameterType.equals(paramsType.getClass())) { // 有一个不相同则断定两个方法不相等
                            allEqNei = false;
                            break;
                        }

                    }
                    if (allEqNei) collectResult.add(m);
                }
            }
            Method method = null;
            if (collect.size() == 1) method = (Method)collect.get(0);
            else {
                if (collectResult.size() > 1){
                    // The count in the log is the size of the loose match list, not of the exact
                    // one.
                    log.error("\u3010\u8b66\u544a\u3011" + "\u53cd\u5c04\u5339\u914d\u65b9\u6cd5\u5f02\u5e38\uFF0C\u5339\u914d\u51fa\u591a\u4e2a! \u6570\u91cf = " + collect.size());
                }
                // With no exact match, the first loose match is used. getDeclaredMethods returns
                // methods in no set order, so the pick among ties can vary.
                method = (Method)(collectResult.isEmpty() ? collect.get(0) : collectResult.get(0));
            }
            // getDeclaredMethods also returns private and protected methods, which need
            // setAccessible before invoke; inherited methods are never found.
            if (!Modifier.isPublic(method.getModifiers())) {
                method.setAccessible(true);
            }
            return method;
        }
        return null;
    }

    private static Class loadClass(String fileName,String className) throws ClassNotFoundException {
        Class clz;
        if (classCache.containsKey(className)) {
            clz = classCache.get(className);
        } else {
            // The loader gets one composite name: the class name, the file name and
            // getClassPassFileName() joined by "@!@".
            clz = classLoader.loadClass(className + "@!@" + fileName + "@!@" + getClassPassFileName());
            classCache.put(className, clz);
        }
        return clz;
    }

    /**
     * 判断方法入参类型是否兼容
     * @param inType   参数的类型
     * @param localType 调用方法的入参的类型
     * @return 匹配为true  不匹配为false
     */
    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        // Arguments arrive boxed, so an int argument shows up as Integer. Against an int
        // parameter, both sides map to Integer in toWrapperType and match.
        if (inType.equals(localType)){
            return true;
        } else {
            if (inType.isPrimitive() || localType.isPrimitive()) {
                //入参是原始类型 比较装饰器类型
                return toWrapperType(inType).equals(toWrapperType(localType));
            } else {
                return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
            }
        }
    }

    /**
     * 将 Class转为 包装类型
     * （基本类型、引用类型 ） 返回原类型
     * @param type
     * @return
     */
    private static Class<?> toWrapperType(Class<?> type){
        // void and every reference type are returned as they are.
        if (type == int.class)     	 return Integer.class;
        if (type == char.class)      return Character.class;
        if (type == boolean.class)   return Boolean.class;
        if (type == float.class)     return Float.class;
        if (type == double.class)    return Double.class;
        if (type == long.class)      return Long.class;
        if (type == byte.class)      return Byte.class;
        if (type == short.class)     return Short.class;
        return type;
    }

}
