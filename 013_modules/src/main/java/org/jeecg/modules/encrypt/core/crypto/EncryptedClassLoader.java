package org.jeecg.modules.encrypt.core.crypto;

/**
 * Stand-in for the loader of the project's encrypted classes, which are not part of this code
 * base: it loads none. Every name that the parent loader does not know ends in
 * ClassNotFoundException, which ReflectiveInvoker hands on as its error.
 */
public class EncryptedClassLoader extends ClassLoader {

    public EncryptedClassLoader() {
        super(EncryptedClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name + " (the project's encrypted classes are not part of this code base)");
    }
}
