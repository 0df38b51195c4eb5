/*
 * Base for poi-tl render policies that fill a template placeholder from form data. Each policy
 * holds the placeholder's field name, fixed at construction, and an optional environment model set
 * through the setter. getDesformData exposes the environment root when it is a JSONObject and
 * returns null otherwise.
 */
package org.jeecg.modules.online.desform.render.policy;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.compute.EnvModel;

import lombok.Setter;

/**
 * 自定义poi-tl 的 渲染策略
 *
 */
public abstract class BaseDesformRenderPolicy extends AbstractRenderPolicy<Object> {
	
	@Setter
	protected EnvModel envModel;
	protected final String model;
	
	public BaseDesformRenderPolicy(String model) {
		this.model = model;
	}
	
	protected JSONObject getDesformData() {
    	// Until the setter has been called, envModel is null and this returns null.
    	if (envModel != null && envModel.getRoot() instanceof JSONObject) {
    		return (JSONObject) envModel.getRoot();
    	}
    	return null;
    }
	
}
