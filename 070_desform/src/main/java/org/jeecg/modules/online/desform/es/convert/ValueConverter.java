/*
 * Converts widget values into the shape stored in Elasticsearch. Multi-select picker values become
 * arrays split on commas, date and time text becomes epoch milliseconds using the widget's format
 * pattern, and other values pass through unchanged. convertQueryValue runs search input through
 * the same conversion so query values match stored ones.
 */
package org.jeecg.modules.online.desform.es.convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.util.DesformCheckUtil;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;

/**
 * 控件值转换
 *
 */
public class ValueConverter {
    /**
     * 将控件值转换为es的保存类别
     *
     * @param widgetType
     * @param value
     * @param options
     * @return
     */
    public static Object convertValue(WidgetTypes widgetType, Object value, DesformOptions options) {
        // Empty values return before options are read.
        if (oConvertUtils.isEmpty(value)) {
            return value;
        }
        switch (widgetType) {
            case SELECT_USER:
            case SELECT_DEPART:
            case TABLE_DICT:
            case SELECT_TREE:
                // A single-select picker keeps its plain string via the break below.
                if (options.isMultiple()) {
                    return splitValues(value);
                }
                break;
            case DATE:
            case TIME:
                // DATE and TIME share one parse. Without a format pattern the value is kept as
                // given.
                return parseDateToMillis(value, options.getFormat());
            default:
                break;
        }
        return value;
    }

    /**
     * 对查询值进行转换
     *
     * @param widgetType
     * @param value
     * @param queryItem
     * @return
     */
    public static String convertQueryValue(String widgetType, String value, SuperQueryItem queryItem) {
        if (DesformCheckUtil.hasText(value)) {
            WidgetTypes widgetType1 = WidgetTypes.getByValue(widgetType);
            if (widgetType1 != null) {
                // Query conversion passes only the item's format string in fresh options.
                DesformOptions options = new DesformOptions();
                options.setFormat(queryItem.getFormatStr());
                // A parsed date comes back as a Long, so toString yields its decimal digits.
                value = convertValue(widgetType1, value, options).toString();
            }
        }
        return value;
    }

    /**
     * 多选转为多个值存储
     *
     * @param value
     * @return
     */
    public static Object splitValues(Object value) {
        // Splits with no trimming: "a,b" gives ["a","b"], while "a, b" gives ["a"," b"].
        return value.toString().split(",");
    }

    /**
     * date转为毫秒值
     *
     * @param value
     * @param format
     * @return
     */
    public static Object parseDateToMillis(Object value, String format) {
        if (format == null) {
            return value;
        }

        // A new SimpleDateFormat is made per call because that class is not thread-safe and must
        // not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        try {
            // Parses in the JVM default time zone, with SimpleDateFormat's default lenient
            // parsing.
            return sdf.parse(value.toString()).getTime();
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and the original text is returned, so
            // it is stored unconverted.
            e.printStackTrace();
        }

        return value;
    }
}
