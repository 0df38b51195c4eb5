/*
 * Calls methods on classes supplied by a custom class loader, choosing the target method at run
 * time by name, return type and argument types. invoke loads and caches the class, finds a
 * matching declared method and builds a fresh instance for each call. When a caller object is
 * given, its bean properties are copied into that instance before the call and back afterwards.
 * Target and other exceptions are logged and rethrown wrapped in RuntimeException. readTemplate
 * passes a file name and a fixed key name to the template codec.
 */
package org.jeecg.modules.chat2bi.controller;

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
import org.jeecg.modules.secure.template.loader.TemplateClassLoader;
import org.jeecg.modules.secure.template.loader.TemplateCodec;
import org.springframework.beans.BeanUtils;

public class ReflectBridge {
    private static final Log log = LogFactory.getLog(ReflectBridge.class);

    /**
     * Keyed by class name only, so a later request for the same name with a different file name
     * gets the first cached class.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();

    /**
     * One loader is shared by all calls. Class names reach it joined with the file name and key
     * name by @!@.
     */
    private static final ClassLoader templateLoader = new TemplateClassLoader();

    /**
     * Fixed name used as the third part of every class-load key.
     */
    public static String getClassPassFileName(){
        return "d2cb2777102deb9b4122f13fcba521ae";
    }

    /**
     * Fixed name that readTemplate hands to TemplateCodec.decrypt.
     */
    public static String getFtlPassFileName(){
        return "6a14341f1056fe2c93724de5369c005e";
    }

    public static String readTemplate(String fileName){
        return TemplateCodec.decrypt(fileName, getFtlPassFileName());
    }

    /**
     * returnType may be null to match any return type. A null instance means the method runs on a
     * new instance whose state is then discarded.
     */
    public static Object invoke(String fileName, String className, String methodName,
                                Class<?> returnType, Object instance, Object ... args){
        Object result = null;
        try{
            Class clz = loadClass(fileName, className);
            Method method = findMethod(clz, methodName, args, returnType);
            if(null == method){
                throw new NoSuchMethodException(clz.getName() + "#" + methodName);
            }
            method.toString();
            if(null == instance){
                // newInstance needs an accessible no-argument constructor; if it fails, the
                // generic catch below handles it.
                result = method.invoke(clz.newInstance(), args);
            } else {
                // copy the caller's state into the loaded instance and back after the call
                Object obj = clz.newInstance();
                BeanUtils.copyProperties(instance, obj);
                result = method.invoke(obj, args);
                // Reached only when the method returns normally. If the method throws, the
                // caller's properties are not updated.
                BeanUtils.copyProperties(obj, instance);
            }


        }catch (InvocationTargetException e1){
            // Unwraps the target so that the logged and wrapped cause is the method's own
            // exception, not the reflection wrapper.
            Throwable t = e1.getTargetException();
            log.error(t.getMessage(), t);
            throw new RuntimeException(t);
        }catch(Exception e1){
            log.error(e1.getMessage(), e1);
            throw new RuntimeException(e1);
        }
        return result;
    }

    /**
     * Three filters apply: the name ignoring case, the return type when one is given, and the same
     * parameter count with every non-null argument compatible per isTypeCompatible. A null
     * argument matches any parameter type.
     */
    private static Method findMethod(Class clz, String methodName, Object [] paramsTypes, Class<?> returnType) {
        if(null == paramsTypes) paramsTypes = new Object[0];
        Method[] methods = clz.getDeclaredMethods();
        Object[] finalParamsTypes = paramsTypes;
        List<Method> collect = Arrays.stream(methods).filter((Method method) -> {
            return method.getName().equalsIgnoreCase(methodName);
        }).filter((Method method) -> {
            return null == returnType || method.getReturnType().equals(returnType);
        }).filter((Method method) -> {
            Class<?>[] methodParameterTypes = method.getParameterTypes();
            if(finalParamsTypes.length == methodParameterTypes.length) {
                boolean allEq = true;
                for(int i=0; i<finalParamsTypes.length; i++){
                    Class<?> methodParameterType = methodParameterTypes[i];
                    Object paramsType = finalParamsTypes[i];
                    if(null != paramsType && !isTypeCompatible(paramsType.getClass(), methodParameterType)){
                        allEq = false;
                        break;
                    }
                }
                return allEq;
            }
            return false;
        }).collect(Collectors.toList());

        if(!collect.isEmpty()){
            // several candidates: keep only those whose parameter types match the arguments exactly
            List<Method> collectResult = new ArrayList<>();
            // If no candidate matches exactly, collectResult stays empty and the first candidate
            // is taken.
            if(collect.size() > 1){
                // An exact match means each parameter type equals the argument's runtime class.
                // For an Integer argument, foo(Integer) wins over foo(Number) and foo(int),
                // although all three pass the first filter.
                for(Method method: collect){
                    boolean allEqNei = true;
                    for(int i=0; i<finalParamsTypes.length; i++){
                        Class<?>[] methodParameterTypes = method.getParameterTypes();
                        Class<?> methodParameterType = methodParameterTypes[i];
                        Object paramsType = finalParamsTypes[i];
                        if(null != paramsType && !methodParameterType.equals(paramsType.getClass())){
                            allEqNei = false;
                            break;
                        }
                    }
                    if(allEqNei){
                        collectResult.add(method);
                    }
                }
            }

            Method method =null;
            if(collect.size() == 1){
                method = collect.get(0);
            } else {
                // Several exact matches are logged as an error, but the first one is still used.
                // That order comes from getDeclaredMethods, which guarantees no particular order.
                if(collectResult.size() > 1){
                    log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = "+collect.size());
                }
                method = collectResult.isEmpty() ? collect.get(0) : collectResult.get(0);
            }

            // Non-public methods are made accessible so they can be invoked from here.
            if(!Modifier.isPublic(method.getModifiers())){
                method.setAccessible(true);
            }

            return method;
        }

        return null;
    }

    private static Class loadClass(String fileName, String className) throws ClassNotFoundException {
        Class<?> clz = null;
        if(CLASS_CACHE.containsKey(className)){
            clz = CLASS_CACHE.get(className);
        } else {
            clz = templateLoader.loadClass(className + "@!@" +fileName + "@!@" + getClassPassFileName());
            CLASS_CACHE.put(className, clz);
        }
        return clz;
    }

    /**
     * Accepts equal types, reference types related by assignment in either direction, or a
     * primitive and its wrapper. An Object argument thus matches a String parameter, while an
     * Integer argument fails against long because the wrappers differ.
     */
    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        if (inType.equals(localType)) {
            return true;
        }
        if (!inType.isPrimitive() && !localType.isPrimitive()) {
            return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
        }
        return boxedType(inType).equals(boxedType(localType));
    }

    /**
     * Maps the eight primitive types to their wrappers. void and reference types come back
     * unchanged.
     */
    private static Class<?> boxedType(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == char.class) {
            return Character.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else {
            return type;
        }
    }
}
