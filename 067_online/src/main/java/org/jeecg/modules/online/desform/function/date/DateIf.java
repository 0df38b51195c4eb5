/*
 * DATEIF expression function: parses a start date and an end date and sets their time of day by a
 * precision argument. It then passes both calendars and a unit to FunctionArgUtil.getDateDiff and
 * returns the result as a number. Fewer than three arguments, an empty or unparsable date, or a
 * null difference all give null.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Calendar;
import java.util.Map;

import org.jeecg.modules.online.desform.function.util.FunctionArgUtil;

/**
 * 获取两个日期之间的差距
 * 
 */
public class DateIf extends AbstractVariadicFunction {

	@Override
	public String getName() {
		return "DATEIF";
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		int len = args.length;
		if (len < 3) {
			return null;
		}

		Object dateObj1 = args[0].getValue(env);
		if (dateObj1 == null || "".equals(dateObj1.toString())) {
			return null;
		}
		Long dateLong1 = FunctionArgUtil.getDateLongVal(dateObj1.toString());
		if (dateLong1 == null) {
			return null;
		}
		// Each date gets its own Calendar so that start and end can be adjusted separately below.
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(dateLong1);
		
		Object dateObj2 = args[1].getValue(env);
		if (dateObj2 == null || "".equals(dateObj2.toString())) {
			return null;
		}
		Long dateLong2 = FunctionArgUtil.getDateLongVal(dateObj2.toString());
		if (dateLong2 == null) {
			return null;
		}
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(dateLong2);
		
		// 日期精度 日期 日期时间 默认为1 日期
		Object format = args[2].getValue(env);
		// A null precision becomes 1, which takes the else branch below like any value other than
		// "2".
		if (format == null) {
			format = 1;
		}
		// 精度为2时，结束日期取到当天末尾，否则两个日期的时分秒都置零
		if("2".equals(format.toString())) {
			FunctionArgUtil.setDatetime0(calendar1);
			FunctionArgUtil.setDatetime24(calendar2);
		} else {
			FunctionArgUtil.setDatetime0(calendar1);
			FunctionArgUtil.setDatetime0(calendar2);
		}

		// 日期差的单位，默认按天(d)
		String type = "d";
		// Only exactly four arguments read the unit; with five or more, or a null fourth argument,
		// it stays "d".
		if (len == 4) {
			Object typeObj = args[3].getValue(env);
			if (typeObj != null) {
				type = typeObj.toString();
			}
		}

		Object diff = FunctionArgUtil.getDateDiff(calendar1, calendar2, type);
		if (diff == null) {
			return null;
		}
		return AviatorNumber.valueOf(diff);
	}

}
