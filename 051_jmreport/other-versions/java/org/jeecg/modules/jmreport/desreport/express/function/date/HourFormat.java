/*
 * Aviator function "hour": it parses its one argument as a full datetime or as a time of day, and
 * returns the hour as an Integer. Empty input comes back unchanged, and the zero-argument form
 * returns an empty string.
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

import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HourFormat extends AbstractFunction {

	private static final Logger logger = LoggerFactory.getLogger(HourFormat.class);
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String value = FunctionUtils.getStringValue(arg1, env);
		if(ObjectUtil.isEmpty(value)) {
			return AviatorRuntimeJavaType.valueOf(value);
		}
		SimpleDateFormat sdf = ExpressUtil.getDatetimeFormat();
		SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat df2 = new SimpleDateFormat("HH");
		String  dt = value;
		try {
			Date date = null;
			// Eight characters fit the HH:mm:ss pattern exactly, so "13:05:00" goes to df1 and
			// gives "13". Anything longer is parsed with the shared datetime format instead.
			if(value.length()>8) {
				date = sdf.parse(value);
			}else {
				date = df1.parse(value);
			}
			dt = df2.format(date);
		} catch (ParseException e) {
			// dt still holds the raw input here; it is returned as text if it is not numeric.
			logger.error(e.getMessage(), e);
		}
		try {
			// Turns the two-digit hour text into a number, so "09" becomes 9. Unparsed raw input
			// that is not numeric falls through to the catch and stays a string.
			return AviatorRuntimeJavaType.valueOf(Integer.parseInt(dt));
		} catch (NumberFormatException e) {
			return AviatorRuntimeJavaType.valueOf(dt);
		}
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		// Called when the expression passes no argument, giving an empty string rather than an
		// error.
		return AviatorRuntimeJavaType.valueOf("");
	}

	@Override
	public String getName() {
		// Aviator looks the function up by this name.
		return "hour";
	}

}
