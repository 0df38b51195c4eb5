/*
 * Spring service that returns the item rows of one dataset by handing the parent dataset id to the
 * item DAO, with no state or checks of its own.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.List;

import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragDatasetItemServiceImpl")
public class DatasetItemServiceImpl implements IOnlDragDatasetItemService {
    @Autowired
    private OnlDragDatasetItemDao onlDragDatasetItemDao;

    @Override
    public List<OnlDragDatasetItem> selectByMainId(String mainId) {
        // The list comes straight from the DAO for the given parent id; nothing here filters,
        // sorts or handles a null id.
        return onlDragDatasetItemDao.selectByMainId(mainId);
    }
}
