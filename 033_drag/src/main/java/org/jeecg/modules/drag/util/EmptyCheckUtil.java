package org.jeecg.modules.drag.util;

import org.jeecg.common.util.oConvertUtils;

/**
 * Value checks of the dashboards.
 */
public class EmptyCheckUtil {

    public static boolean isNotEmpty(Object value) {
        return oConvertUtils.isNotEmpty(value);
    }
}
