/*
 * Collects date helpers built on Date, Calendar and java.time. SimpleDateFormat is not
 * thread-safe, so each shared pattern sits in a ThreadLocal that gives every thread its own
 * instance. Methods that take an arbitrary pattern build a fresh formatter on each call instead.
 * Arithmetic and comparisons go through the default Calendar, so they follow the system time zone
 * and locale.
 */
package org.jeecg.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formats, parsing and date arithmetic.
 */
public class DateUtils {

    /**
     * Call get() on each use to obtain the current thread's formatter, and don't hand that
     * instance to another thread.
     */
    public static final ThreadLocal<SimpleDateFormat> date_sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    public static final ThreadLocal<SimpleDateFormat> yyyyMMdd = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
    public static final ThreadLocal<SimpleDateFormat> date_sdf_wz = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy年MM月dd日"));
    public static final ThreadLocal<SimpleDateFormat> time_sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));
    public static final ThreadLocal<SimpleDateFormat> yyyymmddhhmmss = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
    public static final ThreadLocal<SimpleDateFormat> short_time_sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm"));
    public static final ThreadLocal<SimpleDateFormat> datetimeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /** Now. */
    public static Date getDate() {
        return new Date();
    }

    /** Now in the given pattern. */
    public static String getDate(String format) {
        // A new formatter per call allows any pattern; an invalid pattern makes SimpleDateFormat
        // throw IllegalArgumentException.
        return new SimpleDateFormat(format).format(new Date());
    }

    public static Timestamp getTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static LocalDate getLocalDate() {
        return LocalDate.now();
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return datetimeFormat.get().format(new Date());
    }

    public static String formatDateTime() {
        return now();
    }

    /** yyyy-MM-dd. */
    public static String formatDate(Date date) {
        return date == null ? null : date_sdf.get().format(date);
    }

    public static String formatDate(Date date, String format) {
        return date == null ? null : new SimpleDateFormat(format).format(date);
    }

    /** The time (now when null) as yyyyMMdd, e.g. for a dated folder. */
    public static String timestamptoStr(Timestamp time) {
        return yyyyMMdd.get().format(time == null ? new Date() : time);
    }

    public static Date parseDate(String src, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(src);
    }

    /** Parse with the given format; null when the text does not fit. */
    public static Date str2Date(String str, SimpleDateFormat sdf) {
        // Null or empty text gives null. A ParseException is swallowed, so malformed text also
        // gives null. parse reads a leading match, so text after a valid date is ignored.
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDays(Date date, int amount) {
        return add(date, Calendar.DAY_OF_MONTH, amount);
    }

    public static Date addHours(Date date, int amount) {
        return add(date, Calendar.HOUR_OF_DAY, amount);
    }

    public static Date addMinutes(Date date, int amount) {
        return add(date, Calendar.MINUTE, amount);
    }

    /**
     * Calendar.add carries into larger fields: one day added to a month's last day lands on the
     * next month's first day. A negative amount moves back in time, and a null date fails in
     * setTime.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static boolean isSameDay(Date a, Date b) {
        return same(a, b, Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameWeek(Date a, Date b) {
        return same(a, b, Calendar.WEEK_OF_YEAR);
    }

    public static boolean isSameMonth(Date a, Date b) {
        return same(a, b, Calendar.MONTH);
    }

    public static boolean isSameYear(Date a, Date b) {
        return same(a, b, Calendar.YEAR);
    }

    /**
     * Requiring the same YEAR keeps the compared field inside one calendar year, so the same month
     * of two different years is not the same month. A week that spans New Year has WEEK_OF_YEAR 1
     * in both years but different YEAR values, so its two ends compare false. A null on either
     * side gives false.
     */
    private static boolean same(Date a, Date b, int field) {
        if (a == null || b == null) {
            return false;
        }
        Calendar x = Calendar.getInstance();
        Calendar y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(field) == y.get(field);
    }

    /** Whole days from today to the date (negative when it has passed). */
    public static long calculateDaysDifference(Date date) {
        // The date is reduced to a calendar day in the system zone before counting, so the time of
        // day is ignored: tomorrow at any hour gives 1, and today gives 0.
        LocalDate end = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(LocalDate.now(), end);
    }
}
