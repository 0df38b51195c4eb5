/*
 * Reformats date and time strings held in a ConvertItem into the pattern named by the component's
 * options.format value. Both format methods first make sure the shared SimpleDateFormat instances
 * exist, then try a fixed list of patterns in order until one parses, and format the result with
 * the configured pattern or a default. Blank or unparseable input comes back as it was. The format
 * methods are synchronized on the class because the shared SimpleDateFormat instances keep parse
 * state and are not thread-safe.
 */
package org.jeecg.modules.online.desform.util.convert;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.util.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * time、date类型的转译
 */
public class DateConverter {
    private static final Logger log = LoggerFactory.getLogger(DateConverter.class);

    /**
     * 日期格式化
     */
    private static SimpleDateFormat defaultDateFormat;
    private static SimpleDateFormat defaultDateTimeFormat;
    private static SimpleDateFormat dateFormatYMd;
    private static SimpleDateFormat dateFormatYMMd;
    private static SimpleDateFormat dateFormatYMdd;
    /**
     * 时间格式化
     */
    private static SimpleDateFormat timeFormatHms;
    private static SimpleDateFormat timeFormatHmsSingleH;
    private static SimpleDateFormat timeFormatHmSs;
    private static SimpleDateFormat timeFormatHmS;
    private static SimpleDateFormat timeFormatHmmS;
    private static SimpleDateFormat timeFormatHHmS;

    /**
     * 初始化日期格式
     */
    public static synchronized void initFormats() {

        // Each shared pattern is created only while its field is still null, so calls after the
        // first do nothing; the two defaults are clones of the instances DateUtils hands out,
        // giving this class its own copies.
        if (defaultDateFormat == null) {
            defaultDateFormat = (SimpleDateFormat) ((SimpleDateFormat) DateUtils.date_sdf.get()).clone();
        }

        if (defaultDateTimeFormat == null) {
            defaultDateTimeFormat = (SimpleDateFormat) ((SimpleDateFormat) DateUtils.datetimeFormat.get()).clone();
        }

        if (dateFormatYMd == null) {
            dateFormatYMd = new SimpleDateFormat("yyyy-M-d");
        }

        if (dateFormatYMMd == null) {
            dateFormatYMMd = new SimpleDateFormat("yyyy-MM-d");
        }

        if (dateFormatYMdd == null) {
            dateFormatYMdd = new SimpleDateFormat("yyyy-M-dd");
        }

        if (timeFormatHms == null) {
            timeFormatHms = new SimpleDateFormat("HH:mm:ss");
        }

        if (timeFormatHmsSingleH == null) {
            timeFormatHmsSingleH = new SimpleDateFormat("H:mm:ss");
        }

        if (timeFormatHmSs == null) {
            timeFormatHmSs = new SimpleDateFormat("H:m:ss");
        }

        if (timeFormatHmS == null) {
            timeFormatHmS = new SimpleDateFormat("H:m:s");
        }

        if (timeFormatHmmS == null) {
            timeFormatHmmS = new SimpleDateFormat("H:mm:s");
        }

        if (timeFormatHHmS == null) {
            timeFormatHHmS = new SimpleDateFormat("HH:m:ss");
        }

    }

    /**
     * Any parse failure becomes null, so the caller can move on to the next pattern.
     */
    private static Date parseDate(SimpleDateFormat format, String value) {
        try {
            return format.parse(value);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Array order is priority: the first pattern that parses wins, and an empty array or no match
     * gives null.
     */
    private static Date parseDateAny(SimpleDateFormat[] formats, String value) {
        for (SimpleDateFormat format: formats) {
            Date result = parseDate(format, value);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public static synchronized String formatDate(ConvertItem convertItem) {
        String value = convertItem.getValue();

        // Null, empty and whitespace-only values are returned as they are, so null stays null.
        if (!StringUtils.isNotBlank(value)) {
            return value;
        }
        initFormats();

        // The date-time pattern comes first: a date-only pattern also accepts "2024-01-02 10:20:30"
        // and drops its time.
        Date date = parseDateAny(new SimpleDateFormat[] {
                defaultDateTimeFormat,
                defaultDateFormat,
                dateFormatYMd,
                dateFormatYMMd,
                dateFormatYMdd
        }, value);

        if (date == null) {
            return value;
        }

        JSONObject element = convertItem.getElement();
        String format = element.getJSONObject("options").getString("format");

        String result;

        try {
            // A null or invalid pattern makes the constructor throw, and the catch falls back to
            // the default date pattern; a pattern such as "yyyy/MM/dd" prints the parsed date with
            // slashes and two-digit month and day.
            SimpleDateFormat newFormat = new SimpleDateFormat(format);
            result = newFormat.format(date);
        } catch (Exception err) {
            result = defaultDateFormat.format(date);
        }
        return result;
    }

    /**
     * 将时间格式转换为指定格式
     */
    public static synchronized String formatTime(ConvertItem convertItem) {
        String value = convertItem.getValue();
        if (!StringUtils.isNotBlank(value)) {
            return value;
        }

        initFormats();

        // Only time-of-day patterns are tried here, in the listed order, and the first one that
        // parses supplies the Date.
        Date date = parseDateAny(new SimpleDateFormat[] {
                timeFormatHms,
                timeFormatHmsSingleH,
                timeFormatHmSs,
                timeFormatHmS,
                timeFormatHmmS,
                timeFormatHHmS
        }, value);

        if (date == null) {
            return value;
        }

        JSONObject element = convertItem.getElement();
        String format = element.getJSONObject("options").getString("format");

        String result;

        try {
            // With options.format "HH:mm", a value "08:30:00" that parses becomes "08:30"; a null
            // or invalid pattern falls back to HH:mm:ss.
            SimpleDateFormat newFormat = new SimpleDateFormat(format);
            result = newFormat.format(date);
        } catch (Exception err) {
            result = timeFormatHms.format(date);
        }
        return result;
    }

    /**
     * 解析数字
     */
    public static int parseInt(ConvertItem convertItem) {
        // Null, blank or non-numeric text such as "12a" or " 12" yields 0 instead of an exception;
        // no shared state is touched, so no lock is taken.
        String value = convertItem.getValue();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
