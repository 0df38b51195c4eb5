/*
 * Service for WmsSoItem: inherited MyBatis-Plus CRUD plus a query and a removal by one String key.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsSoItem;

/**
 * @Description: 出库单明细
 */
public interface IWmsSoItemService extends IService<WmsSoItem> {

	/**
	 * Returns a list of WmsSoItem for the key.
	 */
	public List<WmsSoItem> selectByMainId(String mainId);

	/**
	 * The outcome comes back as a boolean.
	 */
	public boolean deleteByMainId(String mainId);
}
