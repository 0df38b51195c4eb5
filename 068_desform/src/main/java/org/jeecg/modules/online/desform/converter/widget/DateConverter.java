/*
 * Converts date widget cells. Imported text is parsed into a Date, or into epoch milliseconds when
 * the widget stores timestamps. Stored millisecond strings are turned back into Date objects for
 * output. The constructor reads the widget's format once and chooses which of three parsing paths
 * later calls take.
 */
package org.jeecg.modules.online.desform.converter.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.dict.ListDictConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

@Slf4j
public class DateConverter extends ListDictConverter {
    private final String format;
    private final boolean timestamp;
    //yyyy-mm-dd
    private boolean dateOnly;
    //yyyy-mm-dd hh:mm:ss
    private boolean dateTime;

    public DateConverter(DesformWidget widget) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        this.format = options.getFormat();
        // A missing timestamp option counts as false.
        this.timestamp = options.getTimestamp() != null && options.getTimestamp();
        String dateFormat = "yyyy-mm-dd";
        String datetimeFormat = "yyyy-mm-dd hh:mm:ss";
        // Formats are compared ignoring case, so "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" select the
        // shared DateUtils formatters; any other format goes to DateUtils.parseDate.
        if(dateFormat.equalsIgnoreCase(this.format)) {
            this.dateOnly = true;
        } else if(datetimeFormat.equalsIgnoreCase(this.format)) {
            this.dateTime = true;
        }
    }

    @Override
    public Object toValue(String txt) {
        Date val = parseDate(txt);
        if(val == null) {
            return null;
        }
        // With timestamp set, a parsed date is returned as a Long of milliseconds; otherwise the
        // Date itself is returned.
        if(this.timestamp) {
            return val.getTime();
        } else {
            return val;
        }
    }

    private Date parseDate(String txt) {
        if(oConvertUtils.isEmpty(txt)) {
            return null;
        }
        Date date;
        try {
            if (this.dateOnly) {
                SimpleDateFormat sdf = DateUtils.date_sdf.get();
                date = sdf.parse(txt);
            } else if (this.dateTime) {
                SimpleDateFormat formatter = DateUtils.datetimeFormat.get();
                date = formatter.parse(txt);
            }  else {
                date = DateUtils.parseDate(txt,this.format);
            }
        } catch (ParseException e) {
            // A parse failure is logged and rethrown as JeecgBootException, so one bad cell stops
            // the conversion instead of yielding null.
            log.error("导入时间转换异常, 导入原值：{}！错误：{}", txt, e.getMessage());
            throw new JeecgBootException("导入时间转换异常, 导入原值：" + txt);
        }
        return date;
    }

    @Override
    public Object toText(String val) {
        if(oConvertUtils.isEmpty(val)) {
            return null;
        } else {
            try{
                // Only a numeric millisecond string becomes a Date; any other text, such as an
                // already formatted date, is logged and returned unchanged.
                return new Date(Long.parseLong(val));
            }catch (Exception e) {
                log.warn("时间值转化失败,原值返回(该错误因为数据问题请忽略):[" + val +"]！错误：{}", e.getMessage());
            }
        }
        return val;
    }
}
