/*
 * DATEFORMAT expression function: parses a date argument and formats it with a user pattern,
 * lowering its uppercase year and day letters for SimpleDateFormat. Empty input gives an empty
 * string and unparsable input gives null.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * 日期格式化
 * 
 */
public class DateFormat extends AbstractFunction {

	@Override
	public String getName() {
		return "DATEFORMAT";
	}

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
		// 首先取出第一个参数,日期的值
		Object dateObj = arg1.getValue(env);
		if (dateObj == null || "".equals(dateObj.toString())) {
			return AviatorRuntimeJavaType.valueOf("");
		}

		// 把日期时间转换成毫秒数
		Long dateLong = FunctionArgUtil.getDateLongVal(dateObj.toString());
		if (dateLong == null) {
			return null;
		}

		// 输出到日历
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateLong);
		Date date = calendar.getTime();

		// 自定义格式(YYYY-MM-dd)
		Object format = arg2.getValue(env);
		if (format == null || "".equals(format.toString())) {
			// Default pattern, which the rewrite below turns into "yyyy-MM-dd".
			format = "YYYY-MM-DD";
		}
		// Only the pair DD is lowered, so a lone D stays day-of-year, while every Y becomes y:
		// "YYYY/MM/DD" becomes "yyyy/MM/dd".
		String formatStr = format.toString().replace("DD", "dd").replace("Y", "y");

		// 获取结果
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		String result = sdf.format(date);
		return AviatorRuntimeJavaType.valueOf(result);
	}

}
