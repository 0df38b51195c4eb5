package org.jeecg.modules.online.desform.util;

import org.jeecg.common.util.oConvertUtils;

/** The form designer's value checks. */
public class DesformCheckUtil {

    /** True when the text holds a character that is not white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** True when the value is neither null nor empty (as oConvertUtils counts it). */
    public static boolean isNotEmpty(Object value) {
        return oConvertUtils.isNotEmpty(value);
    }

    /** True when a dictionary code is given (the translation collects only such codes). */
    public static boolean isValidDictCode(String dictCode) {
        return oConvertUtils.isNotEmpty(dictCode);
    }
}
