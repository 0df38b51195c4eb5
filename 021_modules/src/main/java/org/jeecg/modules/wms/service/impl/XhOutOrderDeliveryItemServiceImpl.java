/*
 * Serves XhOutOrderDeliveryItem rows on wms-db: generic CRUD comes from ServiceImpl, and
 * selectByMainId adds a lookup of the rows tied to one parent id through a custom mapper query.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderDeliveryItem;
import org.jeecg.modules.wms.mapper.XhOutOrderDeliveryItemMapper;
import org.jeecg.modules.wms.service.IXhOutOrderDeliveryItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单下发明细
 */
@DS("wms-db")
@Service
public class XhOutOrderDeliveryItemServiceImpl extends ServiceImpl<XhOutOrderDeliveryItemMapper, XhOutOrderDeliveryItem> implements IXhOutOrderDeliveryItemService {
	
	/**
	 * The concrete mapper type is injected so that its custom selectByMainId query can be called.
	 */
	@Autowired
	private XhOutOrderDeliveryItemMapper xhOutOrderDeliveryItemMapper;
	
	@Override
	public List<XhOutOrderDeliveryItem> selectByMainId(String mainId) {
		// Returns the mapper's list unchanged; the mapper's SQL decides what a null id yields.
		return xhOutOrderDeliveryItemMapper.selectByMainId(mainId);
	}
}
