/*
 * Child-row service for sales-order items on the wms-db data source. Items are fetched or removed
 * by soId, the id of the order header, through MyBatis-Plus wrappers.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsSoItem;
import org.jeecg.modules.wms.mapper.WmsSoItemMapper;
import org.jeecg.modules.wms.service.IWmsSoItemService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单明细
 */
@DS("wms-db")
@Service
public class WmsSoItemServiceImpl extends ServiceImpl<WmsSoItemMapper, WmsSoItem> implements IWmsSoItemService {

	@Override
	public List<WmsSoItem> selectByMainId(String mainId) {
		// Returns every item whose soId equals mainId. A null id matches nothing, because SQL
		// never treats NULL as equal.
		return list(new LambdaQueryWrapper<WmsSoItem>().eq(WmsSoItem::getSoId, mainId));
	}

	@Override
	public boolean deleteByMainId(String mainId) {
		// Gives true only when at least one item row was deleted.
		return remove(new LambdaQueryWrapper<WmsSoItem>().eq(WmsSoItem::getSoId, mainId));
	}
}
