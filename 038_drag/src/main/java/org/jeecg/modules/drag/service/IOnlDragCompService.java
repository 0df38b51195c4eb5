package org.jeecg.modules.drag.service;

import cn.hutool.core.lang.tree.Tree;

import java.util.List;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;

/**
 * 描述： OnlDragCompService
 */
public interface IOnlDragCompService {

    /**
     * 描述：分页查询组件
     * @param pageSize
     * @param pageNo
     * @param onlDragComp
     * @return
     */
    DragPage<OnlDragComp> pageList(OnlDragComp onlDragComp, Integer pageNo, Integer pageSize);

    /**
     * 描述: 新增组件
     * @param onlDragComp
     */
    void addOnlComp(OnlDragComp onlDragComp);
    /**
     * 描述: 更新组件
     * @param onlDragComp
     */
    Result updateOnlComp(OnlDragComp onlDragComp);

    /**
     * 删除组件
     * @param id
     * @return
     */
    Result deleteOnlComp(String id);

    /**
     * 获取组件树
     * @param excludeComp 需要排除的组件code
     * @return
     */
    List<Tree<String>> treeList(String excludeComp);

    /**
     * 查询子节点
     * @param parentId
     * @return
     */
    List<OnlDragCompTreeVo> queryTreeListByPid(String parentId,String ids);

    /**
     * 根据关键字模糊查询
     * @param keyWord
     * @return
     */
    List<OnlDragCompTreeVo> searchByKeyWord(String keyWord);

    /**
     * 根据查询条件，返回全部组件
     * @return
     */
    List<OnlDragComp> getAll(OnlDragComp comp);

    /**
     * Deletes each id in turn. Unlike deleteOnlComp, OnlDragCompServiceImpl does not check for
     * child components here.
     */
    void deleteBatch(List<String> ids);
}
