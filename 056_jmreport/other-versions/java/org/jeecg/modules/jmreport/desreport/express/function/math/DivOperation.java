/*
 * Replaces the Aviator division operator with exact decimal arithmetic on the string forms of both
 * operands. A zero divisor gives the number 0, and any non-numeric operand gives the text "NAN".
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 除法
 * 
 */
public class DivOperation extends AbstractFunction {

	@Override
	public String getName() {
		return OperatorType.DIV.getToken();
	}

	@Override
	public AviatorObject call(final Map<String, Object> env, final AviatorObject left, final AviatorObject right) {
		String left_v = ExpressUtil.getArgString(left,env);
		String right_v = ExpressUtil.getArgString(right,env);
		boolean isNumber = ExpressUtil.isNumber(left_v) && ExpressUtil.isNumber(right_v);
		if (isNumber) {
			BigDecimal left_bd = new BigDecimal(left_v);
			BigDecimal right_bd = new BigDecimal(right_v);
			// compareTo ignores scale, so a divisor of "0.00" also counts as zero.
			if(BigDecimal.ZERO.compareTo(right_bd)==0) {
				return AviatorRuntimeJavaType.valueOf(0);
			}
			// DECIMAL128 rounds to 34 significant digits, which lets a non-terminating quotient
			// such as 1/3 finish instead of throwing.
			left_bd = left_bd.divide(right_bd, MathContext.DECIMAL128);
			// Stripping zeros before printing plainly turns 1.50/0.5 from "3.0" into "3", and
			// 100/1 prints as "100" rather than "1E+2".
			return AviatorRuntimeJavaType.valueOf(left_bd.stripTrailingZeros().toPlainString());
		} else {
			return AviatorRuntimeJavaType.valueOf("NAN");
		}
	}

}
