/*
 * Static helpers for form expressions: they turn date text into epoch milliseconds, move a
 * Calendar to the start or end of its day, measure the gap between two Calendars in a chosen unit,
 * and read an Aviator argument as an Integer. No state is shared; each method works only on its
 * arguments.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.DateUtils;

/**
 * 表达式功能参数解析工具类初始化
 *
 */
@Slf4j
public class FunctionArgUtil {

    /**
     * 传入参数，返回日期long类型数据
     *
     * @return long 类型毫秒时间戳
     */
    public static Long getDateLongVal(String dateStr) {
        Date date;
        Long dateLong = null;
        try {
            // Plain digits are taken as milliseconds as they stand, e.g. "86400000" gives
            // 86400000; other text is parsed with DateUtils' datetime format when longer than ten
            // characters, else its date format, and a failed parse is logged and yields null.
            dateLong = Long.parseLong(dateStr);
        } catch (Exception e) {
            try {
                if (dateStr.length() > 10) {
                    date = DateUtils.datetimeFormat.get().parse(dateStr);
                    dateLong = date.getTime();
                } else {
                    date = DateUtils.date_sdf.get().parse(dateStr);
                    dateLong = date.getTime();
                }
            } catch (ParseException parseException) {
                log.error("日期格式不正确，转化失败", parseException);
            }
        }
        return dateLong;
    }

    /**
     * 小时/分钟/秒/毫秒都为0
     */
    public static void setDatetime0(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * 小时设置为24小时，分钟/秒/毫秒 都为0
     */
    public static void setDatetime24(Calendar calendar) {
        // On a lenient Calendar, the default, hour 24 rolls over to 00:00 of the next day, marking
        // the exclusive end of the current day.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * 计算两个日期之间的差值
     */
    public static Object getDateDiff(Calendar start, Calendar end, String type) {

        if ("y".equalsIgnoreCase(type)) {
            int startYear = start.get(Calendar.YEAR);
            int endYear = end.get(Calendar.YEAR);
            return (endYear - startYear);
        }

        // Each year counts as 12 months. MONTH is 0-based on both sides, so the offset cancels out.
        if ("M".equals(type)) {
            int startMonth = start.get(Calendar.YEAR) * 12 + start.get(Calendar.MONTH);
            int endMonth = end.get(Calendar.YEAR) * 12 + end.get(Calendar.MONTH);
            return (endMonth - startMonth);
        }

        // From here units come from the raw millisecond gap with truncating division, e.g.
        // 90,061,000 ms is 25 h or 1 day; "m" must be lower case because "M" means months, and
        // minutes come back as a Long.
        long diff = end.getTimeInMillis() - start.getTimeInMillis();

        if ("d".equalsIgnoreCase(type)) {
            return (int) (diff / 1000 / 60 / 60 / 24);
        }

        if ("h".equalsIgnoreCase(type)) {
            return (int) (diff / 1000 / 60 / 60);
        }

        if ("m".equals(type)) {
            return (diff / 1000 / 60);
        }

        return null;
    }

    public static Integer getIntVal(Map<String, Object> env, AviatorObject arg) {
        Integer result = null;
        Object positionObj = arg.getValue(env);
        try {
            if (positionObj != null) {
                // Text that is not an integer, such as "12.5", throws inside the try, is logged,
                // and yields null.
                result = Integer.parseInt(positionObj.toString());
            }
        } catch (Exception e) {
            log.error("整数获取失败:" + positionObj.toString(), e);
        }
        return result;
    }


}
