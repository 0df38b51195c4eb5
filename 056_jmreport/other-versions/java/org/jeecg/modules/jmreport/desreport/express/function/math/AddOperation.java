/*
 * Replaces the Aviator addition operator. Both operands are turned into strings and added exactly
 * as BigDecimal when both pass ExpressUtil.isNumber; otherwise they are joined as text. The result
 * is a string in both cases.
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
 * 加法
 * 
 * 
 *
 */
public class AddOperation extends AbstractFunction {

	@Override
	public String getName() {
		return OperatorType.ADD.getToken();
	}

	@Override
	public AviatorObject call(final Map<String, Object> env, final AviatorObject left, final AviatorObject right) {
		String left_v = ExpressUtil.getArgString(left,env);
		String right_v = ExpressUtil.getArgString(right,env);
		boolean isNumber = ExpressUtil.isNumber(left_v) && ExpressUtil.isNumber(right_v);
		String resut=null;
		// Exact decimal addition turns "0.1" and "0.2" into "0.3" with no binary floating-point
		// error, while mixed input such as "a" and "1" falls to concatenation and gives "a1".
		if (isNumber) {
			BigDecimal left_bd = new BigDecimal(left_v);
			left_bd = left_bd.add(new BigDecimal(right_v));
			resut=left_bd.toPlainString();
		} else {
			resut=left_v+right_v;
		}
		return AviatorRuntimeJavaType.valueOf(resut);
	}

}
