/*
 * Implements the report expression function isdate. Its one argument is read as a string and
 * trimmed, and the result is true when JmReportUtil.isValidDateText accepts it as either a full
 * date-time or a date-only text. Otherwise the result is false.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;

/**
 * 传入参数是否为日期、时间字符串
 */
public class IsDateFormat extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "isdate";
	}

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String stringValue = FunctionUtils.getStringValue(arg1, env);
		// Returns before trim is called, so an empty argument never reaches the pattern checks.
		if(OkConvertUtils.isEmpty(stringValue)){
			return AviatorRuntimeJavaType.valueOf(false);
		}
		//判断数据类型
		String value = stringValue.trim();
		int length = value.length();
		// The result is true when either the date-time check or the date-only check accepts the
		// trimmed text.
		boolean legalDate = JmReportUtil.isValidDateText(value.length(), value, "yyyy-MM-dd HH:mm:ss");
		boolean date = JmReportUtil.isValidDateText(length, value, "yyyy-MM-dd");
		if(!legalDate && !date){
			return AviatorRuntimeJavaType.valueOf(false);
		}
		return AviatorRuntimeJavaType.valueOf(true);
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		// Calling isdate with no argument yields false rather than an arity error.
		return AviatorRuntimeJavaType.valueOf(false);
	}

}
