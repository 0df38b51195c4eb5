/*
 * Declares create, update, delete, single lookup and paged listing of table relation records keyed
 * by a String id. It adds two reads that return rows as maps: queryTableData works from a relation
 * value object, and getFieldsById works from one id.
 */
package org.jeecg.modules.drag.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;

public interface IOnlDragTableRelationService {
    void save(OnlDragTableRelation onlDragTableRelation);

    void updateById(OnlDragTableRelation onlDragTableRelation);

    void removeById(String id);

    OnlDragTableRelation getById(String id);

    DragPage<OnlDragTableRelation> pageList(OnlDragTableRelation onlDragTableRelation, Integer pageNo, Integer pageSize);

    Map<String, Object> queryTableData(OnlDragTableRelationVo vo);

    List<Map<String, Object>> getFieldsById(String id);
}
