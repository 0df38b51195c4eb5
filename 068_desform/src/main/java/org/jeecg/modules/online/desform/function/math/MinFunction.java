/*
 * Registers an Aviator function named MIN that parses each argument as a BigDecimal and keeps the
 * smallest. Null, blank and unparseable arguments are ignored, and if none remain the result is an
 * empty string.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorNumber;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 函数， 求最小值
 */
@Slf4j
public class MinFunction  extends AbstractVariadicFunction{

	@Override
	public String getName() {
		return "MIN";  //函数名称
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		//最小值默认为null
		BigDecimal decimal = null;
		for(int i = 0, len = args.length; i < len; i++) {
			Object value = args[i].getValue(env);
			if (value == null || "".equals(value.toString())) {
				continue;
			}
			BigDecimal current = null;
			try{
				current = new BigDecimal(value.toString());
			}catch (Exception e){
				log.error("函数【MIN】数值运算异常", e);
			}
			if(current == null){
				continue;
			}
			// The first usable value seeds the running minimum, so large positive inputs work
			// without a fixed starting value.
			if(decimal == null){
				decimal = current;
				continue;
			}
			// compareTo ignores scale, so 2.0 and 2.00 tie and the earlier one is kept; for 5, 3,
			// 7 the minimum goes 5 then 3.
			if( decimal.compareTo(current) > 0){
				decimal = current;
			}
		}
		if(decimal == null){
			return AviatorRuntimeJavaType.valueOf("");
		}
		return AviatorNumber.valueOf(decimal);
	}
}
