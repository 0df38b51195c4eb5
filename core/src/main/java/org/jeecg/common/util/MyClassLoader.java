/*
 * Resolves a class from its fully qualified name through the context class loader of the calling
 * thread.
 */
package org.jeecg.common.util;

/**
 * Loads a class by its full name.
 */
public class MyClassLoader {

    public static Class<?> getClassByScn(String className) {
        try {
            // Passing true runs the class's static initializers now if they have not run yet.
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }
}
