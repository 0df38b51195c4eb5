/*
 * Child-row service for task items on the wms-db data source. Items are looked up or deleted by
 * the taskId of the task they belong to, using MyBatis-Plus lambda wrappers.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsTaskItem;
import org.jeecg.modules.wms.mapper.WmsTaskItemMapper;
import org.jeecg.modules.wms.service.IWmsTaskItemService;
import org.springframework.stereotype.Service;

/**
 * @Description: 任务子项
 */
@DS("wms-db")
@Service
public class WmsTaskItemServiceImpl extends ServiceImpl<WmsTaskItemMapper, WmsTaskItem> implements IWmsTaskItemService {

	@Override
	public List<WmsTaskItem> selectByMainId(String mainId) {
		// Returns all items of one task; an unknown or null task id gives an empty list.
		return list(new LambdaQueryWrapper<WmsTaskItem>().eq(WmsTaskItem::getTaskId, mainId));
	}

	@Override
	public boolean deleteByMainId(String mainId) {
		// Gives false when the task had no items to delete.
		return remove(new LambdaQueryWrapper<WmsTaskItem>().eq(WmsTaskItem::getTaskId, mainId));
	}
}
