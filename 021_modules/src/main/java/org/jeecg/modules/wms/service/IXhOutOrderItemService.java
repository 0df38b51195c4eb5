/*
 * Service for XhOutOrderItem: generic MyBatis-Plus CRUD plus a single read by String key.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderItem;

/**
 * @Description: 周转用品单据详情
 */
public interface IXhOutOrderItemService extends IService<XhOutOrderItem> {

	/**
	 * Returns a list of XhOutOrderItem for the key string.
	 */
	public List<XhOutOrderItem> selectByMainId(String mainId);
}
