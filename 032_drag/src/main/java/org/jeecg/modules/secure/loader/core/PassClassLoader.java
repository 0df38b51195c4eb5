// Stand-in for the loader of the project's encrypted classes that DynamicMethodInvoker uses; those
// classes are not part of this code base, and this loader loads none: it decodes nothing, and a
// name its parent does not know ends in ClassNotFoundException.
package org.jeecg.modules.secure.loader.core;

public class PassClassLoader extends ClassLoader {

    public PassClassLoader() {
        super(PassClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException("encrypted class not part of this code base");
    }
}
