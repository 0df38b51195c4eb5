/*
 * Implements the expression function isnumber: ExpressUtil.getArgString turns the argument into
 * text, and the boolean result is whatever ExpressUtil.isNumeric says about that text.
 */
package org.jeecg.modules.jmreport.desreport.express.function.judge;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 判断字符串是否能转成数字
 */
public class IsNumberFormat extends AbstractFunction  {
	/** 函数名 */
	public String getName(){
		return "isnumber";
	}

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String str = ExpressUtil.getArgString(arg1,env);
		if(ExpressUtil.isNumeric(str)){
			return AviatorRuntimeJavaType.valueOf(true);
		}
		return AviatorRuntimeJavaType.valueOf(false);
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		// With no argument isnumber answers false instead of raising an arity error.
		return AviatorRuntimeJavaType.valueOf(false);
	}

}
