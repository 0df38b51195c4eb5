/*
 * Declares the packing list service: one-to-many save, update and delete of a header with its
 * items. It also declares queries that page shipping details, load headers with their items, and
 * prefill a new packing list from chosen shipping detail lines.
 */
package org.jeecg.modules.splfi.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;

/**
 * @Description: 包装
 */
public interface ISyPackingListFabricService extends IService<SyPackingListFabric> {

	/**
	 * 添加一对多
	 *
	 */
	public SyPackingListFabric saveMain(SyPackingListFabric syPackingListFabric) ;

	/**
	 * 修改一对多
	 *
	 * @param syPackingListFabric
	 * @return
	 */
	public SyPackingListFabric updateMain(SyPackingListFabric syPackingListFabric, List<SyPackingListFabricItem> syPackingListFabricItemList);

	/**
	 * 删除一对多
	 *
	 * @param id
	 */
	public void delMain (String id);

	/**
	 * 批量删除一对多
	 *
	 * @param idList
	 */
	public void delBatchMain (Collection<? extends Serializable> idList);

	IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper);

	/**
	 * Returns the headers for the given ids, each filled with the items of the id at its position.
	 */
	List<SyPackingListFabric> getSyShippingDetailsDatas(String[] ids);

	/**
	 * Returns an unsaved header dated today, whose items come from the given shipping detail ids
	 * and group ids.
	 */
	SyPackingListFabric getSyShippingDetailsData(String[] ids, String[] groupIds) throws ParseException;

	SyPackingListFabric selectById(String id);

	/**
	 * Pages the headers that match the wrapper conditions.
	 */
	IPage<SyPackingListFabric> selectPage(IPage<SyPackingListFabric> page, QueryWrapper<SyPackingListFabric> queryWrapper);
}
