package org.jeecg.modules.jmreport.common.util;

/**
 * Text checks of the report's cell formulas.
 */
public class DateUtil {

    /** Whether text holds any of the strings (false for a null text). */
    public static boolean containsAny(String[] strings, String text) {
        if (text == null || strings == null) {
            return false;
        }
        for (String s : strings) {
            if (text.contains(s)) {
                return true;
            }
        }
        return false;
    }
}
