/*
 * Declares operations on drag categories: lookup by id, a filtered query returned as tree nodes,
 * insert, update by id, and changing a category's deletion flag.
 */
package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.vo.TreeModel;

public interface IJimuDragCategoryService {

    JimuDragCategory getById(String id);

    List<TreeModel> queryList(JimuDragCategory jimuCategory);

    void save(JimuDragCategory jimuCategory);

    void updateById(JimuDragCategory jimuCategory);

    /**
     * 修改分类的删除标记
     * @param delFlag 删除标记
     * @param id 分类id
     */
    JimuDragCategory updateDelFlag(Integer delFlag, String id);
}
