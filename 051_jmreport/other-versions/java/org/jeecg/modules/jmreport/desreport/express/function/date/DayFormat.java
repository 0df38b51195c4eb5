package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * Aviator function "day": returns the day of month of a date or datetime string as an integer.
 */
public class DayFormat extends AbstractFunction {

	/**
	 * Empty input is returned unchanged. Values longer than 10 characters use the datetime format
	 * and the rest use the date format, so "2021-05-07" gives 7. After a ParseException, dt still
	 * holds the raw input, which is then returned as it is.
	 */
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String value = FunctionUtils.getStringValue(arg1, env);
		if(ObjectUtil.isEmpty(value)) {
			return AviatorRuntimeJavaType.valueOf(value);
		}
		SimpleDateFormat sdf = ExpressUtil.getDatetimeFormat();
		SimpleDateFormat sdf1 = ExpressUtil.getDateFormat();
		SimpleDateFormat df2 = new SimpleDateFormat("dd");
		String  dt = value;
		try {
			Date date = null;
			if(value.length()>10) {
				date = sdf.parse(value);
			}else {
				date = sdf1.parse(value);
			}
			dt = df2.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			return AviatorRuntimeJavaType.valueOf(Integer.parseInt(dt));
		} catch (NumberFormatException e) {
			return AviatorRuntimeJavaType.valueOf(dt);
		}
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}


	public String getName() {
		return "day";
	}


}
