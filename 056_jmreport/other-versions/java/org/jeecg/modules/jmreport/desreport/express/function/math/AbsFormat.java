/*
 * Aviator function "abs" that reads its argument as a string and, when ExpressUtil.isNumber
 * accepts it, returns the absolute value as a plain decimal string; any other input yields the
 * text "NAN".
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 获取一个绝对值
 *
 */
public class AbsFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
		// 先把参数转化为字符串
		String v = ExpressUtil.getArgString(arg,env);
		if (ExpressUtil.isNumber(v)) {
			BigDecimal bd = new BigDecimal(v);
			bd = bd.abs();
			// toPlainString keeps the scale and avoids exponent notation, so "-3.50" becomes
			// "3.50".
			return AviatorRuntimeJavaType.valueOf(bd.toPlainString());
		} else
			return AviatorRuntimeJavaType.valueOf("NAN");
	}

	/**
	 * With no argument the result is an empty string.
	 */
	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}

	@Override
	public String getName() {
		return "abs";
	}

}
