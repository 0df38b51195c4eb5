package org.jeecg.modules.template.core.loader;

/**
 * Stand-in for the loader of the project's encrypted classes, which are not part of this code
 * base: it loads none. Every name that the parent loader does not know ends in
 * ClassNotFoundException, which ClassMethodInvoker hands on as its error.
 */
public class TemplateClassLoader extends ClassLoader {

    public TemplateClassLoader() {
        super(TemplateClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name + " (the project's encrypted classes are not part of this code base)");
    }
}
