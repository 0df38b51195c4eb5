/*
 * Contract for dataset parameters. It offers save, update, delete by one or many ids, and lookup
 * by id, plus a paged query filtered by an example parameter object.
 */
package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;

/**
 * 描述： IOnlDragDatasetParamService
 *
 */
public interface IOnlDragDatasetParamService {
    void save(OnlDragDatasetParam onlDragDatasetParam);
    void updateById(OnlDragDatasetParam onlDragDatasetParam);
    void removeById(String id);
    /**
     * Takes a list of ids, so several parameters can be removed in one call.
     */
    void removeByIds(List<String> ids);
    OnlDragDatasetParam getById(String id);

    /**
     * 描述：分页查询条件信息
     *
     * @param p
     * @param pn
     * @return
     */
    DragPage<OnlDragDatasetParam> pageList(OnlDragDatasetParam onlDragCopyCpnForm, Integer pn, Integer p);
}
