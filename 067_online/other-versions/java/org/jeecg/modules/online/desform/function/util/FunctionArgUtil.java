/*
 * Static helpers for date and argument handling: turning a numeric or date string into epoch
 * milliseconds, moving a Calendar to the start of its day or to the midnight that ends it,
 * measuring the gap between two Calendars in a chosen unit, and reading an Aviator argument as an
 * Integer. setDatetime24 relies on Calendar's default lenient mode, where hour 24 rolls over to
 * 00:00 of the following day. Parsing failures are logged and come back as null rather than being
 * thrown.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.jeecg.common.util.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionArgUtil {
    private static final Logger log = LoggerFactory.getLogger(FunctionArgUtil.class);

    /**
     * A value that Long.parseLong accepts is taken as epoch milliseconds and returned unchanged,
     * so "86400000" yields 86400000; every other value goes on to the date formatters from
     * DateUtils.
     */
    public static Long getDateLongVal(String value) {
        Long dateLong = null;
        try {
            //字符串转换为 Long
            dateLong = Long.parseLong(value);
        } catch (Exception e) {
            try {
                // The choice rests only on length: a 10-character value uses the date-only
                // formatter and a 19-character value uses the datetime one, whatever its content.
                if (value.length() > 10) {//yyyy-MM-dd hh:mm:ss
                    Date d = ((SimpleDateFormat) DateUtils.datetimeFormat.get()).parse(value);
                    dateLong = d.getTime();
                } else {
                    //yyyy-MM-dd
                    Date d = ((SimpleDateFormat) DateUtils.date_sdf.get()).parse(value);
                    dateLong = d.getTime();
                }
            } catch (ParseException parseException) {
                // A string that neither formatter can read leaves dateLong null, and null is what
                // the caller receives.
                log.error("日期格式不正确，转化失败",parseException);
            }
        }
        return dateLong;
    }

    /**
     * 往前取整。 00:00:00
     * @param calendar
     */
    public static void setDatetime0(Calendar calendar) {
        //将小时至0
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        //将分钟至0
        calendar.set(Calendar.MINUTE, 0);
        //将秒至0
        calendar.set(Calendar.SECOND, 0);
        //将毫秒至0
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * 往后取整， 24:00:00
     * @param calendar
     */
    public static void setDatetime24(Calendar calendar) {
        //以小时为单位，24小时制。将小时至24
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        //将分钟至0
        calendar.set(Calendar.MINUTE, 0);
        //将秒至0
        calendar.set(Calendar.SECOND, 0);
        //将毫秒至0
        calendar.set(Calendar.MILLISECOND, 0);
    }


    /**
     * The y and M cases compare calendar fields only, so the day and time are ignored; the other
     * units divide the raw millisecond gap. The result is an Integer for y, M, d and h, a Long for
     * m, and null for any other type.
     */
    public static Object getDateDiff(Calendar start, Calendar end, String type) {
        if ("y".equalsIgnoreCase(type)) {
            int startYear = start.get(Calendar.YEAR);
            int endYear = end.get(Calendar.YEAR);
            return endYear - startYear;
        }
        // M is case-sensitive so it stays apart from m (minutes). For example, start month index
        // 10 and end month index 1 in the following year give 1*12 + 1 - 10 = 3.
        if ("M".equals(type)) {
            int startMonth = start.get(Calendar.MONTH);
            int endMonth = end.get(Calendar.MONTH);
            int yearDiff = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
            return yearDiff * 12 + endMonth - startMonth;
        }
        // Long division truncates toward zero, so a 36-hour gap gives 1 day, and a start after end
        // gives negative results.
        long diff = end.getTimeInMillis() - start.getTimeInMillis();
        if ("d".equalsIgnoreCase(type)) {
            return (int) (diff / 86400000L);
        } else if ("h".equalsIgnoreCase(type)) {
            return (int) (diff / 3600000L);
        } else if ("m".equals(type)) {
            return diff / 60000L;
        } else {
            return null;
        }
    }

    /**
     * 获取 int 类型的数值
     * @param env
     * @param arg
     * @return
     */
    public static Integer getIntVal(Map<String, Object> env, AviatorObject arg) {
        Integer result = null;
        // The argument is evaluated against env first. A null result yields null without logging,
        // while a value such as "3.5" fails parseInt, is logged and also yields null.
        Object positionObj = arg.getValue(env);
        try {
            if (positionObj != null) {
                result = Integer.parseInt(positionObj.toString());
            }
        } catch (Exception e) {
            log.error("整数获取失败:" + positionObj.toString(), e);
        }
        return result;
    }
}
