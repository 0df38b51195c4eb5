/*
 * paginateSql forwards to ReflectiveInvoker.invokeMethod, passing String.class, and casts the
 * result to String. A non-String result throws ClassCastException.
 */
package org.jeecg.modules.bpm.util;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.bpm.process.ReflectiveInvoker;

@Slf4j
public class SqlPageUtils {

    public static String paginateSql(final String sql, final int pageNo, final int pageSize) {
        return (String) ReflectiveInvoker.invokeMethod("",
            "", "", String.class, null,
            new Object[]{},
            "");
    }
}
