/*
 * Recognizes numeric code prefixes of two or four digits, optionally padded with zeros to six
 * digits, and cuts a value down to that prefix.
 */
package org.jeecg.modules.online.desform.util;

import java.util.Collection;

/**
 * 编码前缀工具类
 * <p>
 * 支持两种前缀格式：
 * - 2位前缀（值为2位数字，或2位数字后接0000）
 * - 4位前缀（值为4位数字，或4位数字后接00）
 */
public final class FormCodePrefixUtil {

    private static final int SHORT_PREFIX_LENGTH = 2;
    private static final int LONG_PREFIX_LENGTH = 4;

    private FormCodePrefixUtil() {
    }

    public static int detectPrefixLength(String value) {
        if (value == null) {
            return 0;
        }
        // "12" and "120000" give 2, while "1234" and "123400" give 4. "120000" also fits the
        // four-digit pattern, but the short check runs first, so it returns 2.
        if (value.matches("\\d{2}|\\d{2}0000")) {
            return SHORT_PREFIX_LENGTH;
        }
        if (value.matches("\\d{4}|\\d{4}00")) {
            return LONG_PREFIX_LENGTH;
        }
        return 0;
    }

    public static boolean hasPrefix(Collection<String> values) {
        return values != null && values.stream().anyMatch(value -> detectPrefixLength(value) > 0);
    }

    public static String stripPrefix(String value) {
        int prefixLength = detectPrefixLength(value);
        // Returns the leading prefix digits, e.g. "123400" gives "1234". A value such as "123"
        // that fits neither pattern, or null, is returned unchanged.
        return prefixLength > 0 ? value.substring(0, prefixLength) : value;
    }
}
