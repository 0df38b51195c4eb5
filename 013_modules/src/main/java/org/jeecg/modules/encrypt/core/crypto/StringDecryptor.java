package org.jeecg.modules.encrypt.core.crypto;

/**
 * Stand-in for the decryptor of the project's encrypted strings and templates, part of the loader
 * of its encrypted classes, which are not part of this code base: it decodes nothing and fails as
 * a missing resource does.
 */
public class StringDecryptor {

    public static String decrypt(String encrypted, String passFileName) {
        throw new IllegalStateException("encrypted resource not found: the project's encrypted resources are not part of this code base");
    }
}
