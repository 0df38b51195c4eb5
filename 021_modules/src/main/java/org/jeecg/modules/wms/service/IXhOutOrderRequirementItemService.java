/*
 * Service for XhOutOrderRequirementItem: inherited MyBatis-Plus CRUD plus one read by String key,
 * with no delete counterpart.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderRequirementItem;

/**
 * @Description: 装备维修需求单详情
 */
public interface IXhOutOrderRequirementItemService extends IService<XhOutOrderRequirementItem> {

	/**
	 * Returns a list of XhOutOrderRequirementItem for the key string.
	 */
	public List<XhOutOrderRequirementItem> selectByMainId(String mainId);
}
