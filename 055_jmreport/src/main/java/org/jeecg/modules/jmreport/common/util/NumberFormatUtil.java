package org.jeecg.modules.jmreport.common.util;

/**
 * Number patterns of the report's cells.
 */
public class NumberFormatUtil {

    /**
     * The pattern with decimal places: decimalPlaces of them where given, else as many as text has
     * after its first "." (for example "###,##0" and "12.345" give "###,##0.000").
     */
    public static String appendDecimalPattern(Integer decimalPlaces, String pattern, String text) {
        int places = 0;
        if (decimalPlaces != null) {
            places = decimalPlaces;
        } else if (text != null && text.contains(".")) {
            places = text.length() - text.indexOf('.') - 1;
        }
        if (places <= 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern).append('.');
        for (int i = 0; i < places; i++) {
            sb.append('0');
        }
        return sb.toString();
    }
}
