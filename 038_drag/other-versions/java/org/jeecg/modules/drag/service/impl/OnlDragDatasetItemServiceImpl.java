/*
 * Read-only access to dataset items. Passes the main record id to the DAO and returns that
 * record's items.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.List;

import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述： OnlDragDatasetItemServiceImpl
 */
@Service("onlDragDatasetItemServiceImpl")
public class OnlDragDatasetItemServiceImpl implements IOnlDragDatasetItemService {

    @Autowired
	private OnlDragDatasetItemDao onlDragDatasetItemDao;
	
	@Override
	public List<OnlDragDatasetItem> selectByMainId(String mainId) {
		// The result is the DAO's list for the given main id, returned unchanged.
		return onlDragDatasetItemDao.selectByMainId(mainId);
	}
}
