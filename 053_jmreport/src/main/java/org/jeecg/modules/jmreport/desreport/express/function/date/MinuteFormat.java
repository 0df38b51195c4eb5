/*
 * Aviator function "minute" works like "hour" in this document but extracts the two-digit minute.
 * call turns the result into an integer when it is numeric and otherwise keeps it as text.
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
 * 分钟格式化，转换为mm格式
 */
@Slf4j
public class MinuteFormat extends AbstractFunction {
    private static final long serialVersionUID = -8615408520830376541L;

    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        // "08:05:30" has 8 characters, so it is parsed as HH:mm:ss; the minute "05" then becomes
        // 5. Null falls to the catch block and is returned as a null value.
        String m = MinuteFormat.getMinute(env, arg);
        try {
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(m));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(m);
        }
    }

    /**
     * Null or empty text returns immediately. Texts over 8 characters use ExpressUtil's datetime
     * format, and others use HH:mm:ss. A failed parse is logged and the original text is returned.
     */
    protected static String getMinute(Map<String, Object> env, AviatorObject arg) {
        String timeText = FunctionUtils.getStringValue(arg, env);
        if (OkConvertUtils.isEmpty(timeText)) {
            return timeText;
        }
        SimpleDateFormat datetimeFormat = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
        Date date;
        String result = timeText;
        try {
            if (timeText.length() > 8) {
                //yyyy-MM-dd HH:mm:ss
                date = datetimeFormat.parse(timeText);
            } else {
                //HH:mm:ss
                date = timeFormat.parse(timeText);
            }
            result = minuteFormat.format(date);
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The zero-argument form returns an empty string.
     */
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    public String getName() {
        return "minute";
    }
}
