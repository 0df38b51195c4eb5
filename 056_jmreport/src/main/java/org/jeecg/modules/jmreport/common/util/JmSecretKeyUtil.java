/*
 * Each public static accessor returns a String from SecretKeyLookup.invoke. Every call passes the
 * same two fixed strings, plus the accessor's own name as the third argument, so only that name
 * differs between them.
 */
package org.jeecg.modules.jmreport.common.util;

/**
 * Secret values are resolved at runtime through SecretKeyLookup.
 */
public final class JmSecretKeyUtil {

    /**
     * The private constructor, together with the final class, means this class cannot be
     * instantiated or subclassed and is used only through its static methods.
     */
    private JmSecretKeyUtil() {}

    public static String getPasswordPre() {
        // The cast throws ClassCastException if invoke returns an object that is not a String; a
        // null result passes through as null.
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getPasswordPre");
    }

    public static String getPasswordPreNew() {
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getPasswordPreNew");
    }

    public static String getDbSecretKey() {
        // Only the third argument tells this lookup apart from the other accessors; the two
        // leading strings are the same in all of them.
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getDbSecretKey");
    }

    public static String getInterfaceSignSecret() {
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getInterfaceSignSecret");
    }

    public static String getJwtShareSecretKey() {
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getJwtShareSecretKey");
    }

    /**
     * Nothing is cached in this class, so every call makes a new SecretKeyLookup.invoke call.
     */
    public static String getExportDownloadTokenSalt() {
        return (String) SecretKeyLookup.invoke("am1hTGTkcgJoMSBzqvYgh6D0NmKzpUSeLLZiVgPhrHJoujOveWYeg0XiX9cclW8ySCH2dN4d", "Y27rlO3fAfG1xMxyAk7DBJDvQVSUZPiu", "getExportDownloadTokenSalt");
    }
}
