/*
 * Contract for managing drag data sources: paging, saving, updating, deleting, lookup and
 * counting. It also turns a record into a DynamicDataSourceVo and reports the number of tables in
 * the main database.
 */
package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;

/**
 * 描述： IOnlDragDataSourceService
 *
 */
public interface IOnlDragDataSourceService {
    DragPage<OnlDragDataSource> pageList(OnlDragDataSource dataSource, Integer pageNo, Integer pageSize);

    void save(OnlDragDataSource onlDragDataSource);

    void updateById(OnlDragDataSource onlDragDataSource);

    void removeById(String id);

    void removeByIds(List<String> ids);

    /**
     * In the shown implementation, a stored password with the marker prefix comes back decrypted.
     */
    OnlDragDataSource getById(String id);

    List<OnlDragDataSource> getAll(OnlDragDataSource dragDataSource);

    DynamicDataSourceVo getDynamicDbSourceById(String id);

    Integer count(OnlDragDataSource onlDragDataSource);

    int getTableNum();
}
