// Stand-in for the name lookup of the project's encrypted templates (DynamicMethodInvoker); it
// stands in for the loader of the project's encrypted classes and templates, which are not part of
// this code base, and loads none. It resolves no name: every lookup fails as a missing resource.
package org.jeecg.modules.secure.loader.core;

import java.util.MissingResourceException;

public final class FileNameResolver {

    private FileNameResolver() {
    }

    public static String resolve(String fileName, String passFileName) {
        throw new MissingResourceException("encrypted template not part of this code base: " + fileName,
                FileNameResolver.class.getName(), fileName);
    }
}
