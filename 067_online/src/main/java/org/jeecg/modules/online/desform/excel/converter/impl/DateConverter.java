/*
 * Converts date fields. On import, sheet text is parsed into a Date using the format from the
 * widget options. On export, a stored millisecond count becomes a Date. The constructor classifies
 * the format once, so the two common patterns reuse shared DateUtils formatters and any other
 * pattern goes to DateUtils.parseDate with the raw format.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期字段转化器
 */
public class DateConverter extends ForeseeConvert {

    private static final Logger log = LoggerFactory.getLogger(DateConverter.class);

    private String format;
    private boolean isDate;
    private boolean isDateTime;

    public DateConverter(DesformWidget widget) {
        this.model = widget.getKey();
        DesformOptions options = widget.getOptions();
        this.format = options.getFormat();
        // The comparison ignores case, so "YYYY-MM-DD" or "yyyy-MM-dd" sets isDate. A format
        // matching neither pattern leaves both flags false and takes the generic branch.
        String dateFormat = "yyyy-mm-dd";
        String datetimeFormat = "yyyy-mm-dd hh:mm:ss";
        // 简单判断格式
        if (dateFormat.equalsIgnoreCase(format)) {
            isDate = true;
        } else if (datetimeFormat.equalsIgnoreCase(format)) {
            isDateTime = true;
        }
    }

    @Override
    public Date converterToVal(String txt) {
        if (oConvertUtils.isEmpty(txt)) {
            return null;
        }
        try {
            if (isDate) {
                return ((SimpleDateFormat) DateUtils.date_sdf.get()).parse(txt);
            } else if (isDateTime) {
                return ((SimpleDateFormat) DateUtils.datetimeFormat.get()).parse(txt);
            } else {
                return DateUtils.parseDate(txt, format);
            }
        } catch (ParseException e) {
            // Text that does not parse is logged and reported as an error of its row.
            log.error("导入时间转换异常, 导入原值：{}！错误：{}", txt, e.getMessage());
            throw new JeecgBootException("导入时间转换异常, 导入原值：" + txt);
        }
    }

    // 置为日期格式，就不需要再转换了
    @Override
    public Object converterToTxt(String val) {
        if (oConvertUtils.isEmpty(val)) {
            return null;
        }

        try {
            // The value must be a whole number of milliseconds since the epoch; for example "0"
            // gives the epoch start. Anything non-numeric fails Long.parseLong and is returned
            // unchanged, so an export shows the raw text instead of failing.
            return new Date(Long.parseLong(val));
        } catch (Exception e) {
            // 如果转化日期错误直接返回原值，可能存的就是个时间
            log.warn("时间值转化失败,原值返回(该错误因为数据问题请忽略):[" + val + "]！错误：{}", e.getMessage());
            return val;
        }
    }

}
