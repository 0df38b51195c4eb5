package org.jeecg.modules.drag.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;

/** Value helpers of the dashboards' pages (036's index controller). */
public class CommonUtil {

    private CommonUtil() {
    }

    public static boolean isEmpty(Object value) {
        return oConvertUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return oConvertUtils.isNotEmpty(value);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** The value as an int, or 0. */
    public static int getInt(Object value) {
        return oConvertUtils.getInt(value, 0);
    }

    /** The value as text, or null. */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /** The value as text, or the default when it is empty. */
    public static String getStringOrDefault(Object value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value.toString();
    }

    /** Base64 of the text's UTF-8 bytes. */
    public static String encodeBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
