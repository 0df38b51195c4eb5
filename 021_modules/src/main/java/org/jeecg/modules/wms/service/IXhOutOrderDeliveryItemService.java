/*
 * Service for XhOutOrderDeliveryItem: inherited MyBatis-Plus CRUD plus one read keyed by a String
 * and no matching delete.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderDeliveryItem;

/**
 * @Description: 配送单详情
 */
public interface IXhOutOrderDeliveryItemService extends IService<XhOutOrderDeliveryItem> {

	/**
	 * Returns a list of XhOutOrderDeliveryItem for the key.
	 */
	public List<XhOutOrderDeliveryItem> selectByMainId(String mainId);
}
