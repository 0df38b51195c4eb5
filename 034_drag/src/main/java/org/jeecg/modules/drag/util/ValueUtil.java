package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.springframework.util.StreamUtils;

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

    /** A field's column name (camelCase to snake_case), as DragCommonUtil.toSnakeCase makes it. */
    public static String toColumnName(String field) {
        return DragCommonUtil.toSnakeCase(field);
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

    /** The value, or the default when it is null. */
    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** The value as JSON, URL-encoded (UTF-8): an entry of an exported page. */
    public static String toJsonString(Object value) {
        return URLEncoder.encode(JSON.toJSONString(value), StandardCharsets.UTF_8);
    }

    /** The exported page's entries as one JSON text. */
    public static String encodeMap(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /** The stream's text (UTF-8). */
    public static String readStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
        }
    }
}
