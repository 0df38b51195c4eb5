package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWordsLevel;
import org.jeecg.modules.lehuo.mapper.CbaAnalysisWordsLevelMapper;
import org.jeecg.modules.lehuo.service.ICbaAnalysisWordsLevelService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tree of nodes by pid (ROOT_PID_VALUE at the top); hasChild tells whether a node has children,
 * kept up to date on add, move and delete.
 */
@Service
public class CbaAnalysisWordsLevelServiceImpl extends ServiceImpl<CbaAnalysisWordsLevelMapper, CbaAnalysisWordsLevel> implements ICbaAnalysisWordsLevelService {

    @Override
    public void addCbaAnalysisWordsLevel(CbaAnalysisWordsLevel node) {
        node.setHasChild(NOCHILD);
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        } else {
            baseMapper.updateTreeNodeStatus(node.getPid(), HASCHILD);
        }
        baseMapper.insert(node);
    }

    @Override
    public void updateCbaAnalysisWordsLevel(CbaAnalysisWordsLevel node) {
        CbaAnalysisWordsLevel old = getById(node.getId());
        if (old == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        if (oConvertUtils.isEmpty(node.getPid())) {
            node.setPid(ROOT_PID_VALUE);
        }
        String oldPid = oConvertUtils.isEmpty(old.getPid()) ? ROOT_PID_VALUE : old.getPid();
        if (!oldPid.equals(node.getPid())) {
            if (!ROOT_PID_VALUE.equals(node.getPid())) {
                baseMapper.updateTreeNodeStatus(node.getPid(), HASCHILD);
            }
            baseMapper.updateById(node);
            updateOldParentNode(oldPid);
        } else {
            baseMapper.updateById(node);
        }
    }

    /** Deletes the nodes of the comma-separated ids with all their descendants. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCbaAnalysisWordsLevel(String id) throws JeecgBootException {
        List<CbaAnalysisWordsLevel> all = list();
        Set<String> ids = new LinkedHashSet<>();
        for (String one : id.split(",")) {
            if (all.stream().noneMatch(n -> n.getId().equals(one))) {
                throw new JeecgBootException("未找到对应实体");
            }
            collect(one, all, ids);
        }
        Set<String> parents = all.stream().filter(n -> ids.contains(n.getId())).map(CbaAnalysisWordsLevel::getPid)
                .filter(p -> !ids.contains(p)).collect(Collectors.toSet());
        baseMapper.deleteBatchIds(ids);
        parents.forEach(this::updateOldParentNode);
    }

    /** The distinct roots of the nodes the query matches. */
    @Override
    public List<CbaAnalysisWordsLevel> queryTreeListNoPage(QueryWrapper<CbaAnalysisWordsLevel> queryWrapper) {
        Map<String, CbaAnalysisWordsLevel> byId = list().stream().collect(Collectors.toMap(CbaAnalysisWordsLevel::getId, Function.identity()));
        Set<CbaAnalysisWordsLevel> roots = new LinkedHashSet<>();
        for (CbaAnalysisWordsLevel node : baseMapper.selectList(queryWrapper)) {
            CbaAnalysisWordsLevel cur = node;
            while (cur != null && !oConvertUtils.isEmpty(cur.getPid()) && !ROOT_PID_VALUE.equals(cur.getPid())) {
                cur = byId.get(cur.getPid());
            }
            if (cur != null) {
                roots.add(cur);
            }
        }
        return new ArrayList<>(roots);
    }

    private void collect(String id, List<CbaAnalysisWordsLevel> all, Set<String> out) {
        if (out.add(id)) {
            all.stream().filter(n -> id.equals(n.getPid())).forEach(n -> collect(n.getId(), all, out));
        }
    }

    /** Marks the parent a leaf once it has no children left. */
    private void updateOldParentNode(String pid) {
        if (!ROOT_PID_VALUE.equals(pid) && baseMapper.selectCount(new QueryWrapper<CbaAnalysisWordsLevel>().eq("pid", pid)) == 0) {
            baseMapper.updateTreeNodeStatus(pid, NOCHILD);
        }
    }
}
