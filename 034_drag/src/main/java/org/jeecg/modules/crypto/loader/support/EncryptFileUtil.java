package org.jeecg.modules.crypto.loader.support;

/**
 * Stand-in for the loader of the project's encrypted classes, which are not part of this code
 * base. It loads and decodes none: every call ends in an
 * {@link IllegalStateException}, as a missing template does.
 */
public class EncryptFileUtil {

    public static String buildFileName(String fileName, String passFileName) {
        throw new IllegalStateException("the project's encrypted templates are not part of this code base");
    }
}
