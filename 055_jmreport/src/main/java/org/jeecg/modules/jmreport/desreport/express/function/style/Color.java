/*
 * Aviator function "color" taking three arguments: the value, a font color and a background color.
 * It returns a map with text, fontColor, backgroundColor and colorLevel "cell", which styles the
 * one cell only. The row-wide variant returns the same keys with level "row".
 */
package org.jeecg.modules.jmreport.desreport.express.function.style;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.HashMap;
import java.util.Map;

/**
 * 单元格自定义颜色
 */
public class Color extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {

		Object content = arg1.getValue(env);
		// Both color strings are trimmed, so a value such as " red " is stored as "red".
		String color = FunctionUtils.getStringValue(arg2, env).trim();
		String bgColor = FunctionUtils.getStringValue(arg3, env).trim();

		//单元格样式
		Map map = new HashMap(5);
		// The content is kept as any evaluated object and stringified here, so a number 12 becomes
		// "12".
		map.put("text", String.valueOf(content));
		map.put("fontColor", color);
		map.put("backgroundColor", bgColor);
		map.put("colorLevel", "cell");
		return AviatorRuntimeJavaType.valueOf(map);
	}

	@Override
	public String getName() {
		return "color";
	}

}
