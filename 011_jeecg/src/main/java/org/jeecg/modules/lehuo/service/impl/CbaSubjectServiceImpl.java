/*
 * Manages a tree of subjects linked by parent id. A pid of "0" marks a root, and a hasChild flag
 * of "1" or "0" records whether a node has children. Adding, moving and deleting keep that flag in
 * step on the affected parents: add sets the new parent's flag, update moves it from the old
 * parent to the new one, and delete expands the ids to the whole subtree before clearing the flag
 * on parents left empty. The read methods walk the same pid links, upward to find the roots for a
 * filtered query and downward to collect all descendants.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.mapper.CbaSubjectMapper;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 角色
 */
@Service
public class CbaSubjectServiceImpl extends ServiceImpl<CbaSubjectMapper, CbaSubject> implements ICbaSubjectService {

    @Override
    public void addCbaSubject(CbaSubject cbaSubject) {
        // A new node never has children yet; an empty pid is stored as "0" so that it counts as a
        // root.
        cbaSubject.setHasChild("0");
        if (oConvertUtils.isEmpty(cbaSubject.getPid())) {
            cbaSubject.setPid("0");
        } else {
            //如果当前节点父ID不为空 则设置父节点的hasChildren 为1
            CbaSubject parent = baseMapper.selectById(cbaSubject.getPid());
            // A missing parent skips the flag update, but the node is still inserted.
            if (parent != null && !"1".equals(parent.getHasChild())) {
                parent.setHasChild("1");
                baseMapper.updateById(parent);
            }
        }
        baseMapper.insert(cbaSubject);
    }

    @Override
    public void updateCbaSubject(CbaSubject cbaSubject) {
        //获取数据库老的节点数据
        CbaSubject entity = this.getById(cbaSubject.getId());
        if (entity == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        //获取老的上级ID
        String old_pid = entity.getPid();
        //获取新的上级ID
        String new_pid = cbaSubject.getPid();
        // 空的上级ID按"0"比较
        String oldPidForCompare = StringUtils.defaultIfEmpty(old_pid, "0");
        String newPidForCompare = StringUtils.defaultIfEmpty(new_pid, "0");
        // Null or empty pids compare as "0", so a change from null to "0" is not treated as a move
        // and touches no flags.
        if (!oldPidForCompare.equals(newPidForCompare)) {
            //判断老的上级ID是否为空 若不为空则查询该节点下是否还有其他子节点，若没有则更新该节点的状态为未选中。
            if (StringUtils.isNotEmpty(old_pid)) {
                // This runs before updateById, so the moving node is still counted under its old
                // parent; updateOldParentNode allows for that by clearing the flag when the count
                // is 1 or less.
                updateOldParentNode(old_pid);
            }
            if (StringUtils.isEmpty(new_pid)) {
                cbaSubject.setPid("0");
            }
            String finalPid = cbaSubject.getPid();
            if (!"0".equals(finalPid)) {
                // The new parent is flagged with "1" only when it is a real node, not the root
                // marker.
                baseMapper.updateTreeNodeStatus(finalPid, "1");
            }
        }
        baseMapper.updateById(cbaSubject);
    }

    @Transactional(rollbackFor = {Exception.class})
    @Override
    public void deleteCbaSubject(String ids) throws JeecgBootException {
        //查找所有本节点下的子节点
        ids = queryTreeChildIds(ids);
        // After expansion, a comma at index above 0 means several ids: the given ones plus all
        // descendants. A single childless id takes the else branch.
        if (ids.indexOf(",") > 0) {
            StringBuffer sb = new StringBuffer();
            String[] idArr = ids.split(",");
            for (String idVal : idArr) {
                if (idVal != null) {
                    CbaSubject cbaSubject = this.getById(idVal);
                    String pidVal = cbaSubject.getPid();
                    //查询此节点上一级是否还有其他子节点
                    List<CbaSubject> dataList = baseMapper.selectList(new QueryWrapper<CbaSubject>().eq("pid", pidVal).notIn("id", Arrays.asList(idArr)));
                    if ((dataList == null || dataList.size() == 0) && !Arrays.asList(idArr).contains(pidVal) && !sb.toString().contains(pidVal)) {
                        //如果当前节点原本有子节点 现在木有了，更新状态
                        sb.append(pidVal).append(",");
                    }
                }
            }
            // The rows are deleted before the collected parents are recounted, so those parents
            // now count 0 children and lose their flag.
            baseMapper.deleteBatchIds(Arrays.asList(idArr));
            //批量更新节点状态
            String[] pidArr = sb.toString().split(",");
            for (String pid : pidArr) {
                updateOldParentNode(pid);
            }
        } else {
            CbaSubject cbaSubject = this.getById(ids);
            if (cbaSubject == null) {
                throw new JeecgBootException("未找到对应实体");
            }
            // Here the count runs before deleteById, so it still includes this node. A parent
            // whose only child is this node drops to "0", while one with two children keeps "1".
            updateOldParentNode(cbaSubject.getPid());
            baseMapper.deleteById(ids);
        }
    }

    @Override
    public List<CbaSubject> queryTreeListNoPage(QueryWrapper<CbaSubject> queryWrapper) {
        // Every subject is loaded once, so ancestors can be resolved in memory rather than with
        // one query per level.
        List<CbaSubject> listAll = this.list();
        List<CbaSubject> dataList = baseMapper.selectList(queryWrapper);
        List<CbaSubject> mapList = new ArrayList<>();
        for (CbaSubject data : dataList) {
            String pidVal = data.getPid();
            //递归查询当前节点的所有父节点
            if (pidVal == null || "0".equals(pidVal)) {
                //如果当前节点父ID为空 则直接把当前节点放到数据集合
                if (!mapList.contains(data)) {
                    mapList.add(data);
                }
            } else {
                CbaSubject rootVal = getTreeRoot(pidVal, listAll);
                if (rootVal != null) {
                    if (!mapList.contains(rootVal)) {
                        mapList.add(rootVal);
                    }
                }
            }
        }
        // 按Sort排序
        Collections.sort(mapList, (a, b) ->
                (a.getSort() == null ? 99999999 : a.getSort()) - (b.getSort() == null ? 99999999 : b.getSort())
        );
        return mapList;
    }

    private CbaSubject getTreeRoot(String pidVal, List<CbaSubject> listAll) {
        // The parent is looked up by id in the preloaded list, and the walk climbs until it
        // reaches a node whose pid is "0". If an ancestor is missing, or has a null pid, the walk
        // yields null and the filtered node is left out.
        List<CbaSubject> list = listAll.stream().filter(s -> s.getId().equals(pidVal)).collect(Collectors.toList());
        if(ObjectUtil.isNotEmpty(list)&&list.size()>0){
            if (!"0".equals(list.get(0).getPid())) {
                return getTreeRoot(list.get(0).getPid(), listAll);
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<CbaSubject> queryListAllChildren(String id) {
        List<CbaSubject> allChildren = new ArrayList<>();
        // The starting node itself is not included, only its descendants.
        findChildrenRecursive(id, allChildren);
        return allChildren;
    }
    private void findChildrenRecursive(String parentId, List<CbaSubject> result) {
        LambdaQueryWrapper<CbaSubject> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaSubject::getPid, parentId);
        List<CbaSubject> children = this.list(wrapper);
        result.addAll(children);
        for (CbaSubject child : children) {
            // The walk descends only into children flagged "1", so a child whose flag reads "0"
            // keeps its own subtree out of the result. The walk costs one query per visited
            // parent.
            if (child.getHasChild()!=null && child.getHasChild().equals("1")) {
                findChildrenRecursive(child.getId(), result);
            }
        }
    }

    /**
     * 上级节点下已无其他子节点时，将其标记为无子节点
     *
     * @param pid
     */
    private void updateOldParentNode(String pid) {
        if (!"0".equals(pid)) {
            Long count = baseMapper.selectCount(new QueryWrapper<CbaSubject>().eq("pid", pid));
            // The threshold is 1 because single delete and update call this while the leaving
            // child still exists; after a batch delete the count is already 0.
            if (count == null || count <= 1) {
                baseMapper.updateTreeNodeStatus(pid, "0");
            }
        }
    }
    /**
     * Ids already in the buffer are skipped by a substring check, and each new id is followed by
     * its descendants. For example, "A" with children B and C, where B has child D, gives
     * "A,B,D,C".
     */
    private String queryTreeChildIds(String ids) {
        //获取id数组
        String[] idArr = ids.split(",");
        StringBuffer sb = new StringBuffer();
        for (String pidVal : idArr) {
            if (pidVal != null) {
                if(!sb.toString().contains(pidVal)){
                    if(sb.toString().length()>0){
                        sb.append(",");
                    }
                    sb.append(pidVal);
                    this.getTreeChildIds(pidVal,sb);
                }
            }
        }
        return sb.toString();
    }

    private StringBuffer getTreeChildIds(String pidVal,StringBuffer sb) {
        List<CbaSubject> dataList = baseMapper.selectList(new QueryWrapper<CbaSubject>().eq("pid", pidVal));
        if (dataList != null && dataList.size() > 0) {
            for (CbaSubject tree : dataList) {
                if(!sb.toString().contains(tree.getId())){
                    sb.append(",").append(tree.getId());
                }
                // The walk continues into a child's subtree even when that child's id was already
                // present.
                getTreeChildIds(tree.getId(),sb);
            }
        }
        return sb;
    }
}
