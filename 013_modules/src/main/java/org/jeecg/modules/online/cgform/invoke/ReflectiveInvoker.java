/*
 * Loads classes through EncryptedClassLoader and calls one of their methods by reflection for a
 * caller. invokeEncrypted first loads the class, caching it by name. It picks the method by a
 * Base64 signature if one is given, and otherwise by name, argument runtime types and return type.
 * It then calls the method statically or on a fresh instance. For instance methods, the caller's
 * field and property state is copied into that instance before the call and copied back
 * afterwards. Failures are logged and rethrown as RuntimeException, with the invoked method's own
 * exception unwrapped.
 */
package org.jeecg.modules.online.cgform.invoke;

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
import org.jeecg.modules.encrypt.core.crypto.EncryptedClassLoader;
import org.jeecg.modules.encrypt.core.crypto.StringDecryptor;
import org.springframework.beans.BeanUtils;

/**
 * @Description : 加密方法反射调用
 */
public class ReflectiveInvoker {
    private static final Log log = LogFactory.getLog(ReflectiveInvoker.class);
    /** 类缓存，避免重复加载 */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    /** 加密类的加载器 */
    private static final ClassLoader classLoader = new EncryptedClassLoader();

    /**
     * The returned value is appended to every loader request in loadEncryptedClass.
     */
    public static String getClassPassFileName() {
        return "d5299b32106c98cdf4d642b7e4a42c3e";
    }

    public static String getFtlPassFileName() {
        return "0aed3895667039bbe5b5433db3fe46b1";
    }

    /**
     * Decrypts through StringDecryptor, passing getFtlPassFileName() as the second argument.
     */
    public static String decryptResource(String encryptedResource) {
        return StringDecryptor.decrypt(encryptedResource, getFtlPassFileName());
    }

    /**
     * params serve both as the call arguments and as type hints for overload matching. A non-empty
     * methodSign is tried first. A non-null instance supplies field state to the call and receives
     * it back.
     */
    public static Object invokeEncrypted(String encode, String className, String methodName, Class<?> returnType, Object instance, Object[] params, String methodSign) {
        Object result = null;
        try {
            // 加载类
            Class<?> clz = loadEncryptedClass(encode, className);

            Method method = null;
            if (methodSign != null && !methodSign.isEmpty()) {
                // 如果有方法签名，优先使用签名匹配
                method = findMethodBySignature(clz, methodSign);
            }
            // Also reached when a signature was given but did not resolve, because
            // findMethodBySignature returns null on every failure instead of throwing.
            if (method == null) {
                // 按方法名和参数进行匹配
                method = findMethodByParams(clz, methodName, params, returnType);
            }
            if (null == method) {
                throw new NoSuchMethodException(clz.getName() + "#" + methodName);
            }
            method.toString();

            // Static methods run without any field copying, so instance is ignored in this branch.
            if (Modifier.isStatic(method.getModifiers())) {
                result = method.invoke(null, params);
            } else {
                // 实例化加密类，来承载反射调用方法
                Object obj = clz.newInstance();

                // 用本项目实例的字段去补充反射调用对象的字段
                if (null != instance) {
                    // 先拷贝静态字段（static 字段）
                    copyStaticFields(instance.getClass(), clz);
                    // 再拷贝实例变量（非 static 非 final 字段）
                    copyInstanceFields(instance, obj);
                    // 再用同名 getter/setter 拷贝
                    BeanUtils.copyProperties(instance, obj);
                }

                // The finally block writes state back even when invoke throws, so changes the
                // method made before failing still reach the caller's instance.
                try {
                    // 真正执行 加密类 的方法
                    result = method.invoke(obj, params);
                } finally {
                    // 把反射调用完数据再填充回本项目实例, 补充副作用
                    if (null != instance) {
                        // 回写实例变量（非 static 非 final 字段）
                        copyInstanceFields(obj, instance);
                        // 再用 BeanUtils 回写同名属性
                        try {
                            // Only a failure in this write-back is logged and ignored; the same
                            // copy before the call would abort the whole invocation.
                            BeanUtils.copyProperties(obj, instance);
                        } catch (Exception e) {
                            log.warn("======加密方法反射调用：BeanUtils回写属性失败，忽略: " + e.getMessage());
                        }
                        // 回写静态字段（static 字段）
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
     * Passes a null signature, so this overload always resolves the method through
     * findMethodByParams.
     */
    public static Object invokeEncrypted(String javaBase64, String className, String methodName, Class<?> returnType, Object obj, Object... params) {
        return invokeEncrypted(javaBase64, className, methodName, returnType, obj, params, null);
    }

    /**
     * 根据方法签名匹配方法（最精确的匹配方式）
     * 
     * @param clz 类
     * @param methodSignature Base64 编码的方法签名，解码后格式：methodName(paramType1,paramType2):returnType
     * @return 匹配的方法
     */
    private static Method findMethodBySignature(Class<?> clz, String methodSignature) {
        try {
            // 解析方法签名
            String methodSignature2 = new String(Base64.decodeBase64(methodSignature));

            int leftBracket = methodSignature2.indexOf("(");
            int rightBracket = methodSignature2.indexOf(")");
            // indexOf finds the first colon, so the return type is everything after the first ':'
            // in the decoded text.
            int lastAt = methodSignature2.indexOf(":");
            
            if (leftBracket == -1 || rightBracket == -1 || lastAt == -1) {
                log.warn("方法签名格式错误: " + methodSignature2);
                return null;
            }
            
            String methodName = methodSignature2.substring(0, leftBracket);
            String paramTypesStr = methodSignature2.substring(leftBracket + 1, rightBracket);
            String returnTypeName = methodSignature2.substring(lastAt + 1);
            
            // 解析参数类型
            Class<?>[] paramTypes;
            // An empty parameter list means a no-argument method; without this branch, splitting
            // "" would produce one blank type name.
            if (paramTypesStr.isEmpty()) {
                paramTypes = new Class<?>[0];
            } else {
                String[] paramTypeNames = paramTypesStr.split(",");
                paramTypes = new Class<?>[paramTypeNames.length];
                for (int i = 0; i < paramTypeNames.length; i++) {
                    // Types are resolved through the loaded class's own loader, so parameter types
                    // defined by that same loader compare equal in getDeclaredMethod.
                    paramTypes[i] = resolveClass(paramTypeNames[i].trim(), clz.getClassLoader());
                }
            }
            
            // 使用反射获取方法
            Method method = clz.getDeclaredMethod(methodName, paramTypes);
            
            // 验证返回类型
            if (!method.getReturnType().getName().equals(returnTypeName)) {
                log.warn("方法返回值类型不匹配: 期望=" + returnTypeName + ", 实际=" + method.getReturnType().getName());
                return null;
            }
            
            if (!Modifier.isPublic(method.getModifiers())) {
                // Allows non-public methods to be invoked later by invokeEncrypted.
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
     * 解析类名为Class对象
     * 
     * @param className 类名
     * @param classLoader 类加载器
     * @return Class对象
     * @throws ClassNotFoundException 类未找到
     */
    private static Class<?> resolveClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
        // Each trailing "[]" is peeled off by recursion. For example, "int[][]" resolves int, then
        // wraps it twice into int[][]. Slashes are turned into dots only for array component
        // names.
        if (className.endsWith("[]")) {
            // 数组类型
            String componentTypeName = className.substring(0, className.length() - 2);
            componentTypeName = componentTypeName.replace('/', '.');
            Class<?> componentType = resolveClass(componentTypeName, classLoader);
            // Building a zero-length array is how the array Class is obtained from its component
            // type.
            return Array.newInstance(componentType, 0).getClass();
        }
        
        // 基本类型
        switch (className) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            case "void": return void.class;
        }
        
        // 其他类型
        return Class.forName(className, true, classLoader);
    }
    

    /**
     * 根据方法名和类型判断，获取一个反射方法对象
     * 
     * @param clz 加密类
     * @param methodName 方法名
     * @param paramsType 参数类型
     * @param returnType 返回值类型
     * @return Method
     */
    private static Method findMethodByParams(Class<?> clz, String methodName, Object[] paramsType, Class<?> returnType) {
        final Object[] finalParamsTypes;
        // A null params array is treated as a call with zero arguments.
        if (null == paramsType) {
            finalParamsTypes = new Object[0];
        } else {
            finalParamsTypes = paramsType;
        }

        Method[] methods = clz.getDeclaredMethods();
        List<Method> methodList = Arrays.stream(methods)
                                    // 确保方法名相同
                                    .filter(method -> method.getName().equalsIgnoreCase(methodName))
                                    // 确保方法的返回参数类型相同
                                    .filter(method -> null == returnType || method.getReturnType().equals(returnType))
                                    // 确保方法的入参类型计数和类型相同
                                    .filter(method -> {
                                        Class[] methodParameterTypes = method.getParameterTypes();
                                        if (finalParamsTypes.length == methodParameterTypes.length) {
                                            // 先判断每个位置的类类型是否对齐
                                            boolean allEq = true;
                                            for (int i = 0; i < finalParamsTypes.length; i++) {
                                                Class methodParameterType = methodParameterTypes[i];
                                                Object paramsType1 = finalParamsTypes[i];
                                                // A null argument matches any parameter type, even a
                                                // primitive one. Otherwise the check is loose: an
                                                // Integer argument passes for int, Number and Object
                                                // parameters.
                                                if (null != paramsType1 && !isTypeCompatible(paramsType1.getClass(), methodParameterType)) {
                                                    allEq = false;
                                                    break;
                                                }
                                            }
                                            return allEq;
                                        }
                                        return false;
                                    }).collect(Collectors.toList());
        if (methodList.isEmpty()) {
            // 未找到相同方法
            return null;
        }
        // 处理重载方法找到多个的情况，挑选参数类型完全一致的方法
        List<Method> methodListNei = new ArrayList<>();
        // The second pass runs only when several candidates survive. It keeps methods whose
        // parameter types equal the argument classes exactly. An Integer argument fails against an
        // int parameter here, because getClass never returns a primitive type.
        if (methodList.size() > 1) {
            for (Method method : methodList) {
                boolean allEqNei = true;
                for (int i = 0; i < finalParamsTypes.length; i++) {
                    Class[] methodParameterTypes = method.getParameterTypes();
                    Class methodParameterType = methodParameterTypes[i];
                    Object paramsType1 = finalParamsTypes[i];
                    if (null != paramsType1 && !methodParameterType.equals(paramsType1.getClass())) {
                        allEqNei = false;
                        break;
                    }
                }
                if (allEqNei) {
                    methodListNei.add(method);
                }
            }
        }

        Method method = null;
        if (methodList.size() == 1) {
            method = methodList.get(0);
        } else {
            if (methodListNei.size() > 1) {
                // The call is still ambiguous after the exact pass; the first entry is taken
                // anyway, in the order getDeclaredMethods returned them.
                log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + methodList.size());
            }
            // If no candidate matched exactly, the first loosely matched method is used.
            method = methodListNei.isEmpty() ? methodList.get(0) : methodListNei.get(0);
        }
        // Non-public matches are made accessible, as in findMethodBySignature.
        if (!Modifier.isPublic(method.getModifiers())) {
            method.setAccessible(true);
        }
        return method;
    }



    /**
     * 通过加密类加载器加载类，已加载的类放入缓存
     */
    private static Class<?> loadEncryptedClass(String encode, String className) throws ClassNotFoundException {
        Class<?> clz;
        if (classCache.containsKey(className)) {
            // 从缓存获取已加载的类
            clz = classCache.get(className);
        } else {
            // 使用加密类加载器加载类
            clz = classLoader.loadClass(className + "@!@" +  encode + "@!@" + getClassPassFileName());
            classCache.put(className , clz);
        }
        return clz;
    }

    /**
     * 检查一个类的类型是否能匹配另一个类
     */
    private static boolean isTypeCompatible(Class<?> inType, Class<?> localType) {
        // For example, int against Integer is compatible after wrapping, while int against long is
        // not.
        if (inType.equals(localType)) {
            return true;
        }

        // 基本类型与包装类互相兼容（如 int <-> Integer）
        if (inType.isPrimitive() || localType.isPrimitive()) {
            // Once one side is primitive, only boxing counts. int against Object gives Integer
            // versus Object, which is false, even though an Integer argument could go into an
            // Object parameter.
            return wrapPrimitive(inType).equals(wrapPrimitive(localType));
        }

        // 通过继承关系判断兼容
        return inType.isAssignableFrom(localType) || localType.isAssignableFrom(inType);
    }

    /**
     * 基本类型包装为对应的封装类
     */
    private static Class<?> wrapPrimitive(Class<?> type) {
        // void and all reference types are returned unchanged.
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

    /**
     * 拷贝同名的静态字段（static 非 final 字段）
     */
    private static void copyStaticFields(Class<?> sourceClass, Class<?> targetClass) {
        if (sourceClass == null || targetClass == null) {
            return;
        }
        // Walks the source hierarchy up to, but not including, Object. The target field is looked
        // up through the target's superclasses too.
        for (Class<?> current = sourceClass; current != null && current != Object.class; current = current.getSuperclass()) {
            Field[] fields = current.getDeclaredFields();
            for (Field sourceField : fields) {
                int modifiers = sourceField.getModifiers();
                // Both sides must be static and non-final; final statics are never overwritten.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }

                Field targetField = findDeclaredField(targetClass, sourceField.getName());
                if (targetField == null) {
                    continue;
                }
                int targetModifiers = targetField.getModifiers();
                if (!Modifier.isStatic(targetModifiers) || Modifier.isFinal(targetModifiers)) {
                    continue;
                }
                try {
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    // A null receiver reads the static value.
                    Object value = sourceField.get(null);
                    // Incompatible values are skipped before set. Any other reflective failure,
                    // such as denied access, is swallowed for this field only.
                    if (isValueAssignable(targetField.getType(), value)) {
                        targetField.set(null, value);
                    }
                } catch (Exception ignored) {
                    // 静态字段拷贝失败直接忽略
                }
            }
        }
    }

    /**
     * 拷贝同名的实例变量（非 static 非 final 字段）
     */
    private static void copyInstanceFields(Object source, Object target) {
        if (source == null || target == null) {
            return;
        }
        Class<?> sourceClass = source.getClass();
        // Source classes are visited from subclass to superclass. If both declare a field named x,
        // the target's x first receives the subclass value and then the superclass value, so the
        // superclass value ends up stored.
        for (Class<?> current = sourceClass; current != null && current != Object.class; current = current.getSuperclass()) {
            Field[] fields = current.getDeclaredFields();
            for (Field sourceField : fields) {
                int modifiers = sourceField.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }

                Field targetField = findDeclaredField(target.getClass(), sourceField.getName());
                if (targetField == null) {
                    continue;
                }
                int targetModifiers = targetField.getModifiers();
                if (Modifier.isStatic(targetModifiers) || Modifier.isFinal(targetModifiers)) {
                    continue;
                }
                try {
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    Object value = sourceField.get(source);
                    if (isValueAssignable(targetField.getType(), value)) {
                        targetField.set(target, value);
                    }
                } catch (Exception ignored) {
                    // 实例字段拷贝失败直接忽略
                }
            }
        }
    }

    private static Field findDeclaredField(Class<?> type, String fieldName) {
        // Returns the most-derived declaration of the name, so a subclass field hides a same-named
        // field in its superclass.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                // 继续向上查找
            }
        }
        return null;
    }

    private static boolean isValueAssignable(Class<?> targetType, Object value) {
        // null fits any reference field but not a primitive one, which Field.set would reject.
        if (value == null) {
            return !targetType.isPrimitive();
        }
        Class<?> valueType = value.getClass();
        if (targetType.isPrimitive()) {
            targetType = wrapPrimitive(targetType);
        }
        if (valueType.isPrimitive()) {
            valueType = wrapPrimitive(valueType);
        }
        // For example, an Integer value fits an int field (int wraps to Integer) or a Number
        // field, but not a long field, because Integer is not a Long.
        return targetType.isAssignableFrom(valueType);
    }


}
