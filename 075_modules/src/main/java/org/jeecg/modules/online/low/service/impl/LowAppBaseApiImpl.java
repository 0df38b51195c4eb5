/*
 * Exposes low-code app queries through ILowAppBaseApi. Permission lookups pass straight to the app
 * role service. Menu lookups go to the menu service, and the result comes back as a generic
 * JSONObject rather than the entity. No state is held besides the two injected services.
 */
package org.jeecg.modules.online.low.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.service.ILowAppAuthRoleService;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component("lowAppBaseApiImpl")
public class LowAppBaseApiImpl implements ILowAppBaseApi {

	@Autowired
	private ILowAppAuthRoleService lowAppAuthRoleService;

	/**
	 * Spring injects a lazy-resolving proxy here, so the menu service bean is only looked up when
	 * first used.
	 */
	@Lazy
	@Autowired
	private ILowAppMenuService lowAppMenuService;

	@Override
	public LowAppFormAuthRecordModel getLowAppReadAuth(String userId, String appId, String designFormCode, String authType) {
		return lowAppAuthRoleService.getLowAppReadAuth(userId, appId, designFormCode, authType);
	}

	@Override
	public List<JSONObject> getLowAppFormFieldAllAuth(String userId, String appId, String designFormCode) {
		return lowAppAuthRoleService.getLowAppFormFieldAllAuth(userId, appId, designFormCode);
	}

	@Override
	public JSONObject getLowAppMenuByDesformIdOrCode(String lowAppId, String desformId, String desformCode) {
		LowAppMenu menu = lowAppMenuService.queryMenuByDesformIdOrCode(lowAppId, desformId,desformCode);
		if(menu!=null){
			// Serialising to a JSON string and parsing it back turns the entity into a JSONObject
			// keyed by its serialised property names.
			return JSONObject.parseObject(JSONObject.toJSONString(menu));
		}
		// Null when no menu matches, so callers must check for it.
		return null;
	}
}
