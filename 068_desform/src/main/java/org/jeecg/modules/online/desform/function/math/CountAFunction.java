/*
 * Registers an Aviator function named COUNTA that counts how many of its arguments evaluate to
 * something other than null or empty text.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * COUNTA函数 统计不为空的值个数
 */
public class CountAFunction  extends AbstractVariadicFunction {

	@Override
	public String getName() {
		return "COUNTA";  //函数名称
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		int result = 0;
		for(int i = 0, len = args.length; i < len; i++) {
			Object value = args[i].getValue(env);
			// Only null and empty text are skipped; zero, false or a space each count, so
			// COUNTA(0, "", " ") gives 2.
			if (value == null || "".equals(value.toString())) {
				continue;
			}
			result++;
		}

		return AviatorNumber.valueOf(result);
	}
}
