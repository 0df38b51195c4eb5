package org.jeecg.modules.drag.service;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuDragMap;

/**
 * Only offers paging over map records; it has no save, update or delete.
 */
public interface IJimuDragMapService {

    /**
     * 分页地图查询
      * @param onlDragMap
     * @param pageNo
     * @param pageSize
     * @return
     */
    DragPage<JimuDragMap> pageList(JimuDragMap onlDragMap, Integer pageNo, Integer pageSize);
}
