/*
 * Maintains the rental-category tree so that each node's hasChild flag matches whether any row
 * points at it by pid. Adding or moving a node marks its new parent, and moving or deleting resets
 * the old parent once it has no children left. A delete walks down the tree with one query per
 * node, then removes all collected ids in one batch within a transaction. The tree listing climbs
 * from each match toward the root through getById and stops at nodes it has already gathered.
 */
package org.jeecg.modules.jobHouseClass.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jobHouseClass.entity.JobHouseClass;
import org.jeecg.modules.jobHouseClass.mapper.JobHouseClassMapper;
import org.jeecg.modules.jobHouseClass.service.IJobHouseClassService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 租房分类 */
@Service
public class JobHouseClassServiceImpl extends ServiceImpl<JobHouseClassMapper, JobHouseClass> implements IJobHouseClassService {

    /**
     * A new node starts without children; a blank pid puts it at the root, and otherwise its
     * parent is flagged before the insert.
     */
    @Override
    public void addJobHouseClass(JobHouseClass node) {
        node.setHasChild(NOCHILD);
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        } else {
            markParent(node.getPid());
        }
        baseMapper.insert(node);
    }

    @Override
    public void updateJobHouseClass(JobHouseClass node) {
        JobHouseClass old = getById(node.getId());
        if (old == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        }
        baseMapper.updateById(node);
        // Parents are adjusted only after the update is written, so resetParent's count no longer
        // sees this node under the old pid. For example, moving A's only child to B sets A to "0"
        // and B to "1".
        if (!old.getPid().equals(node.getPid())) {
            resetParent(old.getPid());
            markParent(node.getPid());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteJobHouseClass(String id) {
        JobHouseClass node = getById(id);
        if (node == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        List<String> ids = new ArrayList<>();
        // ids gets the node itself and then every descendant, so one deleteBatchIds removes the
        // whole subtree.
        collect(id, ids);
        baseMapper.deleteBatchIds(ids);
        // Runs after the delete, so the parent loses its flag only if no sibling remains.
        resetParent(node.getPid());
    }

    @Override
    public List<JobHouseClass> queryTreeListNoPage(QueryWrapper<JobHouseClass> queryWrapper) {
        // LinkedHashMap keeps the first-seen order and drops duplicate ids. With matches C and D
        // under B, and B under A at the root, the list is C, B, A, D.
        Map<String, JobHouseClass> tree = new LinkedHashMap<>();
        for (JobHouseClass node : baseMapper.selectList(queryWrapper)) {
            // The climb stops at pid "0", at a parent getById cannot find, or at a node already in
            // the map, since that node's ancestors were added with it.
            for (JobHouseClass n = node; n != null && !tree.containsKey(n.getId());
                 n = ROOT_PID_VALUE.equals(n.getPid()) ? null : getById(n.getPid())) {
                tree.put(n.getId(), n);
            }
        }
        return new ArrayList<>(tree.values());
    }

    /**
     * Depth-first and pre-order, with one list query per visited node.
     */
    private void collect(String id, List<String> ids) {
        ids.add(id);
        for (JobHouseClass child : list(new QueryWrapper<JobHouseClass>().eq("pid", id))) {
            collect(child.getId(), ids);
        }
    }

    /**
     * pid "0" has no row, so root-level children flag nothing; the write happens only when the
     * flag is not already "1".
     */
    private void markParent(String pid) {
        JobHouseClass parent = ROOT_PID_VALUE.equals(pid) ? null : getById(pid);
        if (parent != null && !HASCHILD.equals(parent.getHasChild())) {
            parent.setHasChild(HASCHILD);
            baseMapper.updateById(parent);
        }
    }

    /**
     * Clears the flag only when a count of rows with this pid returns zero; a root pid is skipped.
     */
    private void resetParent(String pid) {
        JobHouseClass parent = ROOT_PID_VALUE.equals(pid) ? null : getById(pid);
        if (parent != null && count(new QueryWrapper<JobHouseClass>().eq("pid", pid)) == 0) {
            parent.setHasChild(NOCHILD);
            baseMapper.updateById(parent);
        }
    }
}
