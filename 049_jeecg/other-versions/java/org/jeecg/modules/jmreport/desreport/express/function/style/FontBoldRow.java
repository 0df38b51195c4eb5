/*
 * Aviator function rowfontbold: wraps its single argument in a style map with text, fontBold true
 * and colorLevel row, the row-level counterpart of the cell-level fontbold function.
 */
package org.jeecg.modules.jmreport.desreport.express.function.style;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.HashMap;
import java.util.Map;

/**
 * 整行加粗
 */
public class FontBoldRow extends AbstractFunction{

	private static final long serialVersionUID = 4704374116178264267L;

	/**
	 * 每类函数都有一个内部的函数名称
	 * 
	 * @return 函数的名称
	 */
	@Override
	public String getName() {
		return "rowfontbold";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public AviatorObject call(final Map<String, Object> env, final AviatorObject arg1) {
		Object arg1Value = arg1.getValue(env);
		Map<String,String> styleMap = new HashMap<String,String>(5);
		// String.valueOf turns a null argument into the text "null" rather than failing.
		styleMap.put("text", String.valueOf(arg1Value));
		styleMap.put("fontBold", "true");
		// row is the only value that differs from FontBold's map.
		styleMap.put("colorLevel", "row");
		return AviatorRuntimeJavaType.valueOf(styleMap);
	}

}
