/*
 * Registers an Aviator function named "fontbold" that takes one argument, evaluates it against the
 * expression environment and returns a style map wrapped as a Java object. The map carries the
 * text, a bold flag and a "cell" level, so only the cell holding the value is bolded.
 */
package org.jeecg.modules.jmreport.desreport.express.function.style;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.HashMap;
import java.util.Map;

/**
 * 文字加粗，单元格特定
 */
public class FontBold extends AbstractFunction {
	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 4704374116178264267L;

	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {

		Object content = arg1.getValue(env);
		//单元格样式
		Map map = new HashMap(5);
		// String.valueOf turns a null result into the text "null" rather than failing.
		map.put("text", String.valueOf(content));
		map.put("fontBold", "true");
		map.put("colorLevel", "cell");
		return AviatorRuntimeJavaType.valueOf(map);
	}

	@Override
	public String getName() {
		// Expressions call this function by this exact name, so renaming it breaks existing report
		// expressions.
		return "fontbold";
	}

}
