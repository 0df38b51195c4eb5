/*
 * Implements time(text): text longer than 10 characters is parsed with ExpressUtil's date-time
 * format, and shorter text with HH:mm:ss itself. The parsed value is written back as HH:mm:ss, so
 * a date-time string yields just its time part and an 8-character time round-trips. Empty or
 * unparsable text is returned unchanged.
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
 * 时间函数
 */
public class TimeFormat extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "time";
	}


    @Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String dateText = FunctionUtils.getStringValue(arg1, env);
		if(OkConvertUtils.isEmpty(dateText)){
			return AviatorRuntimeJavaType.valueOf(dateText);
		}
		SimpleDateFormat sdf1 = ExpressUtil.getDatetimeFormat();
		SimpleDateFormat sdf3=new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		String result = dateText;
		try {
			if(dateText.length()>10){
				date = sdf1.parse(dateText);
			}else{
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over; for
				// example 25:00:00 parses and prints as 01:00:00.
				date = sdf3.parse(dateText);
			}
			result = sdf3.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return AviatorRuntimeJavaType.valueOf(result);
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}


}
