package org.jeecg.modules.splt.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;
import org.jeecg.modules.splt.entity.SyPackingListTailoringItem;
import org.jeecg.modules.splt.vo.SyPackingListTailoringVo;

/**
 * @Description: SPLT 发货，剪裁装箱单表
 */
public interface ISyPackingListTailoringService extends IService<SyPackingListTailoring> {

	/**
	 * 添加一对多
	 * 
	 * @param syPackingListTailoring
	 */
	public SyPackingListTailoring saveMain2(SyPackingListTailoring syPackingListTailoring);

	/**
	 * Inserts each list with a new id and order number and marks it as a cloud factory push. Items
	 * are stored as given, with no size expansion.
	 */
	List<SyPackingListTailoring> saveList(List<SyPackingListTailoring> syPackingListTailoring);
	/**
	 * 修改一对多
	 * 
	 * @param syPackingListTailoring
	 */
	public SyPackingListTailoring updateMain2(SyPackingListTailoring syPackingListTailoring);

	/**
	 * 删除一对多
	 * 
	 * @param id
	 */
	public void delMain(String id);
	
	/**
	 * 批量删除一对多
	 * 
	 * @param idList
	 */
	public void delBatchMain(Collection<? extends Serializable> idList);

	/**
	 * Finds the list by its upstream pre-assembled packing list id. Its size tables are filled in
	 * and numbered from 1.
	 */
	SyPackingListTailoring querySpaplId(String id);

	/**
	 * 通过id查询SPLT
	 * @param id
	 * @return
	 */
	SyPackingListTailoring queryId(String id);

	/**
	 * Paged view objects. The filter conditions come from the wrapper.
	 */
	IPage<SyPackingListTailoringVo> selectList(IPage<SyPackingListTailoringVo> page, QueryWrapper<SyPackingListTailoringVo> queryWrapper);

	/**
	 * Copies a packing line onto the shipping order line made from it; null when there is none.
	 */
	SyShippingOrderItem typeConversion(SyPackingListTailoringItem syPackingListTailoringItem);

	/**
	 * Moves each list's order number to its document number and takes the order number of its
	 * pre-assembled list.
	 */
	SyPackingListTailoring getOrderNumber();
}
