/*
 * Aviator expression function "isnumber" that converts its single argument to a string through
 * ExpressUtil.getArgString and returns whether ExpressUtil.isNumber accepts it, as a boolean
 * expression value.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 判断是不是数字
 *
 */
public class IsNumberFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
		// 先把参数转化为字符串
		String v = ExpressUtil.getArgString(arg,env);
		if (ExpressUtil.isNumber(v)) {
			return AviatorRuntimeJavaType.valueOf(true);
		} else
			return AviatorRuntimeJavaType.valueOf(false);
	}

	/**
	 * With no argument there is nothing to test, so the result is false rather than an error.
	 */
	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf(false);
	}

	@Override
	public String getName() {
		return "isnumber";
	}

}
