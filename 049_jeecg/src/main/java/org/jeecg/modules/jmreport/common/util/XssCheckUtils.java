package org.jeecg.modules.jmreport.common.util;

import java.util.regex.Pattern;

/**
 * The report's check of a request address for script injection (the token interceptor refuses
 * such an address): markup or quote characters, or a script scheme or event handler.
 */
public class XssCheckUtils {

    private static final Pattern XSS = Pattern.compile("[<>\"']|javascript:|vbscript:|on\\w+\\s*=", Pattern.CASE_INSENSITIVE);

    public static boolean containsXss(String value) {
        return value != null && XSS.matcher(value).find();
    }
}
