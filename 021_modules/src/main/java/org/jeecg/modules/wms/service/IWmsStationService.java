/*
 * Service for WmsStation: MyBatis-Plus CRUD plus two operations keyed by a code string, not by an
 * id.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsStation;

/**
 * @Description: 站点管理明细
 */
public interface IWmsStationService extends IService<WmsStation> {

	/**
	 * Returns a list of WmsStation for the given code.
	 */
	public List<WmsStation> selectByMainCode(String mainCode);

	/**
	 * Reports the outcome as a boolean.
	 */
	public boolean deleteByMainCode(String mainCode);
}
