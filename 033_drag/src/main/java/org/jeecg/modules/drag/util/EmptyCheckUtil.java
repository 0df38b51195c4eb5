package org.jeecg.modules.drag.util;

import org.jeecg.common.util.oConvertUtils;

/**
 * Value checks of the dashboards.
 */
public class EmptyCheckUtil {

    public static boolean isEmpty(Object value) {
        return oConvertUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return oConvertUtils.isNotEmpty(value);
    }

    /** The value as an int, or the default when it is empty or not a number. */
    public static int getInt(Object value, int defaultValue) {
        return oConvertUtils.getInt(value, defaultValue);
    }

    /** The value, or the default when it is empty. */
    public static Object defaultIfEmpty(Object value, String defaultValue) {
        return oConvertUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The value as an int, 0 when it is empty or not a number. */
    public static int toInt(Object value) {
        return oConvertUtils.getInt(value, 0);
    }

    /** The value as an Integer, null when it is empty or not a number. */
    public static Integer toInteger(Object value) {
        return oConvertUtils.getInt(value);
    }
}
