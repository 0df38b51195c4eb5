/*
 * Implements day(text), which takes the day of the month from date or datetime text and returns it
 * as an integer when possible. formatDay parses text longer than ten characters with ExpressUtil's
 * datetime pattern and shorter text with its date pattern, then formats the result as dd. On a
 * parse failure it prints the stack trace and returns the text unchanged, and call passes that
 * text back as a string. With no argument the result is an empty string.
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

/**
 * 获取日期天格式化
 *
 * 将 "yyyy-mm-dd hh:mm:ss"或"yyyy-mm-dd" 时间转换为 "dd"格式
 *
*/
public class DayFormat extends AbstractFunction {

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
        String day = formatDay(env,arg);
        try {
            // A formatted day such as 05 becomes the int 5, while empty text makes parseInt throw.
            return AviatorRuntimeJavaType.valueOf(Integer.parseInt(day));
        } catch (NumberFormatException e) {
            // Text that is not a day number is returned as it is.
            return AviatorRuntimeJavaType.valueOf(day);
        }
    }

    /**
     * 获取日期天
     */
	protected static String formatDay(Map<String, Object> env, AviatorObject arg) {
		 String dateText = FunctionUtils.getStringValue(arg, env);
	        if(OkConvertUtils.isEmpty(dateText)){
	            return dateText;
	        }
	        SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
	        SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
	        SimpleDateFormat sdf3 = new SimpleDateFormat("dd");
	        Date date = null;
	        String result = dateText;
	        try {
	            if(dateText.length()>10){
	                date = sdf1.parse(dateText);
	            }else{
	                date = sdf2.parse(dateText);
	            }
	            result = sdf3.format(date);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        return result;
	}
	
	@Override
    public AviatorObject call(Map<String, Object> env) {
        return AviatorRuntimeJavaType.valueOf("");
    }

	@Override
    public String getName() {
        return "day";
	}

}
