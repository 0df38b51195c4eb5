/*
 * Declares the operations on pre-assembled packing lists together with their items: saving and
 * updating a main record with its items, single and batch deletion by main id, and paged queries
 * of lists and shipping details. It also covers loading one list for editing and building push
 * data as PackingHeaderVo. Save and update return a SyPreAssembledPackingList. The delete methods
 * return an Integer, and the batch submit and shipping update return a String.
 */
package org.jeecg.modules.spapl.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingListItem;
import org.jeecg.modules.spapl.vo.PackingHeaderVo;
import org.jeecg.modules.spapl.vo.SyPreAssembledPackingListVo;

/**
 * @Description: sy_preassembled_packing_list
 */
public interface ISyPreAssembledPackingListService extends IService<SyPreAssembledPackingList> {
	/**
	 * 添加预装箱单主表信息及明细表信息
	 * @param syPreAssembledPackingList
	 */
	SyPreAssembledPackingList saveMain2(SyPreAssembledPackingList syPreAssembledPackingList);

	/**
	 * 修改预装箱单主表信息及明细表信息
	 * @param syPreAssembledPackingList
	 */
	SyPreAssembledPackingList updateMain2(SyPreAssembledPackingList syPreAssembledPackingList);

	/**
	 * 删除预装箱单主表信息及明细表信息
	 *
	 * @Param id 主表ID
	 */
	Integer delMain(String id);

	/**
	 * 批量删除预装箱单主表信息及明细表信息
	 *
	 * @Param ids 主表ID
	 */
	Integer delBatchMain(Collection<? extends Serializable> ids);

	/**
	 * 分页查询装箱预装箱单DTO数据
	 * @param page 分页查询
	 * @param queryWrapper 条件
	 */
	IPage<SyShippingDetailsVo> queryShippingDetails(IPage<SyShippingDetailsVo> page, QueryWrapper<SyShippingDetailsVo> queryWrapper);

	/**
	 * Returns one list, not a page, chosen by both id and breakdown.
	 */
	SyPreAssembledPackingList queryPageList3(String id, String breakdown);

	/**
	 * 查询装箱单回显数据
	 * @param page page
	 * @param queryWrapper queryWrapper
	 */
	IPage<SyPreAssembledPackingListVo> selectPage(IPage<SyPreAssembledPackingListVo> page, QueryWrapper<SyPreAssembledPackingListVo> queryWrapper);

	/**
	 * 编辑数据
	 *
	 * @param queryWrapper 条件
	 */
	SyPreAssembledPackingList queryById(QueryWrapper<SyPreAssembledPackingList> queryWrapper);

	/**
	 * 推送数据
	 *
	 * @param id 主表id
	 */
	PackingHeaderVo pushData(String id);

    /**
     * Takes an array of main ids instead of a single one and returns a list of headers.
     */
    List<PackingHeaderVo> pushDataBatch(String[] ids);

	String submitBatch(String[] ids);

	String updateShipping();

	/**
	 * Turns one packing list item into one letter-deposit item.
	 */
	SyLetterDepositItem typeConversion(SyPreAssembledPackingListItem item);
}
