/*
 * Converts multi-choice field values between comma-separated cell text and a JSON array of values,
 * in both directions. A select widget that is not set to multiple passes through untouched either
 * way, and blank input is returned as it came.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.FieldCommentConverter;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 多选转换器
 * 
 */
public class MultipleConverter implements FieldCommentConverter {

	/**
	 * Widget whose type and multiple option decide whether any conversion happens at all.
	 */
	protected DesformWidget widget;

	public MultipleConverter(DesformWidget widget) {
		this.widget = widget;
	}

	@Override
	public Object converterToVal(String txt) {
		if (StringUtils.isNotBlank(txt)) {
			// 判断如果是select单选的不做处理
			if(widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()) {
				return txt;
			}
			// Splits on every comma with no trimming, so "a, b" yields ["a"," b"].
			String[] arr = txt.split(",");
			return new JSONArray(Arrays.asList(arr));
		}
		return txt;
	}

	@Override
	public Object converterToTxt(String val) {
		if (StringUtils.isNotBlank(val)) {
			// 判断如果是select单选的不做处理
			if(widget.getType() == WidgetTypes.SELECT && !widget.getOptions().isMultiple()) {
				return val;
			}
			// If parsing throws, for example on plain text that is not a JSON array, the raw value
			// is returned unchanged.
			try {
				JSONArray jsonArray = JSON.parseArray(val);
				return String.join(",",jsonArray.toJavaList(String.class));
			}catch (Exception e) { 
				return val;
			}
		}
		return val;
	}

	@Override
	public Map<String, String> getConfig() {
		return null;
	}

	@Override
	public Object checkVal(String txt) {
		return null;
	}

}
