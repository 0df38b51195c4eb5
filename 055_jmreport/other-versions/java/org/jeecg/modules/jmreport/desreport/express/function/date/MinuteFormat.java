/*
 * Implements minute(text), which takes the two-digit minute from datetime or time-of-day text and
 * returns it as an integer where it can. formatMinute uses ExpressUtil's datetime pattern for text
 * longer than eight characters, the length of HH:mm:ss, and uses HH:mm:ss otherwise. On a parse
 * failure it logs the error and returns the text unchanged. call then turns the minute into an int
 * and keeps any other text as a string.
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
 * 获取日期分钟格式化
 *
 * 将 "yyyy-mm-dd hh:mm:ss"或"hh:mm:ss" 时间转换为 "mm"格式
 *
*/
@Slf4j
public class MinuteFormat extends AbstractFunction {

    private static final long serialVersionUID = -8615408520830376541L;

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String m = formatMinute(env,arg);
        try {
            // For 14:05:00 the formatted minute is 05, which parses to 5; empty or unparsable text
            // throws NumberFormatException and is returned as text.
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(m));
        } catch (NumberFormatException e) {
            return AviatorRuntimeJavaType.valueOf(m);
        }
    }

    /**
     * 获取日期分钟
     */
	protected static String formatMinute(Map<String, Object> env, AviatorObject arg) {
		 String temp = FunctionUtils.getStringValue(arg, env);
	        if(OkConvertUtils.isEmpty(temp)){
	            return temp;
	        }
	        SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
	        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
	        SimpleDateFormat sdf3 = new SimpleDateFormat("mm");
	        String result = temp;
	        try {
	            Date date;
				if(temp.length()>8){
	                date = sdf1.parse(temp);
	            }else{
	                date = sdf2.parse(temp);
	            }
	            result = sdf3.format(date);
	        } catch (ParseException e) {
	            log.error(e.getMessage(), e);
	        }
	        return result;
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
