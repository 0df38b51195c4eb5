/*
 * Converts between Date, Calendar, Timestamp, LocalDate, epoch milliseconds and text, and works
 * out time differences and day, week and month ranges. Formatting and parsing go through
 * cachedFormat, which keeps one SimpleDateFormat per pattern in a per-thread map, so each thread
 * reuses its own instances. describeDifference and the Date overload of difference both feed the
 * Calendar-based difference. The last-week helpers build on startOfDay and endOfDay. As a
 * PropertyEditorSupport subclass, an instance can also act as a data-binding editor that turns
 * request text into a Date through setAsText.
 */
package org.jeecg.modules.jmreport.common.util;

import java.beans.PropertyEditorSupport;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class DateUtils extends PropertyEditorSupport {
    private static final Log LOG = LogFactory.getLog(DateUtils.class);

    public static final String DATE = "yyyy-MM-dd";

    public static final String  MONTH ="yyyy-MM";

    public static final String DATE_UNDERSCORE = "yyyy_MM_dd";

    public static final String CHINESE_DATE = "yyyy年MM月dd日";

    public static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";

    public static final String COMPACT_DATETIME = "yyyyMMddHHmmss";

    public static final String TIME_MINUTE = "HH:mm";
    public static final String TIME_SECOND = "HH:mm:ss";

    public static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    //使用线程变量缓存格式化工厂,SimpleDateFormat线程不安全
    private static ThreadLocal<Map<String, SimpleDateFormat>> FORMAT_CACHE = new ThreadLocal<>();

    /**
     * Returns the calling thread's formatter for the pattern, creating and storing it on first
     * use. The same instance is handed to every later caller on that thread, so a caller that
     * changes its settings (lenience, time zone) changes them for all of them. Do not pass the
     * returned object to another thread.
     */
    public static SimpleDateFormat cachedFormat(String pattern) {
        Map dfMap = FORMAT_CACHE.get();
        SimpleDateFormat df = null;
        // First call on this thread: build the map together with the first formatter, and bind the
        // map to the thread.
        if(dfMap==null){
            dfMap = new HashMap(16);
            df = new SimpleDateFormat(pattern);
            dfMap.put(pattern,df);
            FORMAT_CACHE.set(dfMap);
        }else {
            df = (SimpleDateFormat)dfMap.get(pattern);
            if(df==null){
                df = new SimpleDateFormat(pattern);
                dfMap.put(pattern,df);
                FORMAT_CACHE.set(dfMap);
            }
        }
        return df;

    }

    /**
     * 一天的毫秒数
     */
    public static final long MILLIS_PER_DAY = 24 * 3600 * 1000;
    public static final long MILLIS_PER_HOUR = 3600 * 1000;
    public static final long MILLIS_PER_MINUTE = 60 * 1000;
    public static final long MILLIS_PER_SECOND = 1 * 1000;

    /**
     * A year is taken as a fixed 365 days (31,536,000 seconds), so describeDifference ignores leap
     * days.
     */
    public static final long SECONDS_PER_YEAR = 365 * 24 * 60 * 60;
    public static final long SECONDS_PER_DAY = 24 * 60 * 60;
    public static final long SECONDS_PER_HOUR = 60 * 60;
    public static final long SECONDS_PER_MINUTE = 60;




    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar calendarFromMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        return cal;
    }

    public static Date getDate() {
        return new Date();
    }

    public static Date dateFromMillis(long millis) {
        return new Date(millis);
    }

    /**
     * A null timestamp falls back to today's date in the default zone instead of failing.
     */
    public static String formatDay(Timestamp time) {
        Date date = null;
        if (null != time) {
            date = new Date(time.getTime());
        }
        if (null != date) {
            return cachedFormat(DATE).format(date);
        }
        return formatNow(DATE);
    }

    public static Timestamp parseTimestamp(String text) {
        // parseDate returns null for null, empty or unparsable text, and then getTime throws
        // NullPointerException. Callers must supply valid yyyy-MM-dd text.
        Date date = parseDate(text, cachedFormat(DATE));
        return new Timestamp(date.getTime());
    }

    /**
     * Parse failures are logged and turned into null rather than thrown. The formatter is lenient
     * by default, so out-of-range fields such as month 13 roll over instead of failing.
     */
    public static Date parseDate(String text, SimpleDateFormat sdf) {
        if (null == text || text.isEmpty()) {
            return null;
        }
        Date date = null;
        try {
            date = sdf.parse(text);
        } catch (ParseException e) {
            LOG.error(e.getMessage(), e);
        }
        return date;
    }

    public synchronized static String formatNow(String format) {
        Date date = getDate();
        return cachedFormat(format).format(date);
    }
    /**
     * 将日期根据format传入的格式转换成同样的格式 ，如果格式有误，则会返回当天的时间格式
     * @param date   日期
     * @param format  时间格式
     * @return  返回格式转换后的时间字符串
     */
    public static String reformatDate(String date ,String format){
        // The same pattern is used to parse and to format, which normalises the text (for example,
        // missing leading zeros are added). Text that cannot be parsed is replaced by the current
        // time.
        SimpleDateFormat sformat = cachedFormat(format);
        Date newDate = null;
        try {
            newDate = sformat.parse(date);
        } catch (ParseException e) {
            LOG.error(e.getMessage(), e);
            newDate = new Date();
        }
        return  sformat.format(newDate);
    }


    /**
     * Returns null instead of throwing when either argument is missing.
     */
    public synchronized static String formatDateWith(Date date,String format) {
        if(null == date){
            return null;
        }
        if(null == format || format.isEmpty()){
            return null;
        }
        return cachedFormat(format).format(date);
    }

    public static String formatTimeNow(String format) {
        Date date = new Date();
        SimpleDateFormat sdf = cachedFormat(format);
        return sdf.format(date);
    }

    public static Timestamp timestampFromMillis(long millis) {
        return new Timestamp(millis);
    }

    public static Timestamp timestampFromString(String time) {
        // The text must be epoch milliseconds in decimal; anything else throws
        // NumberFormatException.
        return new Timestamp(Long.parseLong(time));
    }

    public static Timestamp getTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp timestampOf(Date date) {
        return new Timestamp(date.getTime());
    }

    public static Timestamp timestampOf(Calendar cal) {
        return new Timestamp(cal.getTime().getTime());
    }

    public static long getMillis() {
        return System.currentTimeMillis();
    }

    public static long millisOf(Calendar cal) {
        return cal.getTime().getTime();
    }

    public static long millisOf(Date date) {
        return date.getTime();
    }

    public static long millisOf(Timestamp ts) {
        return ts.getTime();
    }

    public synchronized static String formatToday() {
        return cachedFormat(DATE).format(getCalendar().getTime());
    }

    public synchronized static String formatNowWith(SimpleDateFormat formatstr){
        return formatstr.format(getCalendar().getTime());
    }

    public synchronized static String formatDay(Calendar cal) {
        return cachedFormat(DATE).format(cal.getTime());
    }

    public synchronized static String formatDay(Date date) {
        return cachedFormat(DATE).format(date);
    }

    public synchronized static String formatDay(long millis) {
        return cachedFormat(DATE).format(new Date(millis));
    }

    public static String formatClockNow(String pattern) {
        return cachedFormat(pattern).format(getCalendar().getTime());
    }

    public static String formatWith(Calendar cal, String pattern) {
        return cachedFormat(pattern).format(cal.getTime());
    }

    public static String formatAs(Date date, String pattern) {
        return cachedFormat(pattern).format(date);
    }


    public synchronized static String formatMinuteNow() {
        return cachedFormat(DATE_MINUTE).format(getCalendar().getTime());
    }

    public synchronized static String formatMinute(long millis) {
        return cachedFormat(DATE_MINUTE).format(new Date(millis));
    }

    public synchronized static String formatMinute(Calendar cal) {
        return cachedFormat(DATE_MINUTE).format(cal.getTime());
    }

    public synchronized static String formatMinute(Date date) {
        return cachedFormat(DATE_MINUTE).format(date);
    }

    public synchronized static String formatHourMinute() {
        return cachedFormat(TIME_MINUTE).format(getCalendar().getTime());
    }

    public synchronized static String formatHourMinute(long millis) {
        return cachedFormat(TIME_MINUTE).format(new Date(millis));
    }

    public synchronized static String formatHourMinute(Calendar cal) {
        return cachedFormat(TIME_MINUTE).format(cal.getTime());
    }

    public synchronized static String formatHourMinute(Date date) {
        return cachedFormat(TIME_MINUTE).format(date);
    }

    public synchronized static String formatHourMinuteSecond(Date date) {
        return cachedFormat(TIME_SECOND).format(date);
    }

    public static Date parseDateWithPattern(String src, String pattern) throws ParseException {
        return cachedFormat(pattern).parse(src);
    }

    public static Calendar parseCalendar(String src, String pattern) throws ParseException {
        Date date = parseDateWithPattern(src, pattern);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static Timestamp parseTimestampWith(String src, String pattern)
            throws ParseException {
        Date date = parseDateWithPattern(src, pattern);
        return new Timestamp(date.getTime());
    }


    /**
     * Breaks src minus des into years, days, hours, minutes and seconds. Example: 90061 seconds
     * gives 0 years, 1 day (86400), remainder 3661, then 1 hour, 1 minute and 1 second. With an
     * empty format the result is built from the non-zero units only, here "1天1小时1分钟1秒". With a
     * format, its placeholders are filled instead.
     */
    public static String describeDifference(Date src, Date des, String format) {
        Calendar calSrc = Calendar.getInstance();
        calSrc.setTime(src);
        Calendar calDes = Calendar.getInstance();
        calDes.setTime(des);
        boolean doFormat = true;
        if (OkConvertUtils.isEmpty(format)) {
            doFormat = false;
            format = "";
        }

        // Seconds are truncated toward zero. When src is before des the value is negative, no unit
        // passes its "> 0" test, and the unformatted result is an empty string.
        long diff = difference(DiffType.SECONDS, calSrc, calDes);

        long diffYear = diff / (SECONDS_PER_YEAR);
        if (diffYear > 0) {
            // The remainder is taken only after a positive quotient; otherwise diff is already
            // smaller than the unit and stays as it is.
            diff = diff % (SECONDS_PER_YEAR);
            if (!doFormat) {
                format += diffYear + "年";
            }
        }

        long diffDay = diff / (SECONDS_PER_DAY);
        if (diffDay > 0) {
            diff = diff % (SECONDS_PER_DAY);
            if (!doFormat) {
                format += diffDay + "天";
            }
        }
        long diffHour = diff / (SECONDS_PER_HOUR);
        if (diffHour > 0) {
            diff = diff % (SECONDS_PER_HOUR);
            if (!doFormat) {
                format += diffHour + "小时";
            }
        }

        long diffMinute = diff / SECONDS_PER_MINUTE;
        if (diffMinute > 0) {
            diff = diff % SECONDS_PER_MINUTE;
            if (!doFormat) {
                format += diffMinute + "分钟";
            }
        }
        long diffSecond = diff;
        if (diffSecond > 0) {
            if (!doFormat) {
                format += diffSecond + "秒";
            }
        }
        // Placeholders are $Y, $D, $H, $m and $s. Each is replaced with its unit count, including
        // zeros; placeholders absent from the format are simply not used.
        if (doFormat) {
            format = StringUtils.replace(format, "$Y", diffYear + "");
            format = StringUtils.replace(format, "$D", diffDay + "");
            format = StringUtils.replace(format, "$H", diffHour + "");
            format = StringUtils.replace(format, "$m", diffMinute + "");
            format = StringUtils.replace(format, "$s", diffSecond + "");
        }
        return format;
    }


    public static long difference(DiffType flag, Date src, Date des) {
        Calendar calSrc = Calendar.getInstance();
        calSrc.setTime(src);
        Calendar calDes = Calendar.getInstance();
        calDes.setTime(des);
        return difference(flag, calSrc, calDes);
    }


    public enum DiffType {
        YEAR, DAY, HOUR, MINUTES, SECONDS;

        /**
         * Enum.values already builds a fresh array, and the clone gives the caller yet another
         * copy it may modify.
         */
        public static DiffType[] valuesCopy() {
            return DiffType.values().clone();
        }

        public static DiffType fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(DiffType.class, name);
        }
    }

    /**
     * Positive when calSrc is later than calDes. DAY through SECONDS divide the millisecond gap
     * with truncation toward zero, so 23h59m counts as 0 days.
     */
    public static long difference(DiffType flag, Calendar calSrc, Calendar calDes) {
        long millisDiff = (millisOf(calSrc) - millisOf(calDes));
        if (flag == DiffType.YEAR) {
            // YEAR compares only the calendar year fields, so two instants one second apart on
            // either side of a year boundary give 1.
            return calSrc.get(Calendar.YEAR) - calDes.get(Calendar.YEAR);
        } else if (flag == DiffType.DAY) {
            return millisDiff / MILLIS_PER_DAY;
        } else if (flag == DiffType.HOUR) {
            return millisDiff / MILLIS_PER_HOUR;
        } else if (flag == DiffType.MINUTES) {
            return millisDiff / MILLIS_PER_MINUTE;
        } else if (flag == DiffType.SECONDS) {
            return millisDiff / MILLIS_PER_SECOND;
        }
        // Reached only when flag is null, since every enum constant is handled above.
        return 0;
    }

    /**
     * Binding hook: text of length 10 with no colon is read as yyyy-MM-dd, and text of length 19
     * whose first colon is past index 0 as yyyy-MM-dd HH:mm:ss. Any other non-blank text is
     * rejected, and blank or null text binds null.
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (StringUtils.hasText(text)) {
            try {
                if (!text.contains(":") && text.length() == 10) {
                    // 设置yyyy-MM-dd格式的时间
                    setValue(cachedFormat(DATE).parse(text));
                } else if (text.indexOf(":") > 0 && text.length() == 19) {
                    // 设置yyyy-MM-dd HH:mm:ss格式的时间
                    setValue(cachedFormat(DATETIME).parse(text));
                } else {
                    // This exception is not a ParseException, so the catch below does not wrap it
                    // and it propagates as is.
                    throw new IllegalArgumentException("Could not parse date, date format is error ");
                }
            } catch (ParseException ex) {
                IllegalArgumentException iae = new IllegalArgumentException("Could not parse date: " + ex.getMessage());
                // Keeps the ParseException as the cause so the original parse position stays in
                // the stack trace.
                iae.initCause(ex);
                throw iae;
            }
        } else {
            setValue(null);
        }
    }

    public static int getYear() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(getDate());
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Both dates must be non-null. Only the millisecond values are compared, so two dates at the
     * same instant return 0.
     */
    public static int compareDates(Date src, Date des) {
        if (src.getTime() < des.getTime()) {
            return -1;
        } else if (src.getTime() > des.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 获取周范围
     *
     * @param year
     * @param week
     */
    public static String weekRange(int year, int week) {
        // With the offset at 0, only out-of-range weeks are shifted. Week 53 becomes week 1 of the
        // next year, week 0 becomes week 52 of the previous year, and weeks 1 to 52 are used as
        // given.
        int targetNum =0;
        if(week+targetNum>52){
            year ++;
            week +=targetNum-52;
        }
        else if(week+targetNum<=0){
            year --;
            week +=targetNum+52;
        }else {
            week +=targetNum;
        }

        SimpleDateFormat sdf = DateUtils.cachedFormat(DATE);
        Calendar cal = Calendar.getInstance();
        // Weeks run Sunday to Saturday here. How week 1 is numbered still follows the default
        // locale's minimal days in the first week.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        // Moves to the Sunday of the chosen week. Adding 6 days below gives that week's Saturday,
        // and both are returned as "begin,end".
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        String beginDate = DateUtils.formatAs(cal.getTime(), DATE);

        cal.add(Calendar.DAY_OF_WEEK, 6);
        String endDate = DateUtils.formatAs(cal.getTime(), DATE);
        return beginDate + "," + endDate;
    }

    /**
     * 获取月开始和结束时间
     *
     * @param year
     * @param month
     * @return
     */
    public static String monthRange(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // Day 1 is set before the month, so a current day such as the 31st cannot overflow a
        // shorter target month into the next one. The month parameter is 1-based and is turned
        // into Calendar's 0-based value.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        // Replacing dd with digits puts literal day text into the pattern: "yyyy-MM-01" for the
        // start, and for a 30-day month "yyyy-MM-30" for the end. getActualMaximum accounts for
        // February in leap years.
        String beginDate = DateUtils.formatAs(cal.getTime(), DATE.replace("dd", "01"));
        String endDate = DateUtils.formatAs(cal.getTime(), DATE.replace("dd", cal.getActualMaximum(Calendar.DAY_OF_MONTH) + ""));
        return beginDate + ',' + endDate;
    }

    /**
     * @title: getBeginDayOfLastWeek
     * @description:获取上周开始时间 (周一开始)
     * @return: java.util.Date
     */
    public static Date getBeginDayOfLastWeek() {

        Date date = new Date();
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);
        // Sunday (1) is treated as 8, so it counts as the last day of the current Monday-to-Sunday
        // week.
        if (dayofweek == Calendar.SUNDAY) {
            dayofweek += 7;
        }
        // 2 minus the weekday gives this week's Monday, and minus 7 gives the previous Monday.
        // Monday (2) gives -7, Wednesday (4) gives -9, and Sunday (8) gives -13.
        cal.add(Calendar.DATE, 2 - dayofweek - 7);
        return startOfDay(cal.getTime());
    }

    /**
     * @title: getEndDayOfLastWeek
     * @description:获取上周结束时间(周日结束)
     * @return: java.util.Date
     */
    public static Date getEndDayOfLastWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.getBeginDayOfLastWeek());

        // Six days after last week's Monday is its Sunday, which endOfDay then extends to
        // 23:59:59.999.
        cal.add(Calendar.DAY_OF_WEEK, 6);
        Date weekEndSta = cal.getTime();
        return endOfDay(weekEndSta);
    }

    /**
     * A null date means today. Hours, minutes, seconds and milliseconds are cleared, in the
     * default time zone.
     */
    public static Timestamp startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        if(null != date) {
            calendar.setTime(date);
        }
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(calendar.getTimeInMillis());
    }


    /**
     * The last millisecond of the day (23:59:59.999), so a range ending here includes the whole
     * day.
     */
    public static Timestamp endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        if(null != date) {
            calendar.setTime(date);
        }
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),23,59,59);
        calendar.set(Calendar.MILLISECOND, 999);
        return new Timestamp(calendar.getTimeInMillis());
    }
    
    
    
    /**
     * field is a Calendar field constant and num may be negative. Calendar.add carries into larger
     * fields and clamps the day, so one month added to the 31st lands on the last day of a shorter
     * month.
     */
    public static String shiftFormatted(int num, Date date, SimpleDateFormat sdf, int field) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        ca.add(field, num);
        return sdf.format(ca.getTime());
    }
    
    
    public static Date shiftDate(int num, Date date, int field) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        ca.add(field, num);
        return ca.getTime();
    }
    
    
    public static Date toDate(LocalDate localDate) {
        if(null == localDate){
            return null;
        }
        //默认时区
        ZoneId zone = ZoneId.systemDefault();

        //Combines this date with the time of midnight to create a ZonedDateTime
        // at the start of this date in the specified time-zone.
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(zone);

        return Date.from(zonedDateTime.toInstant());
    }
    
    
    public static LocalDate toLocalDate2(Date date) {
        if(null == date){
            return null;
        }
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        // The calendar day is read in the JVM default zone, so the same Date can map to different
        // days under different zones.
        return instant.atZone(zone).toLocalDate();
    }
}
