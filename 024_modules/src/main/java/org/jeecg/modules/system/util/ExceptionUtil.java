package org.jeecg.modules.system.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into the text that the callers log.
 */
public class ExceptionUtil {

    /** The exception's stack trace as text. */
    public static String getExceptionMessage(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }
}
