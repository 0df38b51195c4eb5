/*
 * Aviator function "rowcolor" that builds the same style map as the cell color function: text,
 * fontColor and backgroundColor. The difference is that colorLevel is "row", marking the style for
 * every cell of the row. The text comes from ExpressUtil.getArgString instead of String.valueOf,
 * so its handling of null or odd values follows that helper.
 */
package org.jeecg.modules.jmreport.desreport.express.function.style;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;

/**
 * 行色带效果
 * 行所有【单元格】的样式设置为此
 */
public class ColorRow extends AbstractFunction {

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {

		String content = ExpressUtil.getArgString(arg1, env);
		String color = FunctionUtils.getStringValue(arg2, env).trim();
		String bgColor = FunctionUtils.getStringValue(arg3, env).trim();

		//单元格样式
		Map map = new HashMap(5);
		map.put("text", content);
		map.put("fontColor", color);
		map.put("backgroundColor", bgColor);
		// "row" rather than "cell" is the only value that widens the style from one cell to the
		// whole row.
		map.put("colorLevel", "row");
		return AviatorRuntimeJavaType.valueOf(map);
	}

	@Override
	public String getName() {
		return "rowcolor";
	}

}
