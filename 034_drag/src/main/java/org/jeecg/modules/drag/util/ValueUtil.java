package org.jeecg.modules.drag.util;

import org.jeecg.common.util.oConvertUtils;

/**
 * Value checks of the dashboards.
 */
public class ValueUtil {

    public static boolean isEmpty(Object value) {
        return oConvertUtils.isEmpty(value);
    }
}
