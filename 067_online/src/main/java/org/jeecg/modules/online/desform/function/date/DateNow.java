/*
 * DATENOW expression function: takes no arguments and returns the current moment as text in the
 * date-time format from DateUtils.
 */
package org.jeecg.modules.online.desform.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.common.util.DateUtils;

/**
 * 获取当前的日期时间
 * 
 */
public class DateNow extends AbstractFunction {

	@Override
	public String getName() {
		return "DATENOW";
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		// The formatter is fetched from DateUtils.datetimeFormat.get() on each call rather than
		// held in a field.
		SimpleDateFormat datetimeFormat = DateUtils.datetimeFormat.get();
		String now = datetimeFormat.format(new Date());
		return AviatorRuntimeJavaType.valueOf(now);
	}

}
