/*
 * A single static string test in a class that cannot be instantiated.
 */
package org.jeecg.modules.seal.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /** Null, empty or blank. */
    public static boolean strIsEmpty(String s) {
        // trim strips characters up to U+0020, so a string made only of spaces or tabs counts as
        // empty.
        return s == null || s.trim().isEmpty();
    }
}
