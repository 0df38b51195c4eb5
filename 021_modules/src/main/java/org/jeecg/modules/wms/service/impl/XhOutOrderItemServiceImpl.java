/*
 * Serves XhOutOrderItem rows on wms-db: ServiceImpl supplies generic CRUD, and selectByMainId
 * fetches the rows for one parent id through a custom mapper query.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderItem;
import org.jeecg.modules.wms.mapper.XhOutOrderItemMapper;
import org.jeecg.modules.wms.service.IXhOutOrderItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 出库单明细
 */
@DS("wms-db")
@Service
public class XhOutOrderItemServiceImpl extends ServiceImpl<XhOutOrderItemMapper, XhOutOrderItem> implements IXhOutOrderItemService {
	
	/**
	 * This concrete mapper is needed because selectByMainId is declared on it.
	 */
	@Autowired
	private XhOutOrderItemMapper xhOutOrderItemMapper;
	
	@Override
	public List<XhOutOrderItem> selectByMainId(String mainId) {
		// Passes the id straight through, with no check, filtering or sorting here.
		return xhOutOrderItemMapper.selectByMainId(mainId);
	}
}
