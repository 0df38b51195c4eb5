/*
 * Implements the expression function hour, which reads one argument as text and returns its hour
 * of day as an integer. Text longer than 8 characters is parsed with the shared datetime format
 * from ExpressUtil, and shorter text as HH:mm:ss. If parsing fails, the error is logged and the
 * original text comes back unchanged; call then returns it as a string because it is not an
 * integer.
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

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从日期时间中获取小时
 */
public class HourFormat extends AbstractFunction {
    private static final Logger logger = LoggerFactory.getLogger(HourFormat.class);

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String h = formatHour(env, arg);
        try {
            // The two-digit hour becomes a number, so "09:30:00" gives "09" and then 9; text that
            // is not an integer, including an empty result, falls back to a string.
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(h));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(h);
        }
    }
    protected static String formatHour(Map<String, Object> env, AviatorObject arg){
        String temp = FunctionUtils.getStringValue(arg, env);
        if (OkConvertUtils.isEmpty(temp)) {
            return temp;
        }
        SimpleDateFormat datetimeFormat = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("HH");
        Date date = null;
        String result = temp;
        try {
            if (temp.length() > 8) {
                date = datetimeFormat.parse(temp);
            } else {
                date = sdfTime.parse(temp);
            }
            result = sdfMonth.format(date);
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {
        // Called with no argument, the function yields an empty string.
        return AviatorRuntimeJavaType.valueOf("");
    }

    @Override
    public String getName() {
        return "hour";
    }

}
