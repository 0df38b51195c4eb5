/*
 * Service for WmsContainerGoods: inherited MyBatis-Plus CRUD plus a lookup and a removal by one
 * String key.
 */
package org.jeecg.modules.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsContainerGoods;

/**
 * @Description: 容器商品信息
 */
public interface IWmsContainerGoodsService extends IService<WmsContainerGoods> {

	/**
	 * Returns a list of WmsContainerGoods for the key string.
	 */
	public List<WmsContainerGoods> selectByMainId(String mainId);

	/**
	 * The boolean result reports the outcome of the removal.
	 */
	public boolean deleteByMainId(String mainId);
}
