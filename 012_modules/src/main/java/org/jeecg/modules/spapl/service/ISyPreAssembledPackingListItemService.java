package org.jeecg.modules.spapl.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.math.BigDecimal;
import java.util.List;

import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;

/**
 * @Description: sy_preassembled_packing_list_item
 */
public interface ISyPreAssembledPackingListItemService extends IService<SyPreAssembledPackingListItem> {

	
	/**
	 * 根据主键id查询装箱单明细信息
	 *
	 * @param id 主键ID
	 * @return List<SyPreAssembledPackingListItem>
	 */
	List<SyPreAssembledPackingListItem> selectByMainId(String id);
	/**
	 * 码数
	 *
	 * @param begin 开头
	 * @param amount 数量
	 * @return List<SizeTable>
	 */
	List<SizeTable> selectSize(String begin, BigDecimal amount);

	/**
	 * This takes a single value string, unlike selectSize, which takes a start and an amount.
	 */
	List<SizeTable> querySizes(String value);

	/**
	 * Use the returned list; the signature does not promise the argument is reordered.
	 */
	List<SizeTable> sort(List<SizeTable> sizes);
}
