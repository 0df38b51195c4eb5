/*
 * Backs the "upper" function, which upper-cases a text value. Numeric values come back unchanged,
 * and an empty argument or no argument gives an empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.function.string;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * @Description: upper函数：将小写字母转为大写字母
 */
public class UpperFormat extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
		Object value = arg.getValue(env);
		// The numeric test runs on String.valueOf, so a null value is tested as the text "null". A
		// value that passes keeps its original type.
		if(ExpressUtil.isNumeric(String.valueOf(value))){
			return AviatorRuntimeJavaType.valueOf(value);
		}
		String strValue = FunctionUtils.getStringValue(arg,env);
		if(OkConvertUtils.isNotEmpty(strValue)){
			// toUpperCase without a Locale uses the JVM's default locale.
			return AviatorRuntimeJavaType.valueOf(strValue.toUpperCase());
		}
		return AviatorRuntimeJavaType.valueOf("");
	}

	@Override
	public AviatorObject call(Map<String, Object> env) {
		return AviatorRuntimeJavaType.valueOf("");
	}
	@Override
	public String getName() {
		return "upper";
	}
}
