package org.jeecg.modules.jmreport.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the report module's system values show them: the day (yyyy-MM-dd) and the day with
 * the time (yyyy-MM-dd HH:mm:ss).
 */
public class JmReportCommonUtils {

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
