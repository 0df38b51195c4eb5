/*
 * Implements the expression function abs: a numeric argument is parsed as a BigDecimal, made
 * non-negative and returned as a plain string, so "-1.50" becomes "1.50" with its scale kept.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 取绝对值
 */
public class AbsFormat extends AbstractFunction{
	/** 函数名 */
	public String getName(){
		return "abs";
	}

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
		String str = ExpressUtil.getArgString(arg1,env);
		if(ExpressUtil.isNumeric(str)){
			BigDecimal bd = new BigDecimal(str);
			bd = bd.abs();
			// toPlainString keeps large values out of exponent form, so 1E+3 prints as 1000.
			return AviatorRuntimeJavaType.valueOf(bd.toPlainString());
		}
		// Non-numeric text yields the string NAN, not an exception.
		return AviatorRuntimeJavaType.valueOf("NAN");
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}

}
