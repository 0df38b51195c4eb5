package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The name under which part of the report module calls its empty checks and conversions: the
 * members of {@link OkConvertUtils}, and the few more that those callers use.
 */
public class ObjectUtil extends OkConvertUtils {

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String defaultIfBlank(String value, String defaultValue) {
        return StringUtils.defaultIfBlank(value, defaultValue);
    }

    /** The value; a missing (empty) one stops the caller with the message. */
    public static <T> T requireValue(T value, String message) {
        if (isEmpty(value)) {
            throw new IllegalStateException(message);
        }
        return value;
    }

    public static Integer toInteger(Object value) {
        return getInt(value);
    }

    public static Integer toInteger(Object value, Integer defaultValue) {
        return getInt(value, defaultValue);
    }

    public static boolean inArray(String value, String[] array) {
        return array != null && Arrays.asList(array).contains(value);
    }

    /** The value as text for a log or toString. */
    public static String describe(Object value) {
        return String.valueOf(value);
    }

    public static JSONObject copyJson(JSONObject json) {
        return jsonDeepClone(json);
    }

    public static <T> List<T> copyList(List<T> list) {
        return deepCopy(list);
    }
}
