/*
 * Aviator function named "date" that takes one value and parses it with one of two ExpressUtil
 * formats, chosen by the value's length. It then re-formats the result with the shorter format. A
 * value that is empty or fails to parse comes back unchanged, and the zero-argument form yields an
 * empty string.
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
 * 日期转换：yyyy-MM-dd HH:mm:ss 格式化后 yyyy-MM-dd
 *
 */
public class DateFormat  extends AbstractFunction {
    private static final Logger logger = LoggerFactory.getLogger(DateFormat.class);
    @Override
    public AviatorObject call( Map<String, Object> map, AviatorObject aviatorObject) {
        String val = FunctionUtils.getStringValue( aviatorObject,map);
        // Empty input, null included, is passed back as is, without any parsing.
        if(OkConvertUtils.isEmpty(val)){
            return AviatorRuntimeJavaType.valueOf(val);
        }
        SimpleDateFormat longDate = ExpressUtil.getDatetimeFormat();
        SimpleDateFormat shortDate= ExpressUtil.getDateFormat();
        Date d = null;
        String ret = val;
        try {
            // Text longer than ten characters goes to the long format; text of ten characters or
            // fewer goes to the short one.
            if(val.length()> 10){
                 d = longDate.parse(val);
            }else{
                 d = shortDate.parse(val);
            }

            ret = shortDate.format(d);
        } catch (ParseException e) {
            // After a failure ret still holds the original text, so the call simply echoes its
            // input.
            logger.warn("DateFormat时间转化失败"+e.getMessage());
        }
        return AviatorRuntimeJavaType.valueOf(ret);
    }

    @Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }


    @Override
    public String getName() {
        return "date";
    }

}
