/*
 * Adds one lookup of packing list items by header id to the generic MyBatis-Plus CRUD service.
 */
package org.jeecg.modules.splfi.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;

/**
 * @Description: 包装
 */
public interface ISyPackingListFabricItemService extends IService<SyPackingListFabricItem> {

	public List<SyPackingListFabricItem> selectByMainId(String mainId);
}
