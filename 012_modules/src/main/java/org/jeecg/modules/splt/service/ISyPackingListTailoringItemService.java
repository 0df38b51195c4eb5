package org.jeecg.modules.splt.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;

/**
 * @Description: SPLT 发货，剪裁装箱单明细表
 */
public interface ISyPackingListTailoringItemService extends IService<SyPackingListTailoringItem> {

	/**
	 * 通过主表id查询子表数据
	 *
	 * @param mainId 主表id
	 * @return List<SyPackingListTailoringItem>
	 */
	public List<SyPackingListTailoringItem> selectByMainId(String mainId);
}
