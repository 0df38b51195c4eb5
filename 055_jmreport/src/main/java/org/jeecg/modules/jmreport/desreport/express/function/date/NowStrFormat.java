/*
 * Implements nowstr(), which formats the current moment with ExpressUtil's date-time format and
 * returns it as a string. Only the zero-argument form is overridden.
 */
package org.jeecg.modules.jmreport.desreport.express.function.date;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 获取当前日期时间字符串
 */
public class NowStrFormat extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "nowstr";
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
        // Each evaluation reads the clock again, so two nowstr calls in one report can differ.
        Date dt = new Date();
		SimpleDateFormat datetimeFormat = ExpressUtil.getDatetimeFormat();
		String nowTime = datetimeFormat.format(dt);
		return AviatorRuntimeJavaType.valueOf(nowTime);
	}

}
