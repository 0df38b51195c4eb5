/*
 * Pages the dashboards' maps: pageList hands the filter, page number and page size to
 * JimuDragMapDao.getAll and wraps what it returns in a DragPage.
 */
package org.jeecg.modules.drag.service.impl;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.JimuDragMapDao;
import org.jeecg.modules.drag.entity.JimuDragMap;
import org.jeecg.modules.drag.service.IJimuDragMapService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The dashboards' maps.
 */
@Service("jimuDragMapServiceImpl")
public class JimuDragMapServiceImpl implements IJimuDragMapService {

    @Autowired
    private JimuDragMapDao jimuDragMapDao;

    @Override
    public DragPage<JimuDragMap> pageList(JimuDragMap onlDragMap, Integer pageNo, Integer pageSize) {
        // The filter reaches the DAO unchanged, unlike the icon library's pageList, which rewrites
        // its name filter first.
        return new DragPage<>(jimuDragMapDao.getAll(onlDragMap, pageNo, pageSize));
    }
}
