package org.jeecg.modules.online.low.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.online.low.entity.LowApp;
import org.jeecg.modules.online.low.entity.LowAppGroup;
import org.jeecg.modules.online.low.entity.LowAppGroupRelation;
import org.jeecg.modules.online.low.vo.AppTenant;

/**
 * @Description: 应用分组
 */
public interface ILowAppGroupService extends IService<LowAppGroup> {

	/**
	 * 新增组
	 * @param model
	 */
	void addGroup(LowAppGroup model);

	/**
	 * 删除组
	 * @param value
	 */
	void deleteGroup(String value);

	/**
	 * 查询应用及分组
	 * @param type
	 * @return
	 */
	Map<String, Object> queryAppList(Integer type);

	/**
	 * 新增关联
	 * @param model
	 */
	void addRelation(LowAppGroupRelation model);

	/**
	 * 移除关联
	 * @param model
	 */
	void removeRelation(LowAppGroupRelation model);

	/**
	 * 删除所有关联
	 * @param value
	 */
	void deleteAppGroup(String value);

	/**
	 * 查询归属于星标组的应用列表
	 * @param lowAppId
	 * @return
	 */
	List<LowApp> queryStarAppList(String lowAppId);

	/**
	 * 重设应用的归属组
	 * @param param
	 */
	void resetAppGroup(JSONObject param);


	/**
	 * 查询回首页菜单的列表
	 * @param tenantId
	 * @return
	 */
    List<AppTenant> queryBack2IndexData(Integer tenantId);

	/**
	 * 移入/移出星标组
	 * @param tenantId
	 * @param appId
	 */
    void updateAppStar(Integer tenantId,String appId);

	/**
	 * Resets the order numbers of groups from the values carried in param.
	 */
	void resetGroupOrderNum(JSONObject param);

	/**
	 * Resets the order numbers of apps inside groups from params; lowAppId narrows which app the
	 * reorder concerns.
	 */
	void resetGroupAppOrderNum(JSONObject params, String lowAppId);
}
