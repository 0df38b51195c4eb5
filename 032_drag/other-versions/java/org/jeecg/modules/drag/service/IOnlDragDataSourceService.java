/*
 * Service contract for data source records: paged and unpaged queries by an example object, a
 * count, create, update and delete by id, and lookups by id or report id. getDynamicDbSourceById
 * returns a DynamicDataSourceVo rather than the entity.
 */
package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;

/**
 * @Description: onldrag数据源
 */
public interface IOnlDragDataSourceService {

    /**
     * 分页列表查询
     * @param onlDragDataSource
     * @param pageNo
     * @param pageSize
     * @return
     */
    DragPage<OnlDragDataSource> pageList(OnlDragDataSource onlDragDataSource, Integer pageNo, Integer pageSize);

    void save(OnlDragDataSource onlDragDataSource);

    void updateById(OnlDragDataSource onlDragDataSource);

    void removeById(String id);

    /**
     * Deletes a batch; the list holds ids, as removeById does.
     */
    void removeByIds(List<String> asList);

    OnlDragDataSource getById(String id);

    List<OnlDragDataSource> getAll(OnlDragDataSource onlDragDataSource);

    /**
     * 获取拖拽数据集对应数据源
     * @param dbId
     * @return
     */
    DynamicDataSourceVo getDynamicDbSourceById(String dbId);

    /**
     * Returns a boxed Integer, while getTableNum returns a primitive int.
     */
    Integer count(OnlDragDataSource onlDragDataSource);

    int getTableNum();

    /**
     * Looks up by report id, though its argument is named dbId.
     */
    OnlDragDataSource getByReportId(String dbId);
}
