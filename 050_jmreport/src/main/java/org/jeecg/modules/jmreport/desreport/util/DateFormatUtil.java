/*
 * Checks that a date text has exactly the given length and comes back unchanged after a
 * parse-then-format round trip with the given SimpleDateFormat pattern.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期文本格式校验
 */
public class DateFormatUtil {

    /** 文本长度为 length，且按 format 解析后再格式化仍是原文本 */
    public static boolean checkFormat(int length, String text, String format) {
        if (text == null || text.length() != length) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // Lenient parsing can accept out-of-range fields, so only text that formats back
            // identically passes.
            return text.equals(sdf.format(sdf.parse(text)));
        } catch (ParseException e) {
            return false;
        }
    }
}
