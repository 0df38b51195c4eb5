package org.jeecg.modules.drag.util;

import org.jeecg.common.util.oConvertUtils;

/**
 * Request and value helpers of the dashboards (034), with the members its built callers use.
 */
public class AiUtil {

    /** The text as an Integer, or the default when it holds no number. */
    public static Integer getInteger(String value, Integer defaultValue) {
        return oConvertUtils.getInteger(value, defaultValue);
    }
}
