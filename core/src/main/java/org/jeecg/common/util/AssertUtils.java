package org.jeecg.common.util;

import org.jeecg.common.exception.JeecgBootException;

/**
 * Checks of arguments that end the action with a message when they fail.
 */
public class AssertUtils {

    public static void assertNotEmpty(String message, Object obj) {
        if (oConvertUtils.isEmpty(obj)) {
            throw new JeecgBootException(message);
        }
    }
}
