/*
 * Rounds a number to a given count of significant digits for the "vaild" expression function. It
 * reads the number and the digit count as strings from its two arguments and returns the rounded
 * value as plain text.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * @Description 数字有效位数
 */
public class VaildFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
		String numberStr = ExpressUtil.getArgString(arg1, env);
		if (OkConvertUtils.isEmpty(numberStr)) {
			return AviatorRuntimeJavaType.valueOf("");
		}
		BigDecimal bd = new BigDecimal(numberStr);
		String digit = ExpressUtil.getArgString(arg2, env);
		if (OkConvertUtils.isEmpty(digit)) {
			digit = "2";
		}
		// Precision counts significant digits, not decimal places. With the default 2, 123.456
		// becomes 1.2E+2, which toPlainString writes as "120". With 4 it becomes 123.5.
		BigDecimal round = bd.round(new MathContext(Integer.parseInt(digit), RoundingMode.HALF_UP));
		return AviatorRuntimeJavaType.valueOf(round.toPlainString());
	}

	@Override
	public String getName() {
		return "vaild";
	}
}
