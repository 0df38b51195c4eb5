/*
 * Serves XhOutOrderRequirementItem rows on wms-db: ServiceImpl gives generic CRUD, and
 * selectByMainId returns the rows belonging to one parent id through a custom mapper query.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.XhOutOrderRequirementItem;
import org.jeecg.modules.wms.mapper.XhOutOrderRequirementItemMapper;
import org.jeecg.modules.wms.service.IXhOutOrderRequirementItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 需求单明细表
 */
@DS("wms-db")
@Service
public class XhOutOrderRequirementItemServiceImpl extends ServiceImpl<XhOutOrderRequirementItemMapper, XhOutOrderRequirementItem> implements IXhOutOrderRequirementItemService {
	
	/**
	 * This field gives access to the mapper's selectByMainId query.
	 */
	@Autowired
	private XhOutOrderRequirementItemMapper xhOutOrderRequirementItemMapper;
	
	@Override
	public List<XhOutOrderRequirementItem> selectByMainId(String mainId) {
		// The result is the mapper's list as returned; empty, null or unmatched ids are handled by
		// the mapper's SQL, not here.
		return xhOutOrderRequirementItemMapper.selectByMainId(mainId);
	}
}
