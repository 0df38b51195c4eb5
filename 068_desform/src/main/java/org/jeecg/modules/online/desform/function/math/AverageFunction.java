/*
 * Registers an Aviator function named AVERAGE that sums each argument that parses as a number and
 * divides by how many were counted, rounding half up to two decimals. Null, blank and unparseable
 * arguments are skipped and do not add to the divisor.
 */
package org.jeecg.modules.online.desform.function.math;

import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 函数 AVERAGE
 * 求平均值, 使用AVERAGE（)函数计算参数的平均值
 */
@Slf4j
public class AverageFunction extends AbstractVariadicFunction {

	@Override
	public String getName() {
		return "AVERAGE";  //函数名称
	}

	@Override
	public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
		//使用BigDecimal对数值安全相加
		BigDecimal decimal = new BigDecimal(0);
		int count = 0;
		for(int i = 0, len = args.length; i < len; i++) {
			Object value = args[i].getValue(env);
			if (value == null || "".equals(value.toString())) {
				continue;
			}
			BigDecimal current = null;
			try{
				current = new BigDecimal(value.toString());
			}catch (Exception e){
				log.error("函数【AVERAGE】数值运算异常", e);
			}
			if(current == null){
				continue;
			}
			decimal = decimal.add(current);
			count++;
		}
		//平均值
		if (count > 0) {
			// Example: 1, 2 and a blank give 3 / 2 = 1.50, returned as the text "1.5" once
			// trailing zeros are stripped. With nothing counted, the sum 0 is returned without
			// dividing.
			decimal = decimal.divide(new BigDecimal(count), 2, BigDecimal.ROUND_HALF_UP);
		}

		//移除末尾多余的0(移除0) , 保留精度
		return AviatorRuntimeJavaType.valueOf(decimal.stripTrailingZeros().toPlainString());
	}
}
