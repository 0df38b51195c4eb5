package org.jeecg.modules.drag.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.vo.OnlDragRecycleVo;
import org.jeecg.modules.drag.vo.TreeModel;

/**
 * @Description: 大屏分类
 */
public interface IJimuDragCategoryService {

    /**
     * 查询数据
     * @param id
     * @return
     */
    JimuDragCategory getById(String id);

    /**
     * Returns categories as TreeModel nodes rather than entities, so the result can feed a tree
     * view directly.
     */
    List<TreeModel> queryList(JimuDragCategory jimeCategory);

    void save(JimuDragCategory onlDragCategory);

    /**
     * The row is matched by the entity's id, so the id must be set before calling.
     */
    void updateById(JimuDragCategory onlDragCategory);

    /**
     * 修改 del_flag
     * @param delFlag
     * @param id
     * @return
     */
    JimuDragCategory updateDelFlag(Integer delFlag, String id);

    /**
     * 回收站查询列表
     * @param onlDragRecycleVo
     * @param pageNo
     * @param pageSize
     * @return
     */
    DragPage<OnlDragRecycleVo> queryRecycleList(OnlDragRecycleVo onlDragRecycleVo, Integer pageNo, Integer pageSize);

    /**
     * 物理删除
     * @param id
     */
    void physicalDelete(String id);

    /**
     * 恢复删除的目录
     * @param jimeCategory
     */
    void clearRecovery(JimuDragCategory jimeCategory);

    /**
     * 按条件分组查询数量
     * @param onlDragRecycleVo
     * @return
     */
    Map<String, Integer> queryRecycleCount(OnlDragRecycleVo onlDragRecycleVo);

    /**
     * 根据Id查询数量占用大屏内存
     * @param id
     * @return
     */
    Map<String, Integer> queryCountById(String id);
}
