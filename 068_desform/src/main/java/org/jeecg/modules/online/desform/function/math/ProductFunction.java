/*
 * Registers an Aviator function named PRODUCT that multiplies every argument that parses as a
 * BigDecimal. Null, blank and unparseable arguments are skipped rather than treated as zero, and
 * if none remain the result is an empty string.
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
 * 函数PRODUCT
 * 求乘积
 */
@Slf4j
public class ProductFunction  extends AbstractVariadicFunction{

	@Override
	public String getName() {
		return "PRODUCT";  //函数名称
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		//第一个相乘数默认为null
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
				log.error("函数【PRODUCT】数值运算异常", e);
			}
			if(current == null){
				continue;
			}
			// Seeding with the first usable value instead of 1 lets a call with no usable values
			// be told apart and return an empty string.
			if(decimal == null){
				decimal = current;
				continue;
			}
			// multiply is exact and adds the scales, so 1.5 times 2.0 gives 3.00.
			decimal = decimal.multiply(current);
		}
		if(decimal == null){
			return AviatorRuntimeJavaType.valueOf("");
		}
		return AviatorNumber.valueOf(decimal);
	}
}
