/*
 * Backs the "strval" function. It returns the argument's value as it is, or the text "nil" when
 * the argument or its value is empty.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * @Description: strval函数：返回原值，空值返回nil
 */
public class StrValFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> map, AviatorObject aviatorObject) {
		if(OkConvertUtils.isEmpty(aviatorObject)){
			// The result is the three-letter string "nil", not a null value.
			return AviatorRuntimeJavaType.valueOf("nil");
		}
		Object value = aviatorObject.getValue(map);
		if(OkConvertUtils.isEmpty(value)){
			return AviatorRuntimeJavaType.valueOf("nil");
		}
		return AviatorRuntimeJavaType.valueOf(value);
	}

	@Override
	public String getName() {
		return "strval";
	}
}
