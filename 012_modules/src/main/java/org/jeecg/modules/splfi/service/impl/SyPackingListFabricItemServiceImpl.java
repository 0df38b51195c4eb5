/*
 * Implements the item service: generic CRUD comes from ServiceImpl, and the header-id lookup is
 * passed to the item mapper.
 */
package org.jeecg.modules.splfi.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;
import org.jeecg.modules.splfi.mapper.SyPackingListFabricItemMapper;
import org.jeecg.modules.splfi.service.ISyPackingListFabricItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 包装
 */
@Service
public class SyPackingListFabricItemServiceImpl extends ServiceImpl<SyPackingListFabricItemMapper, SyPackingListFabricItem> implements ISyPackingListFabricItemService {


	/**
	 * The same mapper type the base class holds as baseMapper, injected here under its own name.
	 */
	@Autowired
	private SyPackingListFabricItemMapper syPackingListFabricItemMapper;
	
	@Override
	public List<SyPackingListFabricItem> selectByMainId(String mainId) {

		// Returns the mapper's result for the header id unchanged.
		return syPackingListFabricItemMapper.selectByMainId(mainId);
	}

}
