/*
 * Calls methods on classes that EncodedClassLoader loads from encoded files, caching each loaded
 * class by name. invokeMethod loads the class, then picks a method either from a Base64 signature
 * or by name, argument runtime types and return type. It calls the method statically, or on a
 * fresh instance of the loaded class. For an instance call, the fields and bean properties of a
 * caller-supplied object are copied into that fresh instance before the call, and copied back
 * afterwards together with the static fields of both classes, so the caller sees the state the
 * method left. Every failure is logged and rethrown as a RuntimeException.
 */
package org.jeecg.modules.bpm.process;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.template.EncodedClassLoader;
import org.jeecg.modules.template.EncryptedTemplateLoader;
import org.springframework.beans.BeanUtils;

public class ReflectiveInvoker {
    private static final Log log = LogFactory.getLog(ReflectiveInvoker.class);

    /**
     * Keyed by className alone, so a later call with the same className but a different fileName
     * reuses the class loaded first; entries are never removed.
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();

    /**
     * A single loader instance is shared by every class load in this class.
     */
    private static final ClassLoader classLoader = new EncodedClassLoader();

    /**
     * Fixed identifier appended to every load key built in loadEncryptedClass.
     */
    public static String getClassPassFileName() {
        return "3b50f3e24fd337f4dfa3d4fb5c2e2104";
    }

    /**
     * Passed together with the file name to EncryptedTemplateLoader in decodeFileName.
     */
    public static String getFtlPassFileName() {
        return "b4e9cf694d2e911a796823fc22a45c2b";
    }

    public static String decodeFileName(String fileName) {
        return EncryptedTemplateLoader.loadTemplate(fileName, getFtlPassFileName());
    }

    /**
     * A non-empty methodSignature takes priority; if it yields no method, lookup falls back to
     * methodName, the runtime types of args and returnType, where a null returnType accepts any
     * return type.
     */
    public static Object invokeMethod(String fileName, String className, String methodName, Class<?> returnType,
                                      Object instance, Object[] args, String methodSignature) {
        Object result = null;
        try {
            Class clz = loadEncryptedClass(fileName, className);
            Method method = null;
            if (methodSignature != null && !methodSignature.isEmpty()) {
                // 优先根据方法签名查找方法
                method = findMethodBySignature(clz, methodSignature);
            }
            if (method == null) {
                // 按方法名和参数查找
                method = findMethodByName(clz, methodName, args, returnType);
            }
            if (null == method) {
                throw new NoSuchMethodException(clz.getName() + "#" + methodName);
            }
            method.toString();
            // A static method is invoked with args alone, and instance is ignored.
            if (Modifier.isStatic(method.getModifiers())) {
                result = method.invoke(null, args);
            } else {
                // A new object is created on every call, which needs an accessible no-arg
                // constructor; a failure here ends in the generic catch below.
                Object obj = clz.newInstance();
                // Static fields are copied first, then instance fields, then bean properties, so a
                // value set through a setter overwrites a field copied under the same name.
                if (null != instance) {
                    // 把instance类的static属性都放到obj类中
                    copyStaticFields(instance.getClass(), clz);
                    // 复制非 static 的字段
                    copyInstanceFields(instance, obj);
                    BeanUtils.copyProperties(instance, obj);
                }
                try {
                    // The finally block writes back even when the method throws, so changes made
                    // before the exception still reach instance.
                    result = method.invoke(obj, args);
                } finally {
                    if (null != instance) {
                        // 把obj的实例字段写回instance
                        copyInstanceFields(obj, instance);
                        try {
                            // A failed property write-back is only logged; the field copy above
                            // still stands and the result is still returned.
                            BeanUtils.copyProperties(obj, instance);
                        }catch (Exception ex){
                            log.warn("======加密方法反射调用：BeanUtils回写属性失败，忽略: "+ex.getMessage());
                        }
                        // Static fields are copied back last, from the loaded class to the class
                        // of instance.
                        copyStaticFields(clz, instance.getClass());
                    }
                }
            }
            log.debug("======加密方法反射调用结束 class=" + clz.getName() + " method=" + methodName);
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

    /**
     * Varargs form with no signature, so the method is always found by name and argument types.
     */
    public static Object invokeMethod(String fileName, String className, String methodName, Class<?> returnType,
                                      Object instance, Object... args) {
        return invokeMethod(fileName, className, methodName, returnType, instance, args, null);
    }

    /**
     * 通过方法签名精确查找方法
     *
     * @param clz              方法所属类
     * @param encodedSignature Base64编码的方法签名
     * @return 匹配的方法，找不到返回null
     */
    private static Method findMethodBySignature(Class<?> clz, String encodedSignature) {
        try {
            // Example: a value that decodes to "sum(int,java.lang.String[]):long" gives name
            // "sum", parameter types int and String[], and return type "long"; because the return
            // type is compared with Class.getName, an array return type must be written in that
            // form, e.g. "[Ljava.lang.String;".
            String signature = new String(Base64.decodeBase64(encodedSignature));
            // 格式: methodName(paramType1,paramType2):returnType
            int leftParen = signature.indexOf("(");
            int rightParen = signature.indexOf(")");
            int colon = signature.indexOf(":");
            // If any delimiter is missing, null is returned so invokeMethod falls back to lookup
            // by name.
            if (leftParen == -1 || rightParen == -1 || colon == -1) {
                log.warn("方法签名格式错误: " + signature);
                return null;
            }
            String methodName = signature.substring(0, leftParen);
            String paramTypesStr = signature.substring(leftParen + 1, rightParen);
            String returnTypeName = signature.substring(colon + 1);
            // 解析参数类型并转换为 Class 对象
            Class<?>[] paramTypes;
            if (paramTypesStr.isEmpty()) {
                paramTypes = new Class<?>[0];
            } else {
                String[] paramTypeNames = paramTypesStr.split(",");
                paramTypes = new Class<?>[paramTypeNames.length];
                for (int i = 0; i < paramTypeNames.length; i++) {
                    String typeName = paramTypeNames[i].trim();
                    // Parameter types are resolved through the loader of the target class, so
                    // types that come from the same encoded files can also be found.
                    paramTypes[i] = loadClassByName(typeName, clz.getClassLoader());
                }
            }
            // 获取方法 使用 Class 对象数组而非字符串名称
            Method method = clz.getDeclaredMethod(methodName, paramTypes);
            // 验证返回类型
            String actualReturnType = method.getReturnType().getName();
            if (!actualReturnType.equals(returnTypeName)) {
                log.warn("方法返回值类型不匹配: 期望=" + returnTypeName + ", 实际=" + actualReturnType);
                return null;
            }
            // Non-public methods are made accessible so that invoke does not throw
            // IllegalAccessException.
            if (!Modifier.isPublic(method.getModifiers())) {
                method.setAccessible(true);
            }
            return method;
        } catch (NoSuchMethodException e) {
            log.warn("根据签名未找到方法: " + e.getMessage());
            return null;
        } catch (Exception e) {
            log.error("根据签名查找方法失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 根据方法签名中的类型名称获取 Class 对象
     * 支持基本类型、数组类型(如 String[]、int[][])以及普通对象类型
     *
     * @param className   类型名称
     * @param classLoader 类加载器
     * @return 对应的 Class 对象
     */
    private static Class<?> loadClassByName(String className, ClassLoader classLoader) throws ClassNotFoundException {
        // 处理数组类型，如 String[]、int[]、String[][] 等
        if (className.endsWith("[]")) {
            // 提取数组元素类型名称
            final String elementTypeName = className.substring(0, className.length() - 2);
            // Slashes become dots, so names such as java/lang/String also resolve. Each call
            // strips one trailing [], e.g. int[][] to int[] to int, and each return adds one array
            // level back through Array.newInstance(...).getClass().
            String elementSigName = elementTypeName.replace('/', '.');
            // 递归获取元素类型的 Class 对象
            Class<?> elementType = loadClassByName(elementSigName, classLoader);
            // 创建对应的数组类型并返回其 Class 对象
            return Array.newInstance(elementType, 0).getClass();
        }
        // 处理基本类型
        switch (className) {
            case "boolean":
                return boolean.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            case "short":
                return short.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            case "void":
                return void.class;
            default:
                // 非基本类型，使用类加载器加载类
                return Class.forName(className, true, classLoader);
        }
    }

    /**
     * Names are compared without regard to case, and the parameter count must match exactly. A
     * null argument fits any parameter; a non-null argument fits when isTypeCompatible accepts its
     * runtime class.
     */
    private static Method findMethodByName(Class<?> clz, String methodName, Object[] paramsTypes, Class<?> returnType) {
        if (null == paramsTypes) {
            paramsTypes = new Object[0];
        }
        // Only methods declared on clz itself are candidates.
        Method[] methods = clz.getDeclaredMethods();
        final Object[] finalParamsTypes = paramsTypes;
        List<Method> collect = Arrays.stream(methods)
                .filter(method -> method.getName().equalsIgnoreCase(methodName))
                .filter(method -> null == returnType || method.getReturnType().equals(returnType))
                .filter(method -> {
                    Class<?>[] methodParameterTypes = method.getParameterTypes();
                    if (finalParamsTypes.length == methodParameterTypes.length) {
                        boolean allEq = true;
                        for (int i = 0; i < finalParamsTypes.length; i++) {
                            Class<?> methodParameterType = methodParameterTypes[i];
                            Object paramsType = finalParamsTypes[i];
                            if (null != paramsType && !isTypeCompatible(paramsType.getClass(), methodParameterType)) {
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
            List<Method> collectNEI = new ArrayList<>();
            // With several candidates, a second pass keeps those whose parameter types equal the
            // runtime classes of the arguments; for the argument "x", foo(Object) and foo(String)
            // both pass the first filter, but only foo(String) passes this one.
            if (collect.size() > 1) {
                // 再次进行过滤，进一步提高精度
                for (Method method : collect) {
                    boolean allEqNei = true;
                    for (int i = 0; i < finalParamsTypes.length; i++) {
                        Class<?>[] methodParameterTypes = method.getParameterTypes();
                        Class<?> methodParameterType = methodParameterTypes[i];
                        Object paramsType = finalParamsTypes[i];
                        if (null != paramsType && !methodParameterType.equals(paramsType.getClass())) {
                            allEqNei = false;
                            break;
                        }
                    }
                    if (allEqNei) {
                        collectNEI.add(method);
                    }
                }
            }
            Method method = null;
            // A single candidate wins outright; otherwise the first exact match wins, or, if there
            // is none, the first loose match. getDeclaredMethods returns methods in no particular
            // order, so which of several ties is chosen is not fixed.
            if (collect.size() == 1) {
                method = collect.get(0);
            } else {
                if (collectNEI.size() > 1) {
                    // Logs only when more than one exact match remains, but the count it prints is
                    // the number of loose matches.
                    log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + collect.size());
                }
                method = collectNEI.isEmpty() ? collect.get(0) : collectNEI.get(0);
            }
            if (!Modifier.isPublic(method.getModifiers())) {
                method.setAccessible(true);
            }
            return method;
        }
        return null;
    }

    private static Class<?> loadEncryptedClass(String fileName, String className) throws ClassNotFoundException {
        Class<?> clz;
        // On a miss, the class is loaded through the shared loader under a composite key and then
        // cached under the plain className.
        if (classCache.containsKey(className)) {
            clz = classCache.get(className);
        } else {
            // 加载标识：类名 + @!@ + 文件名 + @!@ + 类密码文件名
            String passwordStr = new StringBuilder().append(className).append("@!@").append(fileName).append("@!@").append(ReflectiveInvoker.getClassPassFileName()).toString();
            clz = classLoader.loadClass(passwordStr);
            classCache.put(className, clz);
        }
        return clz;
    }

    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        // 判断类型是否兼容
        if (inType.equals(localType)) {
            return true;
        }
        // For reference types the check passes in either direction, so an argument whose class is
        // a supertype of the parameter type, such as Object for a String parameter, is still
        // accepted.
        if (!inType.isPrimitive() && !localType.isPrimitive()) {
            // 两个都不是原始类型，使用 isAssignableFrom 检查
            return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
        }
        // 其中一个或两个都是原始类型，转为包装类处理
        return toWrapperType(inType).equals(toWrapperType(localType));
    }

    private static Class<?> toWrapperType(Class<?> type) {
        // 原始类型转为对应的包装类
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
            // Reference types and void come back unchanged.
            return type;
        }
    }

    /**
     * 将源类的static字段复制到目标类（同名且类型兼容）。
     * 目标类侧安全检查：若目标对应修饰符为 final，则跳过；否则尝试设置。
     */
    private static void copyStaticFields(Class<?> sourceClass, Class<?> targetClass) {
        // A null class on either side makes the call do nothing.
        if (sourceClass == null || targetClass == null) {
            return;
        }
        Class<?> current = sourceClass;
        // Walks the source class and its superclasses up to, but not including, Object, and looks
        // up each field by name anywhere in the target hierarchy.
        while (current != null && current != Object.class) {
            for (Field sourceField : current.getDeclaredFields()) {
                int modifiers = sourceField.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue; // 只复制 static 且非 final 的源字段
                }
                Field targetField = findField(targetClass, sourceField.getName());
                if (targetField == null) {
                    continue;
                }
                int tModifiers = targetField.getModifiers();
                if (!Modifier.isStatic(tModifiers) || Modifier.isFinal(tModifiers)) {
                    continue; // 目标也要是 static 且非 final
                }
                try {
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    // get(null) reads the static value; a value that isValueAssignable rejects is
                    // skipped, and any reflection error is ignored so that one field cannot stop
                    // the rest of the copy.
                    Object value = sourceField.get(null);
                    if (isValueAssignable(targetField.getType(), value)) {
                        targetField.set(null, value);
                    }
                } catch (Exception ignored) {
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * 将源对象的实例字段复制到目标对象（同名且类型兼容）。
     * - 仅复制非 static 且非 final 字段
     * - 基本类型与其包装类视为兼容，直接赋值
     * - 同名但类型不兼容时跳过，避免抛错
     */
    private static void copyInstanceFields(Object source, Object target) {
        if (source == null || target == null) {
            return;
        }
        Class<?> sourceClass = source.getClass();
        Class<?> current = sourceClass;
        // Starts from the runtime class of source, so inherited fields are copied too; findField
        // picks the nearest declaration of each name in the target hierarchy.
        while (current != null && current != Object.class) {
            for (Field sourceField : current.getDeclaredFields()) {
                int modifiers = sourceField.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue; // 过滤掉 static 和 final
                }
                Field targetField = findField(target.getClass(), sourceField.getName());
                if (targetField == null) {
                    continue;
                }
                int tModifiers = targetField.getModifiers();
                if (Modifier.isStatic(tModifiers) || Modifier.isFinal(tModifiers)) {
                    continue; // 目标也不应为 static/final
                }
                try {
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    Object value = sourceField.get(source);
                    // A null is written only to reference fields; for primitive fields it is
                    // skipped.
                    if (isValueAssignable(targetField.getType(), value)) {
                        targetField.set(target, value);
                    }
                } catch (IllegalArgumentException ignored) {
                } catch (Exception ignored) {
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Searches from type up through its superclasses, excluding Object, and returns the first
     * field declared with that name, or null if there is none.
     */
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static boolean isValueAssignable(Class<?> targetType, Object value) {
        if (value == null) {
            // Null fits any reference type but never a primitive field.
            return !targetType.isPrimitive();
        }
        Class<?> valueType = value.getClass();
        // Primitive targets are boxed first, so an Integer value counts as assignable to an int
        // field.
        if (targetType.isPrimitive()) {
            targetType = toWrapperType(targetType);
        }
        if (valueType.isPrimitive()) {
            valueType = toWrapperType(valueType);
        }
        return targetType.isAssignableFrom(valueType);
    }

}
