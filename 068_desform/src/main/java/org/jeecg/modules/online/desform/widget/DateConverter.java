/*
 * Parses imported date text into a Date using the widget's configured format, and turns stored
 * millisecond timestamps back into Date objects for display. The constructor chooses one of three
 * parse paths from the format once, and parseDate follows that choice on every call. Parse
 * failures are logged and produce null.
 */
package org.jeecg.modules.online.desform.widget;

import java.text.ParseException;
import java.util.Date;

import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateConverter extends ListDictConverter {
    private static final Logger logger = LoggerFactory.getLogger(DateConverter.class);
    private String format;
    private boolean dateOnly;
    private boolean dateTime;


    public DateConverter(DesformWidget widget) {
        model = widget.getKey();
        format = widget.getOptions().getFormat();
        // The comparison ignores case, so "YYYY-MM-DD" also selects the date-only path; any other
        // format falls through to DateUtils.parseDate.
        String dateOnlyFormat = "yyyy-mm-dd", dateTimeFormat = "yyyy-mm-dd hh:mm:ss";
        if (dateOnlyFormat.equalsIgnoreCase(format)) {
            dateOnly = true;
        } else if (dateTimeFormat.equalsIgnoreCase(format)) {
            dateTime = true;
        }
    }

    public Date parseDate(String text) {
        if (oConvertUtils.isEmpty(text)) {
            return null;
        }
        try {
            if (dateOnly) {
                return DateUtils.date_sdf.get().parse(text);
            } else if (dateTime) {
                return DateUtils.datetimeFormat.get().parse(text);
            } else {
                return DateUtils.parseDate(text, format);
            }
        } catch (ParseException e) {
            // A bad import cell is logged and turned into null, so the row continues without a
            // date.
            logger.error("导入时间转换异常, 导入原值：{}！错误：{}", text, e.getMessage());
            return null;
        }
    }

    @Override
    public Object getDisplayText(String val2) {
        if (oConvertUtils.isEmpty(val2))
            return null;
        try {
            // A stored value such as "1700000000000" is read as epoch milliseconds; non-numeric
            // text is logged and returned unchanged.
            return new Date(Long.parseLong(val2));
        } catch (Exception e) {
            logger.warn("时间值转化失败,原值返回(该错误因为数据问题请忽略):[" + val2 + "]！错误：{}", e.getMessage());
        }
        return val2;
    }

    @Override
    public Object getValue2(String unresolvedVal) {
        return parseDate(unresolvedVal);
    }
}
