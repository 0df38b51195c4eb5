package org.jeecg.modules.secure.template.loader;

/**
 * Stand-in for the loader of the project's encrypted classes, which are not part of this code
 * base. It loads and decodes none: every call ends in an
 * {@link IllegalStateException}, as a missing template does.
 */
public class TemplateCodec {

    public static String decrypt(String fileName, String passFileName) {
        throw new IllegalStateException("the project's encrypted templates are not part of this code base");
    }
}
