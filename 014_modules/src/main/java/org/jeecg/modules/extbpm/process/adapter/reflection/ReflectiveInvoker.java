/*
 * Loads classes through EncryptedClassLoader, caches them by class name, and calls a named method
 * on a new instance, chosen by name, return type and argument types. invokeMethod drives the flow:
 * loadTargetClass, then findMethod, then the call. When a bean is passed in, its properties are
 * copied onto the new instance before the call and copied back afterwards, so the caller sees the
 * changes. Every failure, including an exception thrown by the target method, is logged and
 * rethrown as RuntimeException.
 */
package org.jeecg.modules.extbpm.process.adapter.reflection;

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
import org.jeecg.modules.encrypt.loader.core.CipherUtils;
import org.jeecg.modules.encrypt.loader.core.EncryptedClassLoader;
import org.springframework.beans.BeanUtils;

public class ReflectiveInvoker {

    private static final Log log = LogFactory.getLog(ReflectiveInvoker.class);

    /**
     * 类加载缓存
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    /**
     * 类加载器（加载时类名后附带类路径与class口令文件名）
     */
    private static final ClassLoader classLoader = new EncryptedClassLoader();

    /**
     * 返回流程class的通信秘钥
     */
    public static String getClassPassFileName() {
        // This value is appended to every class name that loadTargetClass hands to the class
        // loader.
        return "2358966835a402d33c680f06b755083d";
    }
    /**
     * 返回流程ftl的通信秘钥
     */
    public static String getFtlPassFileName() {
        // Passed to CipherUtils.decrypt by decryptString as the pass file name.
        return "2084483c141c4d0cf28d56773c050f23";
    }

    /**
     * 使用ftl口令文件名解密字符串
     *
     * @param encryptedText 加密的字符串
     * @return 解密后的明文
     */
    public static String decryptString(String encryptedText) {
        return CipherUtils.decrypt(encryptedText, getFtlPassFileName());
    }

    /**
     * @param classPath    类所在路径
     * @param classPackage 要调用的类名，同时作为类缓存的键
     * @param method       要调用的方法名
     * @param returnType   返回值类型
     * @param t            传递进去的实体对象
     * @param args         传入的参数列表
     * @return method里面实际执行后的返回结果
     */
    public static Object invokeMethod(String classPath, String classPackage, String method, Class<?> returnType, Object t, Object... args) {
        Object result = null;
        try {
            // 1.加载类（得到Class对象）
            Class<?> cls = loadTargetClass(classPath, classPackage);
            // 2.拿到具体的方法
            Method laterMethod = findMethod(cls, method, args, returnType);
            // No matching method throws NoSuchMethodException, which the generic catch below wraps
            // in RuntimeException.
            if (null == laterMethod) {
                throw new NoSuchMethodException(cls.getName() + "#" + method);
            }
            laterMethod.toString();
            // 3.调用方法
            if (null == t) {
                // Each call creates a fresh instance, so the class needs an accessible no-argument
                // constructor and no state survives between calls.
                result = laterMethod.invoke(cls.newInstance(), args);
            } else {
                Object instance = cls.newInstance();
                BeanUtils.copyProperties(t, instance);
                result = laterMethod.invoke(instance, args);
                BeanUtils.copyProperties(instance, t);
            }
        } catch (InvocationTargetException e) {
            // 处理 InvocationTargetException 并抛出更详细的异常
            Throwable cause = e.getTargetException();
            // The target method's own exception is logged and wrapped, not the reflection wrapper
            // around it.
            log.error(cause.getMessage(),cause);
            throw new RuntimeException(cause);
        } catch (Exception e){
            log.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
        return result;
    }


    /**
     * 方法查找
     * @param clazz class
     * @param method 要执行的方法名
     * @param args 参数
     * @param returnType 返回类型
     * @return 寻到的方法
     */
    private static Method findMethod(Class<?> clazz, String method, Object[] args, Class<?> returnType) {
        // Null arguments are treated as an empty list, so only methods without parameters can
        // match.
        if (null == args) {
            args = new Object[0];
        }
        // Only methods declared on the class itself are searched, not inherited ones.
        Method[] methods = clazz.getDeclaredMethods();
        Object[] finalArgs = args;
        // Names are compared ignoring case, and a null return type accepts any method.
        List<Method> validMethods = Arrays.stream(methods).filter(each -> each.getName().equalsIgnoreCase(method)).filter(each -> {
            if (null == returnType) {
                return true;
            } else {
                return each.getReturnType().equals(returnType);
            }
        }).filter(methodType -> {
            // 对比同名同返回值类型的方法，参数数量、类型、顺序是否一致
            // 1) 先参数个数一致
            Class<?>[] parameterTypes = methodType.getParameterTypes();
            if (finalArgs.length == parameterTypes.length) {
                // 2）再匹配入参的类型
                for (int i = 0; i < finalArgs.length; i++) {
                    Class<?> pType = parameterTypes[i];
                    Object p = finalArgs[i];
                    // A null argument matches any parameter type. Non-null arguments must pass
                    // isTypeCompatible.
                    if (null != p && !isTypeCompatible(p.getClass(), pType)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        if (!validMethods.isEmpty()) {
            // 精确匹配列表
            List<Method> exactMethodList = new ArrayList<>();
            Method theMethod = null;
            // With several candidates, the ones whose parameter classes equal the argument classes
            // exactly are preferred. Example: an Integer argument passes for both foo(int) and
            // foo(Integer), and only foo(Integer) is exact.
            if (validMethods.size() > 1) {
                for (Method validMethod : validMethods) {
                    // 标识是否判定是精确匹配
                    boolean isExact = true;
                    // 3）参数类型必须一致
                    for (int i = 0; i < finalArgs.length; i++) {
                        Class<?> pType = validMethod.getParameterTypes()[i];
                        Object p = finalArgs[i];
                        if (null != p && !pType.equals(p.getClass())) {
                            isExact = false;
                            break;
                        }
                    }
                    if (isExact) {
                        exactMethodList.add(validMethod);
                    }
                }
            }
            if (validMethods.size() == 1) {
                theMethod = validMethods.get(0);
            } else {
                // 精确匹配出多个方法时只用第一个
                if (exactMethodList.size() > 1) {
                    log.error("【警告】反射匹配方法异常，匹配出多个! 数量 = " + validMethods.size());
                }
                // With no exact match, the first candidate in getDeclaredMethods order is used.
                theMethod = exactMethodList.isEmpty() ? validMethods.get(0) : exactMethodList.get(0);
            }
            if (!Modifier.isPublic(theMethod.getModifiers())) {
                // Non-public methods are made accessible so invoke does not throw
                // IllegalAccessException.
                theMethod.setAccessible(true);
            }
            return theMethod;
        }
        return null;
    }

    private static Class<?> loadTargetClass(String classPath, String classPackage) throws ClassNotFoundException {
        Class<?> cls;
        // The cache is keyed by class name only, so a later call with a different classPath gets
        // the class that was cached first.
        if (classCache.containsKey(classPackage)) {
            // 拿缓存
            cls = classCache.get(classPackage);
        } else {
            // Class name, path and pass file name are joined with "@!@" into the single name the
            // loader receives.
            cls = classLoader.loadClass(classPackage + "@!@" + classPath+"@!@"+getClassPassFileName());
            classCache.put(classPackage, cls);
        }
        return cls;
    }

    /**
     * 判断两个类型是否兼容（相同、存在继承关系，或基本类型与其包装类型一致）
     */
    private static boolean isTypeCompatible(Class<?> sourceType, Class<?> targetType) {
        // 完全匹配
        if (sourceType.equals(targetType)) {
            return true;
        }

        // 处理基本类型和包装类型
        if (sourceType.isPrimitive() || targetType.isPrimitive()) {
            // 转换为包装类型进行比较
            Class<?> wrappedSourceType = toWrapperType(sourceType);
            Class<?> wrappedTargetType = toWrapperType(targetType);
            // Primitives are compared through their wrappers: Integer matches int, but int does
            // not match long. Non-primitive types match when either type is assignable from the
            // other.
            return wrappedSourceType.equals(wrappedTargetType);
        }

        // 检查继承关系
        return sourceType.isAssignableFrom(targetType) || targetType.isAssignableFrom(sourceType);
    }

    /**
     * 将基本类型转换为对应的包装类型
     */
    private static Class<?> toWrapperType(Class<?> type) {
        // Types that are not primitive, and void, are returned unchanged.
        if (type == int.class) return Integer.class;
        if (type == char.class) return Character.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return type;
    }

}
