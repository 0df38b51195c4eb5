/*
 * Keeps the catalog tree in table rescatalog consistent: each add, move or delete also fixes the
 * hasChild flag of the parents involved through markParent and resetParent. Deletion gathers the
 * whole subtree first, one query per node, and the tree query climbs from each match to the root,
 * one lookup per ancestor. The other methods pass straight to RescatalogMapper; only
 * queryListByCode maps an empty code to the root.
 */
package org.jeecg.modules.resManager.catalog.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.vo.SelectTreeModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.resManager.catalog.entity.Rescatalog;
import org.jeecg.modules.resManager.catalog.mapper.RescatalogMapper;
import org.jeecg.modules.resManager.catalog.service.IRescatalogService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 资源目录 */
@Service
public class RescatalogServiceImpl extends ServiceImpl<RescatalogMapper, Rescatalog> implements IRescatalogService {

    @Override
    public void addRescatalog(Rescatalog node) {
        // A new node has no children yet, so any hasChild the caller sent is overwritten.
        node.setHasChild(NOCHILD);
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        } else {
            // Flags the parent as having children; a pid with no matching row is ignored.
            markParent(node.getPid());
        }
        baseMapper.insert(node);
    }

    @Override
    public void updateRescatalog(Rescatalog node) {
        Rescatalog old = getById(node.getId());
        if (old == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        }
        baseMapper.updateById(node);
        // The flags are fixed only after updateById, so resetParent's count no longer sees the
        // moved node under its old parent: moving B, A's only child, leaves A with 0 children and
        // hasChild "0".
        if (!old.getPid().equals(node.getPid())) {
            resetParent(old.getPid());
            markParent(node.getPid());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRescatalog(String id) {
        Rescatalog node = getById(id);
        if (node == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        List<String> ids = new ArrayList<>();
        // Depth first, each node before its descendants: for A over B over C the list is [A, B,
        // C], removed in one batch.
        collect(id, ids);
        baseMapper.deleteBatchIds(ids);
        // Runs after the delete so the count sees the subtree gone; the transaction undoes the
        // delete if this step fails.
        resetParent(node.getPid());
    }

    @Override
    public List<Rescatalog> queryTreeListNoPage(QueryWrapper<Rescatalog> queryWrapper) {
        Map<String, Rescatalog> tree = new LinkedHashMap<>();
        for (Rescatalog node : baseMapper.selectList(queryWrapper)) {
            // Climbs from each match toward the root, stopping at pid "0", at a parent id with no
            // row, or at a node already collected, whose ancestors are then present; matching C
            // under B under A yields C, B, A, and a later match B adds nothing.
            for (Rescatalog n = node; n != null && !tree.containsKey(n.getId());
                 n = ROOT_PID_VALUE.equals(n.getPid()) ? null : getById(n.getPid())) {
                tree.put(n.getId(), n);
            }
        }
        return new ArrayList<>(tree.values());
    }

    @Override
    public List<SelectTreeModel> queryListByCode(String pcode) {
        return baseMapper.queryListByPid(oConvertUtils.isEmpty(pcode) ? ROOT_PID_VALUE : pcode);
    }

    @Override
    public List<SelectTreeModel> queryListByPid(String pid) {
        return baseMapper.queryListByPid(pid);
    }

    @Override
    public int queryCountByUsername(String username, String resId) {
        return baseMapper.queryCountByUsername(username, resId);
    }

    @Override
    public void subLayerIdAdditive(int subLayerId) {
        baseMapper.subLayerIdAdditive(subLayerId);
    }

    @Override
    public void subLayerIdDecrement(int subLayerId) {
        baseMapper.subLayerIdDecrement(subLayerId);
    }

    private void collect(String id, List<String> ids) {
        ids.add(id);
        for (Rescatalog child : list(new QueryWrapper<Rescatalog>().eq("pid", id))) {
            collect(child.getId(), ids);
        }
    }

    private void markParent(String pid) {
        Rescatalog parent = ROOT_PID_VALUE.equals(pid) ? null : getById(pid);
        if (parent != null && !HASCHILD.equals(parent.getHasChild())) {
            parent.setHasChild(HASCHILD);
            baseMapper.updateById(parent);
        }
    }

    private void resetParent(String pid) {
        Rescatalog parent = ROOT_PID_VALUE.equals(pid) ? null : getById(pid);
        // Clears the flag only once no row has this pid left; the root value "0" has no row and is
        // skipped.
        if (parent != null && count(new QueryWrapper<Rescatalog>().eq("pid", pid)) == 0) {
            parent.setHasChild(NOCHILD);
            baseMapper.updateById(parent);
        }
    }
}
