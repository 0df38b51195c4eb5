/*
 * Service for WmsTaskItem that adds a query and a removal by one String key to the generic
 * MyBatis-Plus CRUD.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsTaskItem;

/**
 * @Description: wms任务详情
 */
public interface IWmsTaskItemService extends IService<WmsTaskItem> {

	/**
	 * Returns a list of WmsTaskItem for the key.
	 */
	public List<WmsTaskItem> selectByMainId(String mainId);

	/**
	 * Reports the outcome as a boolean.
	 */
	public boolean deleteByMainId(String mainId);
}
