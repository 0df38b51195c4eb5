/*
 * Service for WmsRoItem that extends the generic MyBatis-Plus CRUD with two operations on one
 * String key.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsRoItem;

/**
 * @Description: 入库单详细
 */
public interface IWmsRoItemService extends IService<WmsRoItem> {

	/**
	 * Returns a list of WmsRoItem for the key.
	 */
	public List<WmsRoItem> selectByMainId(String mainId);

	/**
	 * The outcome comes back as a boolean.
	 */
	public boolean deleteByMainId(String mainId);
}
