package org.jeecg.modules.system.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date helpers of the project modules: the current time in a pattern, and a day shifted by a
 * number of days.
 */
public class CommonDateUtil {

    /** The current time in the given pattern, e.g. "yyyy-MM-dd HH:mm:ss". */
    public static String getNowTime(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The date year-month-day moved by days (negative goes back), as yyyy-MM-dd. */
    public static String dayCalculation(int year, int month, int day, int days) {
        return LocalDate.of(year, month, day).plusDays(days).toString();
    }
}
