/*
 * Service for WmsCheckBillDetail that adds two operations keyed by one String to the inherited
 * MyBatis-Plus CRUD.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsCheckBillDetail;

/**
 * @Description: 盘点单详细
 */
public interface IWmsCheckBillDetailService extends IService<WmsCheckBillDetail> {

	/**
	 * Returns a list of WmsCheckBillDetail for the given key string.
	 */
	public List<WmsCheckBillDetail> selectByMainId(String mainId);

	/**
	 * Reports its outcome as a boolean rather than as a row count.
	 */
	public boolean deleteByMainId(String mainId);
}
