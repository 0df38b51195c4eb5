package org.jeecg.modules.template.crypto;

/**
 * Stand-in for the loader of the project's encrypted classes, which are not part of this code
 * base. It loads and decodes none: every class it is asked for ends in
 * {@link ClassNotFoundException}, as a missing class does.
 */
public class EncryptedClassLoader extends ClassLoader {

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        throw new ClassNotFoundException("the project's encrypted classes are not part of this code base");
    }
}
