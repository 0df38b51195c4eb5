/*
 * Writes a form field's text into the Word run that holds its placeholder. When form data is
 * available, resolveValue takes the field's dictionary text if present and its raw value if not;
 * otherwise poi-tl's own data is used, and null becomes an empty string.
 */
package org.jeecg.modules.online.desform.render.policy;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jeecg.common.util.oConvertUtils;

/**
 * poi-tl 的 渲染策略
 *
 */
public class DesformRenderPolicy extends BaseDesformRenderPolicy {

	public DesformRenderPolicy(String model) {
		super(model);
	}

	@Override
    public void doRender(RenderContext<Object> context) {
		// 当前占位符run
		XWPFRun run = context.getRun();
    	// 原表单数据
    	Object data = context.getData();
    	
    	JSONObject desformData = super.getDesformData();
       	if (desformData != null) {
       		// 根据占位符模板，解析真正的当前字段的取值
    		data = resolveValue(desformData, model);
    	}
		
		String text = (data == null ? "" : data.toString());
		// Setting text at position 0 overwrites the run's first text piece, so the placeholder is
		// replaced rather than appended to.
		run.setText(text, 0);
    }
    
	public static Object resolveValue(JSONObject desformData, String model) {
    	// 兼容字典项返回 xxx_dictText 的情况
    	Object dictText = desformData.get(model + "_dictText");
    	// With model "sex" and a non-empty sex_dictText of "Male", the result is "Male"; empty
    	// dictionary text falls back to the raw value.
    	if (oConvertUtils.isNotEmpty(dictText)) {
    		return dictText;
    	}
    	
    	// 普通情况
    	return desformData.get(model);
    }
}
