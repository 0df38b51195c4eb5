/*
 * Registers a variadic Aviator function named SUM that evaluates each argument, parses its string
 * form as a BigDecimal and adds it to a running total, which is returned as an Aviator number.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SUM：求总和函数（表达式设计：SUM(value1,value2,...valueN),返回多个参数相加后的结果）
 */
public class SumFunction extends AbstractVariadicFunction {

    private static final Logger logger = LoggerFactory.getLogger(SumFunction.class);

    public String getName() {
        return "SUM";
    }

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		BigDecimal ret = new BigDecimal(0);
		for (int i = 0; i < args.length; i++) {
			Object p = args[i].getValue(env);
			// Null or empty arguments are skipped, and a call with no arguments returns 0.
			if(p == null || "".equals(p.toString())){
				continue;
			}
			BigDecimal a = null;
			try {
				// Text that cannot be parsed is logged and left out rather than failing the whole
				// expression, e.g. SUM(1,"x",2) gives 3.
				a = new BigDecimal(p.toString());
			} catch (Exception e) {
				logger.error("函数【SUM】数值运算异常", e);
			}

			if (a != null) {
				ret = ret.add(a);
			}
		}
		return AviatorNumber.valueOf(ret);
	}
}
