/*
 * Implements the expression function "minute", which returns the minute of a date-time or time
 * string. extractMinute chooses between the date-time format from ExpressUtil and "HH:mm:ss" by
 * text length, then reformats the parsed value as "mm". call returns that value as an integer when
 * it parses, otherwise as the string.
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
 * 日期转换：yyyy-MM-dd HH:mm:ss 格式化后 mm
 */
public class MinuteFormat extends AbstractFunction {
    private static final Logger logger = LoggerFactory.getLogger(MinuteFormat.class);
    private static final long serialVersionUID = -8615408520830376541L;

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
        String m = extractMinute(env,arg1);
        try {
            // "05" becomes 5. Empty, null or unparsed text fails parseInt and falls back to the
            // plain string.
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(m));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(m);
        }
    }

    protected static String extractMinute(Map<String, Object> env, AviatorObject arg1){
        String val = FunctionUtils.getStringValue(arg1,env);
        // Blank input skips parsing and is returned as is.
        if(OkConvertUtils.isEmpty(val)){
            return val;
        }
        SimpleDateFormat gotFormat = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat needFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat retFormat = new SimpleDateFormat("mm");
        Date d = null;
        String ret = val;
        try {
            // The length test chooses the pattern: "07:45:30" has exactly 8 characters and uses
            // "HH:mm:ss", while longer text uses the date-time format.
            if(val.length()> 8){
                d = gotFormat.parse(val);
            }else{
                d = needFormat.parse(val);
            }
            ret = retFormat.format(d);
        } catch (ParseException e) {
            // Parse errors are only logged, and ret still holds the unchanged input.
            logger.error(e.getMessage(),e);
        }
        return ret;
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

    @Override
    public String getName() {
        return "minute";
    }

}
