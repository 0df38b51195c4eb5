/*
 * Child-row service for container goods on the wms-db data source. It lists or deletes the goods
 * rows whose containerId equals the given container id, with the SQL built by a MyBatis-Plus
 * lambda wrapper.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsContainerGoods;
import org.jeecg.modules.wms.mapper.WmsContainerGoodsMapper;
import org.jeecg.modules.wms.service.IWmsContainerGoodsService;
import org.springframework.stereotype.Service;

/**
 * @Description: 容器货品
 */
@DS("wms-db")
@Service
public class WmsContainerGoodsServiceImpl extends ServiceImpl<WmsContainerGoodsMapper, WmsContainerGoods> implements IWmsContainerGoodsService {

	@Override
	public List<WmsContainerGoods> selectByMainId(String mainId) {
		// Filters only on containerId; an empty list means the container holds no recorded goods.
		return list(new LambdaQueryWrapper<WmsContainerGoods>().eq(WmsContainerGoods::getContainerId, mainId));
	}

	@Override
	public boolean deleteByMainId(String mainId) {
		// Gives false when no row matched, for example for an unknown container id.
		return remove(new LambdaQueryWrapper<WmsContainerGoods>().eq(WmsContainerGoods::getContainerId, mainId));
	}
}
