/*
 * Reads the item rows of one packing list. Each row gets the size table that the pre-assembled
 * item service returns for its withCode and total.
 */
package org.jeecg.modules.splt.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.spapl.service.ISyPreAssembledPackingListItemService;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;
import org.jeecg.modules.splt.mapper.SyPackingListTailoringItemMapper;
import org.jeecg.modules.splt.service.ISyPackingListTailoringItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: SPLT 发货，剪裁装箱单明细表
 */
@Service
public class SyPackingListTailoringItemServiceImpl extends ServiceImpl<SyPackingListTailoringItemMapper, SyPackingListTailoringItem> implements ISyPackingListTailoringItemService {
	@Autowired
	private SyPackingListTailoringItemMapper syPackingListTailoringItemMapper;
	@Autowired
	private ISyPreAssembledPackingListItemService syPreAssembledPackingListItemService;
	
	@Override
	public List<SyPackingListTailoringItem> selectByMainId(String mainId) {
		List<SyPackingListTailoringItem> items = syPackingListTailoringItemMapper.selectByMainId(mainId);
		for (SyPackingListTailoringItem item : items) {
			System.out.println("withcode"+item.getWithCode());
			System.out.println("total"+item.getTotal());
			// Sizes are looked up per row, one service call each, and set on the row before the
			// list is returned. The two prints only write these values to standard output.
			item.setSizeTables(syPreAssembledPackingListItemService.selectSize(item.getWithCode(),item.getTotal()));
		}
		return items;
	}
}
