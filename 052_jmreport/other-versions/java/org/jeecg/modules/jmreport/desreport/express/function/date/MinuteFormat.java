/*
 * Implements the expression function minute, which works like hour but formats with mm. The
 * argument is read as text and parsed with the ExpressUtil datetime format when it is longer than
 * 8 characters, or as HH:mm:ss otherwise, and its minute is returned as an integer. On a parse
 * failure the error is logged and the unchanged input is returned, which call then passes back as
 * a string.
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
 * 从日期时间中获取分钟
 */
public class MinuteFormat extends AbstractFunction {
    private static final Logger logger = LoggerFactory.getLogger(MinuteFormat.class);
    private static final long serialVersionUID = -8615408520830376541L;

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String m = formatMinute(env, arg);
        try {
            // "12:34:56" has 8 characters, so the time pattern is used, the formatted minute is
            // "34" and the result is 34; an empty input stays empty and is returned as a string
            // because parseInt rejects it.
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(m));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(m);
        }
    }
    protected static String formatMinute(Map<String, Object> env, AviatorObject arg){
        String temp = FunctionUtils.getStringValue(arg, env);
        if (OkConvertUtils.isEmpty(temp)) {
            return temp;
        }
        SimpleDateFormat datetimeFormat = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("mm");
        String result = temp;
        try {
            Date date;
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
        // Called with no argument, the function returns an empty string.
        return AviatorRuntimeJavaType.valueOf("");
    }

    @Override
    public String getName() {
        return "minute";
    }

}
