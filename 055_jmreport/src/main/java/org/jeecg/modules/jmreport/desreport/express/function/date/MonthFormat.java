/*
 * Implements month(date). formatMonth reads the argument as text, parses it with ExpressUtil's
 * date-time format when it is longer than 10 characters and with its date format otherwise, then
 * re-formats it as two-digit MM. call turns that into an int, so a March value gives 3 rather than
 * "03". Text that fails to parse comes back unchanged, as a string.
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
 * 获取日期中的月份
 */
public class MonthFormat extends AbstractFunction {
	/** 函数名 */
	public String getName(){
		return "month";
	}


	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String month = formatMonth(env,arg1);
		try {
			return AviatorRuntimeJavaType.valueOf(Integer.parseInt(month));
		} catch (NumberFormatException e) {
			// Reached when the input was empty, or when parsing failed and the kept input text is
			// not an integer.
			return AviatorRuntimeJavaType.valueOf(month);
		}
	}

	protected static String formatMonth(Map<String, Object> env, AviatorObject arg1){
		String dateText = FunctionUtils.getStringValue(arg1, env);
		if(OkConvertUtils.isEmpty(dateText)){
			return dateText;
		}
		SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
		SimpleDateFormat sdf2 = ExpressUtil.getDateFormat();
		SimpleDateFormat sdf3=new SimpleDateFormat("MM");
		Date date = null;
        String result = dateText;
		try {
			 // Length alone picks the parser, so short text that is not a date still goes to the
			 // date format and fails there.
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

}
