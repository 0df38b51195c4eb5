/*
 * Implements the expression function istime, which trims its one argument and reports whether
 * JmReportUtil.isValidDateText accepts it as an HH:mm:ss time. Unlike isdate, only this single
 * pattern is tried.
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
 * 判断是否是时间类型，原理同isdate
 */
public class IsTimeFormat extends AbstractFunction {
    /** 函数名 */
	public String getName(){
		return "istime";
	}

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String stringValue = FunctionUtils.getStringValue(arg1, env);
		// An empty argument answers false before trim is called.
		if(OkConvertUtils.isEmpty(stringValue)){
			return AviatorRuntimeJavaType.valueOf(false);
		}
		// 判断 时间格式HH:mm:ss
		stringValue = stringValue.trim();
		// The length passed is that of the trimmed text, so surrounding spaces do not affect the
		// check.
		boolean result = JmReportUtil.isValidDateText(stringValue.length(), stringValue, "HH:mm:ss");
		return AviatorRuntimeJavaType.valueOf(result);
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf(false);
	}
}
