/*
 * Aviator function "date" re-renders a date or datetime string in ExpressUtil's date format. Text
 * longer than 10 characters is parsed with the datetime format, and shorter text with the date
 * format. Unparseable text comes back unchanged.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 日期格式化，转换为yyyy-MM-dd格式
 */
@Slf4j
public class DateFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String dateText = FunctionUtils.getStringValue(arg, env);
        // Null or empty input is returned as is, with no parsing.
        if (OkConvertUtils.isEmpty(dateText)) {
            return AviatorRuntimeJavaType.valueOf(dateText);
        }
        SimpleDateFormat datetimeFormat = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat dateFormat = ExpressUtil.getDateFormat();

        Date date = null;
        String result = dateText;

        try {
            // A 19-character value takes the datetime branch, while a 10-character value takes the
            // date branch. SimpleDateFormat.parse ignores any text after a parsable prefix.
            if (dateText.length() > 10) {
                //yyyy-MM-dd HH:mm:ss
                date = datetimeFormat.parse(dateText);
            } else {
                //yyyy-MM-dd
                date = dateFormat.parse(dateText);
            }
            result = dateFormat.format(date);
        } catch (ParseException e) {
            log.warn("DateFormat时间转化失败" + e.getMessage());
        }
        return AviatorRuntimeJavaType.valueOf(result);
    }

    /**
     * The no-argument form yields an empty string.
     */
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    public String getName() {
        return "date";
    }

}
