/*
 * Component catalogue service over OnlDragCompDao. Components form a parent/child tree whose top
 * level has parent id "0". Both treeList and queryTreeListByPid build nodes from this tree;
 * queryTreeListByPid also marks each node as leaf or branch with one hasChild query per node.
 * Deleting is refused while a component still has children. Updating is refused when another
 * component already has the same name. A keyword search returns flat nodes without children.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;
import cn.hutool.core.lang.tree.TreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragCompDao;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述： OnlDragCompServiceImpl
 */
@Service("onlDragCompServiceImpl")
public class OnlDragCompServiceImpl implements IOnlDragCompService {
    @Autowired
    private OnlDragCompDao onlDragCompDao;

    @Override
    public DragPage<OnlDragComp> pageList(OnlDragComp onlDragComp, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragComp> page = onlDragCompDao.getPageList(onlDragComp, pageNo, pageSize);
        return new DragPage<>(page);
    }

    @Override
    public void addOnlComp(OnlDragComp onlDragComp) {
        onlDragCompDao.insert(onlDragComp);
    }

    @Override
    public Result deleteOnlComp(String id) {
        // The child check runs before the delete, so a group with children is never removed. A
        // delete that affects zero rows reports failure instead of success.
        if (hasChildComp(id)) {
            return Result.error("删除失败,该分组包含子组件");
        }
        if (onlDragCompDao.deleteById(id) > 0) {
            return Result.OK("删除成功");
        }
        return Result.error("删除失败");
    }

    @Override
    public Result updateOnlComp(OnlDragComp onlDragComp) {
        // The update flag is passed to the DAO count so the name check runs in update mode. A
        // count above zero means the name is taken, and the update is skipped.
        if (existsByName(onlDragComp,true)) {
            return Result.error("组件名称已存在");
        }

        if (onlDragCompDao.update(onlDragComp) > 0) {
            return Result.OK("修改成功");
        }
        return Result.error("更新失败");
    }

    /**
     * 获取组件树形结构
     *
     * @param excludeComp 需要排除的组件code
     * @return
     */
    @Override
    public List<Tree<String>> treeList(String excludeComp) {
        // An empty or null excludeComp leaves the exclusion list empty. "a,b" becomes ["a","b"].
        String[] excludeIds = new String[0];
        if (ObjectUtils.isNotEmpty(excludeComp)) {
            excludeIds = excludeComp.split(",");
        }
        // 根节点的父id为"0"
        return TreeUtil.build(onlDragCompDao.getTreeList(excludeIds,"1"), "0", new TreeNodeConfig(), (t, tree) -> {
            tree.setId(t.getId());
            tree.setParentId(t.getParentId());
            tree.setName(t.getCompName());
            tree.put("compType", t.getCompType());
            tree.put("compConfig", t.getCompConfig());
            tree.put("icon", t.getIcon());
        });
    }

    @Override
    public List<OnlDragCompTreeVo> queryTreeListByPid(String parentId,String ids) {
        List<OnlDragComp> onlDragComps = null;
        // A non-empty ids list takes precedence over parentId. For example "x,y" loads exactly
        // those two components. With no ids, an empty parentId falls back to the top level "0".
        if(oConvertUtils.isNotEmpty(ids)){
            onlDragComps = onlDragCompDao.getByIds(ids.split(","));
        }
        else if (oConvertUtils.isEmpty(parentId)) {
            onlDragComps = onlDragCompDao.getChildList("0");
        } else {
            onlDragComps = onlDragCompDao.getChildList(parentId);
        }

        List<OnlDragCompTreeVo> dragTreeVos = new ArrayList<>();
        OnlDragCompTreeVo dragTreeVo = null;
        for (int i = 0; i < onlDragComps.size(); i++) {
            OnlDragComp onlDragComp = onlDragComps.get(i);
            dragTreeVo = new OnlDragCompTreeVo(onlDragComp);
            dragTreeVo.setKey(dragTreeVo.getKey());
            // One DAO query per component. Zero children makes the node a leaf; any other count
            // makes it expandable.
            int count = onlDragCompDao.hasChild(onlDragComp.getId());
            if (count > 0) {
                dragTreeVo.setLeaf(false);
            } else {
                dragTreeVo.setLeaf(true);
            }
            dragTreeVos.add(dragTreeVo);
        }
        return dragTreeVos;
    }

    @Override
    public List<OnlDragCompTreeVo> searchByKeyWord(String keyWord) {
        List<OnlDragCompTreeVo> dragTreeVos = new ArrayList<>();
        OnlDragCompTreeVo dragTreeVo = null;
        // Wildcards are added on both sides, so "chart" becomes "%chart%". A null keyWord becomes
        // "%null%".
        List<OnlDragComp> onlDragComps = onlDragCompDao.getByKeyWord("%" + keyWord + "%");
        // An empty match returns null rather than an empty list, so callers get null when nothing
        // is found.
        if(onlDragComps.size()>0) {
            for (OnlDragComp onlDragComp : onlDragComps) {
                dragTreeVo = new OnlDragCompTreeVo(onlDragComp);
                // Children are cleared so each hit is returned as a flat node.
                dragTreeVo.setChildren(null);
                dragTreeVos.add(dragTreeVo);
            }
            return dragTreeVos;
        }else {
            return null;
        }
        
    }

    private boolean hasCompTypeConflict(OnlDragComp onlDragComp, Boolean update) {
        if (StringUtil.isNotEmpty(onlDragComp.getCompType())) {
            int count = onlDragCompDao.count(onlDragComp, update, false, true);
            return (count > 0);
        }
        return false;
    }

    /**
     * @param onlDragComp
     * @return true-存在，false-不存在
     */
    private boolean existsByName(OnlDragComp onlDragComp, Boolean update) {
        // Both the name-check and update flags are passed to the DAO count; any positive count
        // means a duplicate name.
        int count = onlDragCompDao.count(onlDragComp, update, true, false);
        return (count > 0);
    }

    /**
     * @param id
     * @return true-存在，false-不存在
     */
    private boolean hasChildComp(String id) {
        int count = onlDragCompDao.hasChild(id);
        return (count > 0);
    }

    @Override
    public List<OnlDragComp> getAll(OnlDragComp comp) {
        return onlDragCompDao.getAll(comp);
    }

    @Override
    public void deleteBatch(List<String> ids) {
        // Each id is deleted in its own DAO call. Unlike deleteOnlComp, there is no child check,
        // so groups with children are deleted too.
        for (int i = 0; i < ids.size(); i++) {
            onlDragCompDao.deleteById(ids.get(i));
        }
    }
}
