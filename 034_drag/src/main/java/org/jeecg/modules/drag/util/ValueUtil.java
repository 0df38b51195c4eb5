package org.jeecg.modules.drag.util;

import org.jeecg.common.util.oConvertUtils;

/**
 * Value checks of the dashboards.
 */
public class ValueUtil {

    public static boolean isEmpty(Object value) {
        return oConvertUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return oConvertUtils.isNotEmpty(value);
    }

    /** The text, or the default when the text is blank. */
    public static String defaultIfBlank(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /** The value as an int (a number, or text holding one), or the default. */
    public static int getInt(Object value, int defaultValue) {
        return oConvertUtils.getInt(value, Integer.valueOf(defaultValue));
    }

    /** The value as an int (a number, or text holding one), or 0. */
    public static int getInt(Object value) {
        return getInt(value, 0);
    }

    /** The value as text, or the default when it is empty. */
    public static String getString(Object value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value.toString();
    }
}
