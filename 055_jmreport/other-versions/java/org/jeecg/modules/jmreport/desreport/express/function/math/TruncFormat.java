/*
 * Keeps only the integer part of a numeric argument by reading it as text into a BigDecimal; an
 * empty argument, or a call with no argument, gives an empty string instead of a number.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * @Description 截取数字的整数部分
 */
public class TruncFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
		String str1 = ExpressUtil.getArgString(arg, env);
		if (OkConvertUtils.isEmpty(str1)) {
			return AviatorRuntimeJavaType.valueOf("");
		}
		// toBigInteger drops the fraction toward zero, so "12.9" gives 12 and "-3.7" gives -3;
		// text that is not a number makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal bd = new BigDecimal(str1);
		return AviatorRuntimeJavaType.valueOf(bd.toBigInteger());
	}

	@Override
	public AviatorObject call(Map<String, Object> env){
		return AviatorRuntimeJavaType.valueOf("");
	}

	@Override
	public String getName() {
		return "trunc";
	}
}
