/*
 * Backs the "intval" function, turning a value into a whole number. No argument, an empty value or
 * text that is not a number all give 0.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * @Description: intval函数：转数字，空值返回0
 */
public class IntValFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> map) {
		return AviatorRuntimeJavaType.valueOf(0);

	}

	@Override
	public AviatorObject call(Map<String, Object> map, AviatorObject aviatorObject) {
		if(OkConvertUtils.isEmpty(aviatorObject)){
			return AviatorRuntimeJavaType.valueOf(0);
		}
		Object value = aviatorObject.getValue(map);
		if(OkConvertUtils.isEmpty(value)){
			return AviatorRuntimeJavaType.valueOf(0);
		}
		try {
			// RoundingMode.DOWN truncates toward zero: "3.9" gives 3 and "-3.9" gives -3. The
			// result is a BigDecimal with scale 0, while the fallbacks return the int 0.
			return AviatorRuntimeJavaType.valueOf(new BigDecimal(value.toString()).setScale(0, RoundingMode.DOWN));
		} catch (NumberFormatException e) {
			return AviatorRuntimeJavaType.valueOf(0);
		}
	}

	@Override
	public String getName() {
		return "intval";
	}
}
