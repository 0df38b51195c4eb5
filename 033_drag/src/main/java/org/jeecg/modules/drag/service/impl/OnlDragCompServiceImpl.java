/*
 * Manages drag components held in a parent/child tree, with each storage step done by
 * OnlDragCompDao and no state kept in the service. Deletion refuses a node that still has
 * children, and an update refuses a name the DAO count reports as taken. Tree reads either build
 * the full tree under root id "0" with hutool's TreeUtil, or return one level of nodes with a leaf
 * flag set per node. Keyword search wraps the term for a LIKE-style match and returns flat nodes
 * without children.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.lang.tree.Tree;
import cn.hutool.core.lang.tree.TreeNodeConfig;
import cn.hutool.core.lang.tree.TreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragCompDao;
import org.jeecg.modules.drag.entity.OnlDragComp;
import org.jeecg.modules.drag.service.IOnlDragCompService;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.vo.OnlDragCompTreeVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragCompServiceImpl")
public class OnlDragCompServiceImpl implements IOnlDragCompService {

    @Autowired
    private OnlDragCompDao onlDragCompDao;

    /**
     * 分页列表
     *
     * @param onlDragComp 组件分组实体类
     * @param pageNo      当前页
     * @param pageSize    一页数量
     * @return 分页结果集
     */
    @Override
    public DragPage<OnlDragComp> pageList(OnlDragComp onlDragComp, Integer pageNo, Integer pageSize) {
        MiniDaoPage miniDaoPage = onlDragCompDao.getPageList(onlDragComp, pageNo, pageSize);
        return new DragPage<>(miniDaoPage);
    }

    /**
     * 添加组件
     *
     * @param onlDragComp 在线拖拽组件实体类
     */
    @Override
    public void addOnlComp(OnlDragComp onlDragComp) {
        onlDragCompDao.insert(onlDragComp);
    }

    /**
     * 删除组件
     *
     * @param id
     * @return
     */
    @Override
    public Result deleteOnlComp(String id) {

        // A group that still has children is rejected here, before any delete runs.
        if (this.hasChildComp(id)) {
            return Result.error("删除失败,该分组包含子组件");
        }

        // deleteById's int result is treated as the affected row count. Only a positive value
        // reports success, so an id that matched nothing yields "删除失败".
        int flag = this.onlDragCompDao.deleteById(id);
        if (flag > 0) {
            return Result.OK("删除成功");
        }
        return Result.error("删除失败");
    }


    /**
     * 更新组件
     *
     * @param onlDragComp 组件分组实体类
     * @return 是否更新成功
     */
    @Override
    public Result updateOnlComp(OnlDragComp onlDragComp) {

        //验证组件名称是否存在
        boolean nameTaken = this.isNameTaken(onlDragComp, true);
        // The name check runs with its update flag set to true. Any positive count returns an
        // error before update is called.
        if (nameTaken) {
            return Result.error("组件名称已存在");
        }

        // As with delete, only a positive return from update counts as success.
        int flag = onlDragCompDao.update(onlDragComp);
        if (flag > 0) {
            return Result.OK("修改成功");
        }
        return Result.error("更新失败");
    }

    /**
     * 树形节点数据
     *
     * @param excludeComp ID集合
     * @return 数据
     */
    @Override
    public List<Tree<String>> treeList(String excludeComp) {
        //筛选的内容
        String[] ids = new String[0];
        // With no excludeComp the id array stays empty. Otherwise it is split on commas, so "a,b"
        // gives ["a","b"], and the array is passed to getTreeList along with the literal "1".
        if (ObjectUtils.isNotEmpty(excludeComp)) {
            ids = excludeComp.split(",");
        }

        //生成树列表
        TreeNodeConfig config = new TreeNodeConfig();
        // TreeUtil.build then returns the nodes whose parent id is "0" with their descendants
        // attached. The lambda copies id, parent id and name into the tree node and adds type,
        // config and icon as extra keys.
        List<OnlDragComp> treeList = onlDragCompDao.getTreeList(ids, "1");
        //配置
        return TreeUtil.build(treeList, "0", config, (treeNode, tree) -> {
            //id
            tree.setId(treeNode.getId());
            //父id
            tree.setParentId(treeNode.getParentId());
            //名字
            tree.setName(treeNode.getCompName());
            //类型
            tree.put("compType", treeNode.getCompType());
            //配置
            tree.put("compConfig", treeNode.getCompConfig());
            //图标
            tree.put("icon",treeNode.getIcon());
        });
    }

    /**
     * 获取子树形子节点
     *
     * @param parentId 父id
     * @return 子树型
     */
    @Override
    public List<OnlDragCompTreeVo> queryTreeListByPid(String parentId,String ids) {
        List<OnlDragComp> treeList = null;

        // A non-empty ids string takes precedence over parentId, and the comma-separated ids are
        // fetched directly. Otherwise an empty parentId falls back to "0", so the top level is
        // returned.
        if(EmptyCheckUtil.isNotEmpty((Object) ids)){
            //如果传的ids长度大于0，就传多个id进来，查询到相应的数据
            treeList = onlDragCompDao.getByIds(ids.split(","));
        }else{
            //长度为0的话就查询从pid查询
            if (EmptyCheckUtil.isEmpty((Object) parentId)) {
                //为空则默认查第一个节点0
                parentId = "0";
                //生成树列表
                treeList = onlDragCompDao.getChildList(parentId);
            }else{
                //获取父节点下一层的子节点
                treeList = onlDragCompDao.getChildList(parentId);
            }
        }
        List<OnlDragCompTreeVo> vo = new ArrayList<>();
        // Each node costs one more hasChild query to set its leaf flag. A level of n nodes
        // therefore issues n+1 DAO calls: one for the list and one per node.
        for (int i = 0; i < treeList.size(); i++) {
            OnlDragComp onlDragComp = treeList.get(i);
            OnlDragCompTreeVo onlDragCompTreeVo = new OnlDragCompTreeVo(onlDragComp);
            onlDragCompTreeVo.setKey(onlDragCompTreeVo.getKey());
            //  判断子节点，树列表结构不同
            if (onlDragCompDao.hasChild(onlDragComp.getId()) > 0) {
                onlDragCompTreeVo.setLeaf(false);
            } else {
                onlDragCompTreeVo.setLeaf(true);
            }
            vo.add(onlDragCompTreeVo);
        }
        return vo;
    }

    /**
     * 模糊搜索
     *
     * @param keyWord 关键词
     * @return 匹配的数据
     */
    @Override
    public List<OnlDragCompTreeVo> searchByKeyWord(String keyWord) {
        List<OnlDragCompTreeVo> vo = new ArrayList<>();
        List<OnlDragComp> treeList = null;
        //匹配
        String mh = "%" + keyWord + "%";
        // The keyword is wrapped in % on both sides, so "bar" becomes "%bar%" and matches a
        // component containing it anywhere.
        treeList = onlDragCompDao.getByKeyWord(mh);
        // Matches come back flat with children set to null. When nothing matches, the method
        // returns null rather than an empty list, so callers must check for null.
        if (treeList.size() > 0) {
            for (OnlDragComp comp : treeList) {
                OnlDragCompTreeVo onlDragCompTreeVo = new OnlDragCompTreeVo(comp);
                onlDragCompTreeVo.setChildren(null);
                vo.add(onlDragCompTreeVo);
            }
            return vo;
        }
        return null;
    }

    /**
     * 判断组件类型是否已存在
     *
     * @param comp 组件
     * @param flag 是否更新
     * @return 组件类型是否已存在
     */
    private boolean isCompTypeTaken(OnlDragComp comp, Boolean flag) {
        // An empty component type counts as not taken, without a query. Otherwise the count's two
        // trailing flags are the reverse of isNameTaken's, so the DAO checks type instead of name.
        if (StringUtils.isNotEmpty(comp.getCompType())) {
            Integer count = onlDragCompDao.count(comp, flag, false, true);
            return count > 0;
        }
        return false;
    }


    /**
     * 判断组件名称是否已存在
     *
     * @param comp 组件
     * @param flag 是否更新
     * @return 组件名称是否已存在
     */
    private boolean isNameTaken(OnlDragComp comp, Boolean flag) {
        // Unlike the type check, the name is queried even when it is empty.
        Integer count = onlDragCompDao.count(comp, flag, true, false);
        return count > 0;
    }

    /**
     * 是否有子组件
     *
     * @param id 组件id
     * @return 是否有子组件
     */
    private boolean hasChildComp(String id) {
        // deleteOnlComp relies on this check. Any positive child count blocks the delete.
        Integer count = onlDragCompDao.hasChild(id);
        return count > 0;
    }

    /**
     * 查询全部
     *
     * @param onlDragComp 在线拖拽组件数据类
     * @return 查询数据
     */
    @Override
    public List<OnlDragComp> getAll(OnlDragComp onlDragComp) {
        return onlDragCompDao.getAll(onlDragComp);
    }

    /**
     * 批量删除
     *
     * @param ids id集合
     */
    @Override
    public void deleteBatch(List<String> ids) {
        // Unlike deleteOnlComp, no child check is made here. Each id is deleted in its own call in
        // list order, and the returned counts are ignored.
        for (int i = 0; i < ids.size(); ++i) {
            //循环删除
            onlDragCompDao.deleteById(ids.get(i));
        }
    }
}
