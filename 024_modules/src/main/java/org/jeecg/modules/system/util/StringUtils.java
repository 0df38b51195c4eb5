package org.jeecg.modules.system.util;

/**
 * String helpers of the project modules.
 */
public class StringUtils {

    /** The value as a trimmed string; null becomes "". */
    public static String strTrim(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
