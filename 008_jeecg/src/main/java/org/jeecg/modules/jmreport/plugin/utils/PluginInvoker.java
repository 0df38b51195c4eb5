/*
 * Calls a method on a class from the encrypted-class loader through one shared instance.
 * invokeMethod joins the encoded class and resource names with "@!@" and loads the class. It picks
 * a public method by case-insensitive name and argument types, then invokes it on a fresh instance
 * made with the no-arg constructor. Any failure is logged and rethrown wrapped in
 * RuntimeException.
 */
package org.jeecg.modules.jmreport.plugin.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jeecg.modules.jmreport.plugin.loader.PluginClassLoader;

public class PluginInvoker {
    private static final Log log = LogFactory.getLog(PluginInvoker.class);
    /**
     * One loader for the whole process, so a class decrypted and defined once is found again by
     * findLoadedClass on later calls.
     */
    private final ClassLoader pluginLoader = new PluginClassLoader();

    private PluginInvoker() {
    }

    private final static PluginInvoker instance = new PluginInvoker();

    public static PluginInvoker getInstance() {
        return instance;
    }

    /**
     * 调用插件方法
     *
     * @param alias 插件真正名字
     * @param clsName 类全名
     * @param methodName 插件方法名
     * @param args 方法的参数列表
     * @return java.lang.Object
     */
    public Object invokeMethod(String alias, String clsName, String methodName, Object... args) {
        Object obj = null;
        try {
            // The composite name fails in the parent loader, which routes it to
            // PluginClassLoader.findClass.
            Class<?> cls = pluginLoader.loadClass(clsName + "@!@" + alias);

            Method method = findMethod(cls, methodName, args);
            if (null == method) {
                throw new NoSuchMethodException(clsName +  "."+ methodName);
            }
            // A new instance is created on every call, so no object state carries over between
            // invocations.
            obj = method.invoke(cls.newInstance(), args);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return obj;
    }

    /**
     * Candidates come from getMethods, so only public methods, including inherited ones, are
     * considered, and the name match ignores case.
     */
    private Method findMethod(Class<?> cls, String methodName, Object[] args) {
        List<Method> methods = Arrays.stream(cls.getMethods())
                .filter(method -> method.getName().equalsIgnoreCase(methodName))
                .filter(method -> {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (args.length != parameterTypes.length) {
                        return false;
                    }
                    boolean rst = true;
                    for (int i = 0; i < args.length; i++) {
                        // The runtime class of each argument must be assignable to the declared
                        // type. For example, a String argument matches a CharSequence or Object
                        // parameter.
                        if (!parameterTypes[i].isAssignableFrom(args[i].getClass())) {
                            rst = false;
                            break;
                        }
                    }
                    return rst;
                }).collect(Collectors.toList());

        // When several overloads match, the first in getMethods order wins, and that order is not
        // specified by the JDK.
        return !methods.isEmpty() ? methods.get(0) : null;
    }
}
