package org.jeecg.modules.encrypt.loader.core;

/**
 * Stand-in for the string decryptor of the loader of the project's encrypted classes, which are
 * not part of this code base. It decodes none: every call ends in an
 * {@link IllegalStateException}.
 */
public class CipherUtils {

    public static String decrypt(String encryptedText, String passFileName) {
        throw new IllegalStateException("the project's encrypted strings are not decoded in this code base");
    }
}
