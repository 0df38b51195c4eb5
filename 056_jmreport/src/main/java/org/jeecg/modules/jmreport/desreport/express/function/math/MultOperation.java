/*
 * Replaces the Aviator multiplication operator. Operands are read as strings and multiplied
 * exactly as BigDecimal when both pass ExpressUtil.isNumeric, and the product is returned as a
 * plain string; otherwise the text "NAN" is returned.
 */
package org.jeecg.modules.jmreport.desreport.express.function.math;

import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 乘法
 * 
 *
 */
public class MultOperation extends AbstractFunction {

	@Override
	public String getName() {
		return OperatorType.MULT.getToken();
	}

	@Override
	public AviatorObject call(final Map<String, Object> env, final AviatorObject left, final AviatorObject right) {
		String left_v = ExpressUtil.getArgString(left,env);
		String right_v = ExpressUtil.getArgString(right,env);
		// Operands are screened with isNumeric; text such as "a" leads to "NAN".
		boolean isNumber = ExpressUtil.isNumeric(left_v) && ExpressUtil.isNumeric(right_v);
		if (isNumber) {
			BigDecimal left_bd = new BigDecimal(left_v);
			left_bd = left_bd.multiply(new BigDecimal(right_v));
			// BigDecimal multiplication adds the operands' scales, so 1.5 times 2 prints as "3.0".
			return AviatorRuntimeJavaType.valueOf(left_bd.toPlainString());
		} else {
			return AviatorRuntimeJavaType.valueOf("NAN");
		}
	}

}
