/*
 * Reads the item rows of one data set head. selectByMainId passes the head id straight to
 * OnlDragDatasetItemDao and returns its list, with no further filtering or mapping.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.List;

import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 子表配置
 */
@Service("onlDragDatasetItemServiceImpl")
public class OnlDragDatasetItemServiceImpl implements IOnlDragDatasetItemService  {
  @Autowired
  private OnlDragDatasetItemDao onlDragDatasetItemDao;

  @Override
  public List<OnlDragDatasetItem> selectByMainId(String mainId){
    return onlDragDatasetItemDao.selectByMainId(mainId);
  }
}
